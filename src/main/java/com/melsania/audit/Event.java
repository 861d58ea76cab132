/*
 * Holds one audit record: who acted, on which resource, with which action and status, plus a text
 * or XML payload and a UTC timestamp string. Events are built from explicit values, from a servlet
 * request combined with names stored in the servlet context, or from an XML Event element.
 * toElement writes the attribute names that the XML constructor reads. Handlers read fields
 * through the getters, and getData serialises an XML payload to text on first use.
 */
package com.melsania.audit;

import com.melsania.utils.DOMUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Event
{
	private static Logger cat = Logger.getLogger(Central.class);
	private static boolean debug = cat.isDebugEnabled();

	/**
	 * Timestamps are rendered in UTC, with milliseconds padded to four digits and a +0000 offset.
	 * SimpleDateFormat is not thread-safe, and request threads share it: it is used under its own lock.
	 */
	private static final SimpleTimeZone zulu = new SimpleTimeZone(0, "GMT+0");
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS Z");
	private static final DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

	private static final String _1PHASE = "1PHASE";
	private static final String _2PHASE = "2PHASE";
	private static final String _COMMIT = "COMMIT";
	private static final String _ROLLBACK = "ROLLBACK";
	private static String WEBLOGIC_CLUSTER = null;

	static
	{
		formatter.setTimeZone(zulu);
		dbfactory.setNamespaceAware(true);
		// Default cluster for every event whose cluster comes out null or empty, read from the
		// weblogic.Domain system property once at class load, or "unknown" when that is unset.
		WEBLOGIC_CLUSTER = System.getProperty("weblogic.Domain");
		if (WEBLOGIC_CLUSTER == null || WEBLOGIC_CLUSTER.length() == 0) WEBLOGIC_CLUSTER = "unknown";
	}

	/**
	 * The six-argument constructor keeps these defaults; the others overwrite product, and replace
	 * a null or empty cluster with the same default.
	 */
	private String product = "unknown";
	private String cluster = WEBLOGIC_CLUSTER;
	private String server = null;
	private String resource = null;
	private String action = null;
	private String username = null;
	private String group = null;
	private String address = null;
	private String timestamp = null;
	private Element xml = null;
	private String data = null;
	private String status = null;

	public Event(String username, String group, String address, String resource, String action, String data)
	{
		this.resource = resource;
		this.action = action;
		this.data = data;
		this.username = username;
		this.group = group;
		this.address = address;
		this.timestamp = now();
	}

	public Event(String product, String cluster, String server, String username, String group, String address, String resource, String action, String data)
	{
		this.product = product;
		this.cluster = cluster;
		if (this.cluster == null || this.cluster.length() == 0) this.cluster = WEBLOGIC_CLUSTER;
		this.server = server;
		this.resource = resource;
		this.action = action;
		this.data = data;
		this.username = username;
		this.group = group;
		this.address = address;
		this.timestamp = now();
	}

	private Event(HttpServletRequest request)
	{
		// getSession() creates a session when the request has none. Product, cluster and server
		// come from the servlet context, resource, action and group from request attributes, and
		// the username from the session.
		HttpSession session = request.getSession();
		ServletContext application = session.getServletContext();

		product = (String) application.getAttribute("AuditTrailProduct");
		cluster = (String) application.getAttribute("AuditTrailCluster");
		if (cluster == null || cluster.length() == 0) cluster = WEBLOGIC_CLUSTER;
		server = (String) application.getAttribute("AuditTrailServer");
		resource = (String) request.getAttribute("SecurityBean.Resource");
		action = (String) request.getAttribute("SecurityBean.Operation");
		username = (String) session.getAttribute("xRezLoginUsername");
		group = (String) request.getAttribute("SecurityBean.Group");
		address = request.getRemoteAddr();
		timestamp = now();
	}

	public Event(String data, HttpServletRequest request)
	{
		this(request);
		this.data = data;
	}

	public Event(Element data, HttpServletRequest request)
	{
		this(request);
		// The payload is copied into its own document, so later changes to the caller's element do
		// not reach the event; when copying fails xml stays null and getData returns null.
		this.xml = clone(data);
	}

	public Event(Element xml)
	{
		// Absent attributes read as empty strings rather than null, so only the cluster falls back
		// to the default; the timestamp is the stored string, not a new time.
		product = xml.getAttribute("Product");
		cluster = xml.getAttribute("Cluster");
		if (cluster == null || cluster.length() == 0) cluster = WEBLOGIC_CLUSTER;
		server = xml.getAttribute("Server");
		resource = xml.getAttribute("Resource");
		action = xml.getAttribute("Action");
		username = xml.getAttribute("Username");
		group = xml.getAttribute("Group");
		address = xml.getAttribute("Address");
		timestamp = xml.getAttribute("Timestamp");
		status = xml.getAttribute("Status");

		NodeList nodes = xml.getChildNodes();
		// Each element child overwrites the previous one, so the last becomes the payload; text
		// content is used only when that leaves xml null.
		for (int i = 0 ; i < nodes.getLength() ; i++)
		{
			Node node = nodes.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) continue;

			this.xml = clone((Element)node);
		}

		if (this.xml == null)
			this.data = DOMUtilities.getTextContent(xml);
	}

	public Element toElement(Document document)
	{
		Element element = document.createElement("Event");

		if (product != null) element.setAttribute("Product", product);
		if (cluster != null) element.setAttribute("Cluster", cluster);
		if (server != null) element.setAttribute("Server", server);
		// Product, cluster, server and status are written only when set; the six remaining
		// attributes are always written.
		if (status != null) element.setAttribute("Status", status);
		element.setAttribute("Timestamp", getTimestamp());
		element.setAttribute("Username", getUsername());
		element.setAttribute("Group", getGroup());
		element.setAttribute("Address", getAddress());
		element.setAttribute("Action", getAction());
		element.setAttribute("Resource", getResource());

		// An XML payload is imported as a child element; only without one is the text written as a
		// text node.
		if (getElement() != null)
			element.appendChild(document.importNode(getElement(), true));
		else if (getData() != null)
			element.appendChild(document.createTextNode(getData()));

		return element;
	}

	/**
	 * Unknown codes clear the status: setStatus(0) leaves getStatus returning null. Returning this
	 * lets the AuditTrail methods chain it onto construction.
	 */
	public Event setStatus(int status)
	{
		if (status == AuditTrail._1PHASE)
			this.status = _1PHASE;
		else if (status == AuditTrail._2PHASE)
			this.status = _2PHASE;
		else if (status == AuditTrail._COMMIT)
			this.status = _COMMIT;
		else if (status == AuditTrail._ROLLBACK)
			this.status = _ROLLBACK;
		else
			this.status = null;

		return this;
	}

	public String getStatus()
	{
		return status;
	}

	/**
	 * The current time, formatted under the formatter's lock.
	 */
	private static String now()
	{
		synchronized (formatter)
		{
			return formatter.format(new Date());
		}
	}

	private static Element clone(Element element)
	{
		try
		{
			DocumentBuilder builder;

			// The factory is shared by all threads, so builder creation is serialised on it; each
			// call gets its own builder and document.
			synchronized (dbfactory)
			{
				builder = dbfactory.newDocumentBuilder();
			}

			Document doc = builder.newDocument();

			Element root = (Element) doc.importNode(element, true);
			doc.appendChild(root);

			return root;
		}
		catch (Throwable e)
		{
			cat.error("Unable to import XML node into audit trail event: " + e.getMessage());
			cat.debug(e.getMessage(), e);
			return null;
		}
	}

	public static void setProduct(HttpServletRequest request, String product)
	{
		HttpSession session = request.getSession();
		ServletContext application = session.getServletContext();

		// Application scope: the value applies to events built afterwards from any request of this
		// web application, not just the caller's session.
		synchronized (application)
		{
			application.setAttribute("AuditTrailProduct", product);
		}
	}

	public static void setCluster(HttpServletRequest request, String cluster)
	{
		HttpSession session = request.getSession();
		ServletContext application = session.getServletContext();

		synchronized (application)
		{
			application.setAttribute("AuditTrailCluster", cluster);
		}
	}

	public static void setServer(HttpServletRequest request, String server)
	{
		HttpSession session = request.getSession();
		ServletContext application = session.getServletContext();

		synchronized (application)
		{
			application.setAttribute("AuditTrailServer", server);
		}
	}

	public String getProduct()
	{
		return this.product;
	}

	public String getCluster()
	{
		return this.cluster;
	}

	public String getServer()
	{
		return this.server;
	}

	public String getResource()
	{
		return this.resource;
	}

	public String getAction()
	{
		return this.action;
	}

	public String getTimestamp()
	{
		return this.timestamp;
	}

	public String getData()
	{
		// An empty string counts as no text, so an XML payload is used instead. Its serialised
		// form is cached in data, and later calls return that string even if the element changes.
		// A serialisation failure returns null and is retried on the next call.
		if (data != null && data.length() > 0)
			return data;
		else if (xml != null)
		{
			try
			{
				this.data = DOMUtilities.serialise(xml);
				return this.data;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
			return null;
	}

	public org.w3c.dom.Element getElement()
	{
		return this.xml;
	}

	public String getUsername()
	{
		return username;
	}

	public String getGroup()
	{
		return group;
	}

	public String getAddress()
	{
		return address;
	}
}
