/*
 * Audit handler that prints each event as a single line to standard output; initialise ignores its
 * configuration element.
 */
package com.melsania.audit;

import org.w3c.dom.Element;

public class ConsoleHandler implements Handler
{
	public void initialise(Element config)
	{
	}

	/**
	 * Fields appear in a fixed order; a null field prints as the word null, except Data, which
	 * prints empty.
	 */
	protected String format(Event event)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("AUDIT: Product=");
		buf.append(event.getProduct());
		buf.append(", Cluster=");
		buf.append(event.getCluster());
		buf.append(", Server=");
		buf.append(event.getServer());
		buf.append(", Timestamp=");
		buf.append(event.getTimestamp());
		buf.append(", User=");
		buf.append(event.getUsername());
		buf.append(" @ ");
		buf.append(event.getAddress());
		buf.append(", Group=");
		buf.append(event.getGroup());
		buf.append(", Resource=");
		buf.append(event.getResource());
		buf.append(", Action=");
		buf.append(event.getAction());
		buf.append(", Status=");
		buf.append(event.getStatus());
		buf.append(", Data=");
		buf.append(stripLineBreaks(event.getData()));
		return buf.toString();
	}

	/**
	 * Replaces each carriage return and line feed with a space instead of removing it, so the
	 * length stays the same: "a\r\nb" becomes "a  b" with two spaces. Null or empty input gives an
	 * empty string.
	 */
	private String stripLineBreaks(String data)
	{
		if (data == null || data.length() == 0) return "";

		char[] chars = data.toCharArray();
		int pos;

		for (pos = data.indexOf('\n') ; pos > -1 ; pos = data.indexOf('\n', pos+1))
		{
			chars[pos] = ' ';
		}

		for (pos = data.indexOf('\r') ; pos > -1 ; pos = data.indexOf('\r', pos+1))
		{
			chars[pos] = ' ';
		}

		return new String(chars);
	}

	public void log(Event event)
	{
		System.out.println(format(event));
	}
}
