/*
 * Static entry point for servlet code to record audit events. Each event method builds or takes an
 * Event, optionally sets its status, and passes it to the Central singleton for queued delivery.
 * The set methods store product, cluster and server names in the servlet context, where later
 * request-built events read them.
 */
package com.melsania.audit;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class AuditTrail
{
	/**
	 * Status codes for the event methods; Event.setStatus maps 1 to 4 to 1PHASE, 2PHASE, COMMIT
	 * and ROLLBACK, and any other value to no status.
	 */
	public static final int _1PHASE		= 1;
	public static final int _2PHASE		= 2;
	public static final int _COMMIT		= 3;
	public static final int _ROLLBACK	= 4;

	private AuditTrail()
	{
	}

	public static void event(HttpServletRequest request, String data)
	{
		log(new Event(data, request));
	}

	public static void event(HttpServletRequest request, String data, int status)
	{
		log(new Event(data, request).setStatus(status));
	}

	public static void event(HttpServletRequest request, Element data)
	{
		log(new Event(data, request));
	}

	public static void event(HttpServletRequest request, Element data, int status)
	{
		log(new Event(data, request).setStatus(status));
	}

	public static void event(Event event)
	{
		log(event);
	}

	public static void event(Event event,int status)
	{
		log(event.setStatus(status));
	}

	/**
	 * Discards the event when CentralFactory could not supply a Central.
	 */
	private static void log(Event event)
	{
		Central central = Central.getInstance();
		if (central != null) central.log(event);
	}

	public static void setProduct(HttpServletRequest request, String product)
	{
		Event.setProduct(request, product);
	}

	public static void setCluster(HttpServletRequest request, String cluster)
	{
		Event.setCluster(request, cluster);
	}

	public static void setServer(HttpServletRequest request, String server)
	{
		Event.setServer(request, server);
	}
}
