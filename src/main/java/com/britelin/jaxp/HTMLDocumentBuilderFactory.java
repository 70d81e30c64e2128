/*
 * Builds HTML DocumentBuilders by loading a parser class by name at call time. When parserName is
 * "tidy", the first helper is tried; if it is skipped or fails, the second helper is used.
 * Attributes are never supported. The only feature accepted is secure processing, whose value is
 * stored in a field.
 */
package com.britelin.jaxp;

import com.britelin.util.Services;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class HTMLDocumentBuilderFactory extends DocumentBuilderFactory
{
	/**
	 * Any other value skips the first attempt and goes straight to the second helper.
	 */
	String parserName="tidy";
	
  public DocumentBuilder newDocumentBuilder()throws ParserConfigurationException
  {
  	if ("tidy".equals(parserName))
  	{
  		// First try to load the JTidy based parser
  		try
  		{
  			// Any Throwable, such as a missing class or a failed cast, falls through to the second
  			// helper.
  			return (DocumentBuilder)Services.newInstance2("com.britelin.helpers.jtidy.THTMLDocumentBuilder");
  		}
  		catch (Throwable t)
  		{
  			// IGNORE ERROR
  		}
  	}
		try
		{
			return (DocumentBuilder)Services.newInstance2
			(
				"com.britelin.helpers.swing.HTMLDocumentBuilder"
			);
		}
		catch (Throwable t)
		{
      // The trace is printed because the new exception carries only a fixed message, not the
      // cause.
      t.printStackTrace();
  		throw new ParserConfigurationException("No Valid HTML parser found");
		}
  }
  
  public static DocumentBuilderFactory newInstance()
  {
    return new HTMLDocumentBuilderFactory();
  }

  public void setAttribute(String name,Object value)throws IllegalArgumentException
  {
    // Every attribute name is rejected, both here and in getAttribute.
    throw new IllegalArgumentException();
  }
  public Object getAttribute(String name) throws IllegalArgumentException
  {
    throw new IllegalArgumentException();
  }

  /**
   * Only secure processing is known; it is kept, and any other feature throws.
   */
  public void setFeature(String name,boolean value)throws ParserConfigurationException
  {
    if (!XMLConstants.FEATURE_SECURE_PROCESSING.equals(name)) throw new ParserConfigurationException(name);
    secureProcessing=value;
  }
  public boolean getFeature(String name)throws ParserConfigurationException
  {
    if (!XMLConstants.FEATURE_SECURE_PROCESSING.equals(name)) throw new ParserConfigurationException(name);
    // This is false until setFeature stores a value, because the field defaults to false.
    return secureProcessing;
  }
  boolean secureProcessing;
}
