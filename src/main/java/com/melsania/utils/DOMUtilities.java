package com.melsania.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parsing, building and serialising DOM documents.
 */
public class DOMUtilities
{
	private DOMUtilities()
	{
	}

	/**
	 * Not namespace-aware: an element's xmlns is kept as a plain attribute, so unprefixed names
	 * (in XPath too) find it whatever default namespace it declares.
	 */
	public static Document parse(InputStream istr) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(istr);
	}

	public static Document newDocument() throws ParserConfigurationException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * The name without its prefix, also for elements built without namespace support.
	 */
	public static String getLocalName(Element element)
	{
		String name = element.getLocalName();
		if (name != null) return name;

		name = element.getTagName();
		return name.substring(name.indexOf(':') + 1);
	}

	public static String getTextContent(Element element)
	{
		return element.getTextContent();
	}

	/**
	 * The first child element with the given local name, or null.
	 */
	public static Node getChildNode(Element parent, String name)
	{
		for (Node node = parent.getFirstChild() ; node != null ; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && getLocalName((Element) node).equals(name))
				return node;
		}

		return null;
	}

	public static String serialise(Element element) throws TransformerException
	{
		StringWriter writer = new StringWriter();
		serialise(element, new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Writes the node as UTF-8 without an XML declaration.
	 */
	public static void serialise(Node node, OutputStream ostr) throws TransformerException
	{
		serialise(node, new StreamResult(ostr));
	}

	private static void serialise(Node node, Result result) throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(node), result);
	}
}
