/*
 * Each HTTP request is turned into an audit event. service first tags the request with product,
 * cluster and server names and sets the request and session attributes a security layer would
 * supply. It then hands either the parsed xml parameter or the data parameter to AuditTrail.event,
 * with the status code when one is given. start mounts the servlet on every path of an embedded
 * Jetty server with sessions, and main records a START event before serving.
 */
package com.melsania.audit.example;

import com.melsania.audit.AuditTrail;
import com.melsania.audit.Event;
import com.melsania.utils.DOMUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Element;

/**
 * Example web application: a servlet in embedded Jetty that records every request in the audit
 * trail. Parameters: data (string payload) or xml (an XML payload), status (1-4), user, group.
 */
public class ExampleServer extends HttpServlet
{
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The tests read these three names back as Product, Cluster and Server.
		AuditTrail.setProduct(request, "Example");
		AuditTrail.setCluster(request, "ExampleCluster");
		AuditTrail.setServer(request, "ExampleServer");

		// What a security layer would set before the application runs
		request.setAttribute("SecurityBean.Resource", request.getRequestURI());
		request.setAttribute("SecurityBean.Operation", request.getMethod());
		request.setAttribute("SecurityBean.Group", request.getParameter("group"));
		// getSession creates a session when there is none; when the user or group parameter is
		// absent, null is passed.
		request.getSession().setAttribute("xRezLoginUsername", request.getParameter("user"));

		String status = request.getParameter("status");
		String xml = request.getParameter("xml");

		// When an xml parameter is present it is used, and any data parameter is ignored.
		if (xml != null)
		{
			Element data;
			try
			{
				// Malformed XML throws here and is answered with 400 and the parser's message, so
				// no event is recorded for that request.
				data = DOMUtilities.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			}
			catch (Exception e)
			{
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "xml: " + e.getMessage());
				return;
			}

			// A status that is not a number makes Integer.parseInt throw NumberFormatException out
			// of service.
			if (status == null)
				AuditTrail.event(request, data);
			else
				AuditTrail.event(request, data, Integer.parseInt(status));
		}
		else if (status == null)
			AuditTrail.event(request, request.getParameter("data"));
		else
			AuditTrail.event(request, request.getParameter("data"), Integer.parseInt(status));

		// The tests read this single line to know the request was handled.
		response.setContentType("text/plain");
		response.getWriter().println("recorded");
	}

	/**
	 * Serves this servlet on every path, with sessions; port 0 takes a free port.
	 */
	public static Server start(int port) throws Exception
	{
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(ExampleServer.class, "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		// The first argument is the port; without one it is 8080.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

		// There is no request to take the names from, so a fixed system user and the loopback
		// address are given directly.
		AuditTrail.event(new Event("Example", "ExampleCluster", "ExampleServer", "system", "admin", "127.0.0.1", "/", "START", "Example started on port " + port));

		// join keeps main blocked until the Jetty server stops.
		start(port).join();
	}
}
