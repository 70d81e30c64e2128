package com.britelin.jaxp;

import com.britelin.util.Services;

import java.io.IOException;

import javax.xml.transform.Source;

/**
 * A factory for new query processors. A query processor can 
 * execute queries in both the XPath and XQL query languages.
 * 
 */

public abstract class QueryProcessor
{
  protected QueryProcessor()
  {
  }
  public abstract Object execute(String query,Source n);
  public abstract void execute(String query,Source n,Serializer s)throws IOException;
  /**
   * Only the exact, case-sensitive names "XQL" and "XPath" are recognised; any other name,
   * including null, gives null, so callers must check the result.
   */
  public static QueryProcessor newInstance(String queryLanguage)
  {
    QueryProcessor qp=null;
    if ("XQL".equals(queryLanguage))
    {
    	qp=(QueryProcessor)Services.newInstanceOrNull("com.britelin.xql.XQLQueryProcessor");
    }
    else if ("XPath".equals(queryLanguage))
    {
    	qp=(QueryProcessor)Services.newInstanceOrNull("com.britelin.xpath.XPathQueryProcessor");
    }
    return qp;
  }
}
