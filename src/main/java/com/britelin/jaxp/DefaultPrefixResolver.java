package com.britelin.jaxp;

import java.util.Enumeration;
import java.util.Hashtable;

public class DefaultPrefixResolver implements PrefixResolver
{
	/**
	 * Hashtable rejects null keys, so a null prefix throws NullPointerException in both setter and
	 * getter.
	 */
	Hashtable namespaces=new Hashtable();

  /**
   * Set the namespace for the specified prefix. A value of
   * null is used to remove the prefix from the namespace
   * resolver.
   * 
   * @param prefix To associate namespace with.
   * @param namespaceUri Namespace URI.
   */  
  public void setNamespaceForPrefix(String prefix,String namespaceUri)
  {
    // URIs are interned so callers may compare the returned namespaces with ==.
    if (namespaceUri==null) namespaces.remove(prefix);
    else namespaces.put(prefix,namespaceUri.intern());
  }
  
  /**
   * Tries to find a matching namespace for the specified prefix.
   * If none was found for the passed prefix, null is returned.
   *
   */
  public String getNamespaceForPrefix(String prefix)
  {
    return (String)namespaces.get(prefix);
  }
    
  /**
   * Return an enumeration of defined prefixes.
   * 
   */
  public Enumeration getPrefixes()
  {
    return namespaces.keys();
  }
  
}
