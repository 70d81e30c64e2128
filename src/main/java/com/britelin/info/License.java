/*
 * Exposes product and license details through static getters over one string array, which is
 * loaded once when the class initializes. Each getter reads fixed indexes, and a few of them join
 * several entries or map one value.
 */
package com.britelin.info;

import com.britelin.util.Services;
import com.britelin.util.StringArrayProvider;

/**
 * 
 * This utility class provides access to the license details and other server information.
 */
public final class License
{
  
  static String[] details;
  static
  {
  	// Every entry starts as "???", so each getter still returns text if the provider below cannot
  	// be loaded.
  	details=new String[18];
  	for (int i=0;i<details.length;i++)
  	{
  		details[i]="???";
  	}
  	try
  	{
			// Any Throwable from loading, casting or calling the provider is swallowed, and the
			// placeholder array stays in place.
			details=((StringArrayProvider)Services.newInstance2("com.britelin.helpers.jdk118.JDKWrapper")).getNames();
		}
		catch (Throwable t)
		{
			// Ignore errors
		}
  }
  
  private License ()
  {
  }
  public static String getProductName()
  {
    return details[0];
  }
  public static String getProductCopyright()
  {
    return details[2];
  }
  public static String getProductVersion()
  {
    return details[4];
  }
  public static String getProductVendor()
  {
    return details[1];
  }
  public static String getLicenseType()
  {
    return details[3];
  }
  public static String getLicenseKey()
  {
    return details[5];
  }
  public static String getLicenseCreationDate()
  {
    return details[6];
  }
  public static String getLicenseExpirationDate()
  {
    // A stored "-" means there is no expiration date, so null is returned.
    return (details[7].equals("-")?null:details[7]);
  }
  public static String getLicenseeContactPerson()
  {
    return details[8]+" "+details[9];
  }
  public static String getLicenseeContactEmail()
  {
    return details[17];
  }
  public static String getLicenseeContactPhone()
  {
    return details[16];
  }
  public static String getLicenseeOrganization()
  {
    return details[10];
  }
  public static String getLicenseeAddress()
  {
    // Index 14 comes before 13, so the parts are joined in the order 11, 12, 14, 13, 15 with ", "
    // between them.
    return details[11]+", "+details[12]+", "+details[14]+", "+details[13]+", "+details[15];
  }
}
