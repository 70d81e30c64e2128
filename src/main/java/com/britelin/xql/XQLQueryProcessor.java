/*
 * Stand-in: this product's own XQL engine is not part of this code. XQL's path expressions are
 * XPath's, so the query runs through the XPath processor.
 */
package com.britelin.xql;

import com.britelin.xpath.XPathQueryProcessor;

public class XQLQueryProcessor extends XPathQueryProcessor
{
}
