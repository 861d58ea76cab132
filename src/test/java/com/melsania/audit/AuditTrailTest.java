/*
 * The example servlet runs on a free port of embedded Jetty, with a console handler, a text
 * FileHandler and an XMLHandler configured beside two entries that cannot load as handlers. Each
 * recorded request is then checked in the captured console output, this hour's text file and this
 * hour's XML file. Handler output may appear after the call returns, so checks poll through
 * AuditFixture.waitFor. Other tests build Event objects directly to check status names, per-thread
 * timestamps, payload copying, and the FileHandler's file naming and appending.
 */
package com.melsania.audit;

import com.melsania.audit.example.ExampleServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

/**
 * Requests to the example servlet in Jetty, recorded through AuditTrail, Central and the console,
 * text and XML handlers named in AuditTrail.xml beside two that cannot load.
 */
public class AuditTrailTest
{
	/**
	 * This is the real standard output, kept so stop can restore it.
	 */
	private static final PrintStream stdout = System.out;
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static File output;
	private static Server server;

	@BeforeClass
	public static void start() throws Exception
	{
		// The list holds an unknown class and a class that is not a handler. The loaded handlers
		// must still receive every event.
		output = AuditFixture.configure(
			"<Handler Class='com.melsania.audit.ConsoleHandler'/>" +
			"<Handler Class='no.such.Handler'/>" +
			"<Handler Class='java.lang.String'/>" +
			"<Handler Class='com.melsania.audit.FileHandler' Folder='text'/>" +
			"<Handler Class='com.melsania.audit.XMLHandler' Folder='xml'/>");
		// Standard output is replaced before the server starts, so the ConsoleHandler's lines land
		// in console; autoflush makes each println visible without a flush.
		System.setOut(new PrintStream(console, true, "UTF-8"));
		// With port 0, Jetty picks a free port; request reads the real one back from the first
		// connector.
		server = ExampleServer.start(0);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		System.setOut(stdout);
		server.stop();
	}

	private static void request(String query) throws Exception
	{
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Every request goes to /orders with GET, which the tests expect as Resource and Action.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://127.0.0.1:" + port + "/orders?" + query).openStream())))
		{
			assertEquals("recorded", in.readLine());
		}
	}

	private static File textFile()
	{
		return AuditFixture.hourFile(new File(output, "text"), "txt");
	}

	/**
	 * The event of this hour's XML file whose Username is the given one.
	 */
	private static Element readEvent(String username) throws Exception
	{
		File file = AuditFixture.hourFile(new File(output, "xml"), "xml");
		// The file holds a sequence of Event elements, so it is wrapped in an Events root to parse
		// as one document. waitFor returns only once the wanted Username is present.
		String events = "<Events>" + AuditFixture.waitFor(file, "Username=\"" + username + "\"") + "</Events>";
		NodeList nodes = AuditFixture.element(events).getElementsByTagName("Event");
		for (int i = 0 ; i < nodes.getLength() ; i++)
			if (((Element) nodes.item(i)).getAttribute("Username").equals(username)) return (Element) nodes.item(i);
		return null;
	}

	@Test
	public void requestWithStringDataReachesEveryLoadedHandler() throws Exception
	{
		request("data=line1%0D%0Aline2&user=alice&group=admins&status=3");

		// The CR LF from %0D%0A becomes two spaces in the text line, while the XML event keeps it
		// intact. The timestamp only has to be non-blank text ending in +0000.
		String expected = "AUDIT: Product=Example, Cluster=ExampleCluster, Server=ExampleServer, Timestamp=\\S+ \\+0000, "
			+ "User=alice @ 127.0.0.1, Group=admins, Resource=/orders, Action=GET, Status=COMMIT, Data=line1  line2";
		String text = AuditFixture.waitFor(textFile(), "User=alice");
		// Text file lines end with CR LF; the console check accepts any line break through \R.
		assertTrue(text, text.matches("(?s).*" + expected + "\r\n.*"));
		assertTrue(console.toString("UTF-8"), console.toString("UTF-8").matches("(?s).*" + expected + "\\R.*"));
		assertEquals("line1\r\nline2", readEvent("alice").getTextContent());
	}

	@Test
	public void requestWithXmlPayloadIsWrittenAsXmlAndReadsBack() throws Exception
	{
		request("xml=" + URLEncoder.encode("<order id='7'><item>pen</item></order>", "UTF-8") + "&user=bob&status=1");

		Event event = new Event(readEvent("bob"));
		assertEquals("Example", event.getProduct());
		assertEquals("ExampleCluster", event.getCluster());
		assertEquals("ExampleServer", event.getServer());
		assertEquals("/orders", event.getResource());
		assertEquals("GET", event.getAction());
		// No group was sent, so the XML event reads back an empty Group while the text line shows
		// null.
		assertEquals("", event.getGroup());
		assertEquals("127.0.0.1", event.getAddress());
		assertEquals("1PHASE", event.getStatus());
		// The payload comes back reserialised, with single quotes turned into double quotes.
		assertEquals("<order id=\"7\"><item>pen</item></order>", event.getData());
		assertEquals("pen", event.getElement().getTextContent());
		AuditFixture.waitFor(textFile(), "User=bob @ 127.0.0.1, Group=null, Resource=/orders, Action=GET, Status=1PHASE, Data=<order id=\"7\"><item>pen</item></order>");
	}

	@Test
	public void eventBuiltByTheCallerIsRecorded() throws Exception
	{
		// The six-argument constructor leaves product and cluster unknown, server null and status
		// unset. The nine-argument one, given an empty cluster, still prints unknown.
		AuditTrail.event(new Event("carol", "staff", "10.0.0.1", "/report", "PRINT", "six"));
		AuditTrail.event(new Event("Billing", "", "b1", "dave", "ops", "10.0.0.2", "/run", "RUN", "nine"), AuditTrail._ROLLBACK);

		String text = AuditFixture.waitFor(textFile(), "User=dave");
		assertTrue(text, text.matches("(?s).*Product=unknown, Cluster=unknown, Server=null, Timestamp=\\S+ \\+0000, User=carol @ 10.0.0.1, Group=staff, Resource=/report, Action=PRINT, Status=null, Data=six\r\n.*"));
		assertTrue(text, text.matches("(?s).*Product=Billing, Cluster=unknown, Server=b1, Timestamp=\\S+ \\+0000, User=dave @ 10.0.0.2, Group=ops, Resource=/run, Action=RUN, Status=ROLLBACK, Data=nine\r\n.*"));
	}

	@Test
	public void statusCodesMapToNamesAndAnUnknownOneClearsTheStatus()
	{
		// Codes 1 to 4 map to 1PHASE, 2PHASE, COMMIT and ROLLBACK. Setting COMMIT first shows that
		// codes 0 and 5 clear a status already set.
		Event event = new Event("u", "g", "a", "r", "x", "d");
		String[] names = { null, "1PHASE", "2PHASE", "COMMIT", "ROLLBACK", null };
		for (int code = 0 ; code < names.length ; code++)
			assertEquals(names[code], event.setStatus(AuditTrail._COMMIT).setStatus(code).getStatus());
	}

	@Test
	public void eventsBuiltOnManyThreadsAtOnceEachTakeTheirOwnTime() throws Exception
	{
		// A timestamp earlier than the last one on the same thread was formatted from another thread's time
		Callable<String> build = () -> {
			// Each of four threads builds 100000 events and returns the first pair whose
			// timestamps go backwards, or null when none do.
			String last = "";
			for (int i = 0 ; i < 100000 ; i++)
			{
				String timestamp = new Event("u", "g", "a", "r", "x", "d").getTimestamp();
				if (timestamp.compareTo(last) < 0) return last + " then " + timestamp;
				last = timestamp;
			}
			return null;
		};
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (Future<String> result : pool.invokeAll(Collections.nCopies(4, build)))
			assertNull(result.get());
		pool.shutdown();
	}

	@Test
	public void xmlPayloadIsAPrivateCopy() throws Exception
	{
		Element xml = AuditFixture.element("<Event Username='u'><order id='1'/></Event>");
		// Changing the source element after construction must not reach the event, so the event
		// has to hold its own copy of the payload.
		Event event = new Event(xml);
		((Element) xml.getFirstChild()).setAttribute("id", "2");

		assertEquals("1", event.getElement().getAttribute("id"));
		assertEquals("<order id=\"1\"/>", event.getData());
	}

	@Test
	public void textFileIsNamedByDayAndHourAndAppendedOnReopen() throws Exception
	{
		File folder = new File(output, "reopen");
		// An absolute Folder is used as given rather than placed under the output folder.
		Element element = AuditFixture.element("<Handler Folder='" + folder.getAbsolutePath() + "'/>");

		// Local time five and a half hours ahead of GMT must not change the name
		TimeZone zone = TimeZone.getDefault();
		// At +05:30 the local hour differs from GMT, so a name taken from local time would not
		// match hourFile.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		for (String user : new String[] { "first", "second" })
		{
			// A fresh handler per user shows that a second handler opening the same hour file
			// appends to it.
			FileHandler handler = new FileHandler();
			handler.initialise(element);
			handler.log(new Event(user, "g", "a", "r", "x", "d"));
		}
		TimeZone.setDefault(zone);

		String text = AuditFixture.read(AuditFixture.hourFile(folder, "txt"));
		// Exactly two lines in order prove the first write survived the second handler opening the
		// file.
		assertTrue(text, text.matches("AUDIT: .*User=first .*\r\nAUDIT: .*User=second .*\r\n"));
	}
}
