/*
 * The XDistributorStub runs in this JVM, and what it prints is captured. RemoteHandler must write
 * each event to its buffer file, send the whole buffer in one SOAP request once it holds more than
 * BufferSize events, and clear buffer and file after a good reply. Handlers come either from
 * AuditTrail.xml or are built directly with their own file, size and limit. The tests cover
 * restoring a buffer left by an earlier handler, keeping events while the service is down, and
 * dropping a buffer that passes BufferMax.
 */
package com.melsania.audit;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.XDistributorStub;

import static org.junit.Assert.*;

/**
 * RemoteHandler against the xDistributor stand-in of stubs/, started in this JVM.
 */
public class RemoteHandlerTest
{
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static File output;
	private static HttpServer stub;

	@BeforeClass
	public static void start() throws Exception
	{
		stub = XDistributorStub.start(0, new PrintStream(received, true, "UTF-8"));
		// BufferSize 2 means the third event triggers the send; the relative File lands in the
		// output folder.
		output = AuditFixture.configure("<Handler Class='com.melsania.audit.RemoteHandler' URL='" + url(stub.getAddress().getPort()) + "' File='remote.xml' BufferSize='2'/>");
	}

	@AfterClass
	public static void stop()
	{
		stub.stop(0);
	}

	private static String url(int port)
	{
		return "http://127.0.0.1:" + port + "/";
	}

	/**
	 * Each call builds a separate handler on the given buffer file, so two handlers given one file
	 * share its persisted events.
	 */
	private static RemoteHandler handler(String url, File file, String size, String max) throws Exception
	{
		RemoteHandler handler = new RemoteHandler();
		handler.initialise(AuditFixture.element("<Handler URL='" + url + "' File='" + file.getAbsolutePath() + "' BufferSize='" + size + "' BufferMax='" + max + "'/>"));
		return handler;
	}

	private static void log(RemoteHandler handler, String... users)
	{
		for (String user : users)
			handler.log(new Event(user, "g", "10.0.0.1", "/r", "GET", "data of " + user));
	}

	private static String received() throws Exception
	{
		return received.toString("UTF-8");
	}

	@Test
	public void eventsArePersistedThenSentInOneBatchOncePastBufferSize() throws Exception
	{
		AuditTrail.event(new Event("ann", "g", "10.0.0.1", "/r", "GET", "one"));
		AuditTrail.event(new Event("ben", "g", "10.0.0.1", "/r", "GET", "two"));
		AuditFixture.waitFor(new File(output, "remote.xml"), "Username=\"ben\"");
		// Two events do not pass BufferSize, so they are only persisted: the file holds ben while
		// the stub has seen neither.
		assertFalse(received().contains("ann"));

		AuditTrail.event(new Event("cat", "g", "10.0.0.1", "/r", "GET", "three"));
		String text = AuditFixture.waitFor(RemoteHandlerTest::received, "Username=\"cat\"");
		// The pattern expects attributes in name order, no Server attribute, and each payload as
		// text after the colon.
		assertTrue(text, text.matches("(?s).*Event Action=\"GET\" Address=\"10.0.0.1\" Cluster=\"unknown\" Group=\"g\" Product=\"unknown\" Resource=\"/r\" Timestamp=\"[^\"]+\" Username=\"ann\": one\n"
			+ "Event [^\n]*Username=\"ben\": two\nEvent [^\n]*Username=\"cat\": three\nReceived 3 events\n.*"));
	}

	@Test
	public void aNewHandlerRestoresThePersistedEventsAndSendsThem() throws Exception
	{
		File file = new File(output, "restore.xml");
		log(handler(url(stub.getAddress().getPort()), file, "3", "100"), "dan", "eve", "fay");

		// Three restored events count toward BufferSize, so the fourth sends all of them
		RemoteHandler restored = handler(url(stub.getAddress().getPort()), file, "3", "100");
		log(restored, "gus");
		assertTrue(received(), received().matches("(?s).*Username=\"dan\": data of dan\nEvent [^\n]*Username=\"eve\"[^\n]*\n"
			+ "Event [^\n]*Username=\"fay\"[^\n]*\nEvent [^\n]*Username=\"gus\"[^\n]*\nReceived 4 events\n.*"));

		// The sent buffer was cleared, and its file with it: the next event is persisted alone
		assertEquals("", AuditFixture.read(file));
		log(restored, "hal");
		String persisted = AuditFixture.read(file);
		assertTrue(persisted, persisted.contains("hal") && !persisted.contains("gus"));
	}

	@Test
	public void failedSendsKeepTheBufferUntilPastBufferMax() throws Exception
	{
		int port;
		// A server socket opened on port 0 and closed again yields a free port on which nothing
		// listens until late starts.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}

		// Nothing listens yet: ian and jim stay buffered and go with kim once the service is up
		File buffered = new File(output, "unreachable.xml");
		RemoteHandler unreachable = handler(url(port), buffered, "1", "100");
		log(unreachable, "ian", "jim");
		assertTrue(AuditFixture.read(buffered).contains("jim"));
		// The stub comes up on that port only after two failed sends, so kim arriving with ian and
		// jim shows the buffer was kept across failures.
		HttpServer late = XDistributorStub.start(port, new PrintStream(received, true, "UTF-8"));
		try
		{
			log(unreachable, "kim");
		}
		finally
		{
			late.stop(0);
		}
		assertTrue(received(), received().matches("(?s).*Username=\"ian\"[^\n]*\nEvent [^\n]*Username=\"jim\"[^\n]*\nEvent [^\n]*Username=\"kim\"[^\n]*\nReceived 3 events\n.*"));

		// A buffer rooted elsewhere is answered with Errors: lee is kept, then with max the buffer
		// passes BufferMax and is dropped, so ned starts a new one that is sent alone
		File file = new File(output, "errors.xml");
		AuditFixture.write(file, "<Other/>");
		// The file is written before the handler is created, so its foreign content is already
		// there when the handler first uses it.
		log(handler(url(stub.getAddress().getPort()), file, "0", "1"), "lee", "max", "ned");
		assertTrue(received(), received().matches("(?s).*Error: no OJ_AuditEventRQ in the SOAP Body\nError: no OJ_AuditEventRQ in the SOAP Body\n"
			+ "Event [^\n]*Username=\"ned\"[^\n]*\nReceived 1 events\n.*"));
		assertFalse(received(), received().contains("lee") || received().contains("max"));
	}
}
