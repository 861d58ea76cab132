package com.melsania.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * XPath queries through the JDK's javax.xml.xpath.
 */
public class MelsaNiaXPathAPI
{
	private MelsaNiaXPathAPI()
	{
	}

	/**
	 * The nodes the expression selects from the document, or null when it cannot be evaluated.
	 */
	public static NodeList selectNodeList(Document document, String expression)
	{
		try
		{
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, document, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			return null;
		}
	}
}
