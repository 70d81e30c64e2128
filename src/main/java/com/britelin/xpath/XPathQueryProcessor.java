package com.britelin.xpath;

import com.britelin.jaxp.QueryProcessor;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.URIResolver;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs XPath queries on the JDK's XPath engine.
 */
public class XPathQueryProcessor extends QueryProcessor
{
  /**
   * The node list for a node-set, else the value as a string.
   */
  public Object execute(String query,Source n)
  {
    Node node=URIResolver.toDOMSource(n).getNode();
    XPath xpath=XPathFactory.newInstance().newXPath();
    try
    {
      return xpath.evaluate(query,node,XPathConstants.NODESET);
    }
    catch (XPathExpressionException notNodes)
    {
      try
      {
        return xpath.evaluate(query,node);
      }
      catch (XPathExpressionException e)
      {
        throw new IllegalArgumentException("Invalid query '"+query+"': "+e.getMessage(),e);
      }
    }
  }

  /**
   * Writes the resulting nodes, or the value as text, and flushes the serializer.
   */
  public void execute(String query,Source n,Serializer s)throws IOException
  {
    Object result=execute(query,n);
    if (result instanceof NodeList) s.write((NodeList)result);
    else s.writeText(result.toString());
    s.flush();
  }
}
