/*
 * Stand-in for the xDistributor SOAP service that RemoteHandler sends its buffered events to; the
 * real service cannot be had here. Run it with: java stubs/XDistributorStub.java [port] (default
 * 8089). It takes a SOAP 1.1 POST whose body holds OJ_AuditEventRQ, writes each Event it holds to
 * standard output and answers <Success/>; a body without OJ_AuditEventRQ or without an Event gets
 * <Errors><Error>why</Error></Errors> instead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XDistributorStub
{
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port, System.out);
		System.out.println("xDistributor stand-in listening on http://localhost:" + port + "/");
	}

	/**
	 * Serves on the loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(int port, PrintStream out) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, out));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, PrintStream out) throws IOException
	{
		Document reply;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			reply = factory.newDocumentBuilder().newDocument();
			Element response = reply(request, reply, out);
			Element envelope = reply.createElementNS(SOAP, "soapenv:Envelope");
			Element body = reply.createElementNS(SOAP, "soapenv:Body");
			reply.appendChild(envelope).appendChild(body).appendChild(response);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			write(reply, new StreamResult(bytes));
			send(exchange, 200, "text/xml; charset=utf-8", bytes.toByteArray());
		}
		catch (Exception e)
		{
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The body element answering the request: Success after writing its events to out, or Errors.
	 */
	private static Element reply(Document request, Document reply, PrintStream out) throws Exception
	{
		Element body = child(request.getDocumentElement(), "Body");
		Element rq = body == null ? null : child(body, "OJ_AuditEventRQ");
		String namespace = rq == null ? null : rq.getNamespaceURI();
		Element response = reply.createElementNS(namespace, "OJ_AuditEventRS");

		String why = body == null ? "no SOAP Body in the request" : rq == null ? "no OJ_AuditEventRQ in the SOAP Body" : child(rq, "Event") == null ? "no Event in OJ_AuditEventRQ" : null;
		if (why != null)
		{
			out.println("Error: " + why);
			Element error = reply.createElementNS(namespace, "Error");
			error.setTextContent(why);
			response.appendChild(reply.createElementNS(namespace, "Errors")).appendChild(error);
			return response;
		}

		int count = 0;
		for (Node node = rq.getFirstChild() ; node != null ; node = node.getNextSibling())
		{
			if (node instanceof Element && node.getLocalName().equals("Event"))
			{
				out.println(describe((Element) node));
				count++;
			}
		}
		out.println("Received " + count + " events");
		out.flush();

		Element success = reply.createElementNS(namespace, "Success");
		success.setAttribute("Events", String.valueOf(count));
		response.appendChild(success);
		return response;
	}

	/**
	 * Event Name="value" ...: payload, the payload being the child element's XML or the text.
	 */
	private static String describe(Element event) throws Exception
	{
		StringBuilder line = new StringBuilder("Event");
		NamedNodeMap attributes = event.getAttributes();
		for (int i = 0 ; i < attributes.getLength() ; i++)
		{
			Attr attribute = (Attr) attributes.item(i);
			if (!attribute.getName().startsWith("xmlns")) line.append(' ').append(attribute.getName()).append("=\"").append(attribute.getValue()).append('"');
		}

		Element payload = child(event, null);
		if (payload == null)
			return line.append(": ").append(event.getTextContent()).toString();

		StringWriter xml = new StringWriter();
		write(payload, new StreamResult(xml));
		return line.append(": ").append(xml).toString();
	}

	private static void write(Node node, StreamResult result) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(node), result);
	}

	/**
	 * The first child element with the local name, or the first child element when name is null.
	 */
	private static Element child(Element parent, String name)
	{
		for (Node node = parent.getFirstChild() ; node != null ; node = node.getNextSibling())
			if (node instanceof Element && (name == null || node.getLocalName().equals(name))) return (Element) node;
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream ostr = exchange.getResponseBody())
		{
			ostr.write(bytes);
		}
	}
}
