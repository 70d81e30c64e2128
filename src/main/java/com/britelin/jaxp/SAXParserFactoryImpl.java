/*
 * Creates SAX parsers backed by ReaderBackedSAXParser and keeps the requested features in a table
 * that each new parser receives. Features are validated eagerly. setFeature builds a throwaway
 * parser to test a value, and getFeature builds one to query it, so every such call constructs a
 * parser. The constructor builds one parser too.
 */
package com.britelin.jaxp;

import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SAXParserFactoryImpl extends SAXParserFactory
{
	/**
	 * This stays null until the first setFeature, so parsers built before then receive null.
	 */
	private Hashtable features;

	public SAXParserFactoryImpl()
	{
	  try
	  {
	  	// The parser is discarded and any exception is ignored, so construction itself never
	  	// fails.
	  	newSAXParser();
	  }
	  catch (Exception E){}
	}

	public SAXParser newSAXParser()throws ParserConfigurationException
	{
		try
		{
			return new ReaderBackedSAXParser(this,features);
		}
		catch (SAXException E)
		{
			// Only the message is kept; the SAXException cause is dropped.
			throw new ParserConfigurationException(E.getMessage());
		}
	}
		
	/**
	 * Unlike newSAXParser, this lets SAXNotRecognizedException and SAXNotSupportedException
	 * through unchanged, so setFeature and getFeature can report them as such. Any other
	 * SAXException becomes a ParserConfigurationException.
	 */
	private ReaderBackedSAXParser createSaxParser() throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		try
		{
			return new ReaderBackedSAXParser(this,features);
		}
		catch (SAXNotSupportedException e)
		{
			throw e;
		}
		catch (SAXNotRecognizedException e)
		{
			throw e;
		}
		catch (SAXException E)
		{
			throw new ParserConfigurationException(E.getMessage());
		}
	}
	
	public void setFeature(String name, 
                         boolean value) 
      throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
  {
    if (features==null)
    {
      features=new Hashtable();
    }
    // Each feature is checked by building a parser with it. If the feature is rejected, the value
    // set earlier for that name, if any, is put back and the exception rethrown.
    Object previous = features.put(name,new Boolean(value));
    try
    {
      createSaxParser();
    }
    catch (SAXNotSupportedException E)
    {
    	if (previous == null) features.remove(name); else features.put(name,previous);
    	throw E;
    }
    catch (SAXNotRecognizedException E)
    {
      if (previous == null) features.remove(name); else features.put(name,previous);
      throw E;
    }
  }
    
  public boolean getFeature(String name) 
      throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException 
  {
    // The answer comes from a freshly built parser's XMLReader, so for names never set it reflects
    // that reader's own defaults.
    return createSaxParser().getXMLReader().getFeature(name);
  }

}
