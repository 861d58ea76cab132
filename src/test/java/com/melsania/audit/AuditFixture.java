package com.melsania.audit;

import com.melsania.utils.DOMUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.w3c.dom.Element;

import static org.junit.Assert.fail;

/**
 * Gives a test JVM its own AuditTrail.xml and output folder, and waits for handler output.
 */
final class AuditFixture
{
	private AuditFixture()
	{
	}

	/**
	 * Writes an AuditTrail.xml holding the given handlers and points the system properties at it;
	 * returns the output folder.
	 */
	static File configure(String handlers) throws IOException
	{
		File output = Files.createTempDirectory("audit").toFile();
		File config = new File(output, "AuditTrail.xml");
		write(config, "<AuditTrail>" + handlers + "</AuditTrail>");
		System.setProperty("com.melsania.audit.config", config.getPath());
		System.setProperty("com.melsania.audit.output", output.getPath());
		return output;
	}

	/**
	 * The root element of the XML text, parsed as the library parses.
	 */
	static Element element(String xml) throws Exception
	{
		return DOMUtilities.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	static void write(File file, String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException
	{
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * The file's contents once they hold the text; fails after ten seconds.
	 */
	static String waitFor(File file, String text) throws Exception
	{
		return waitFor(() -> read(file), text);
	}

	static String waitFor(Callable<String> source, String text) throws Exception
	{
		for (int i = 0 ; i < 100 ; i++)
		{
			String contents = source.call();
			if (contents.contains(text)) return contents;
			Thread.sleep(100);
		}
		fail("never held " + text + ", holds: " + source.call());
		return null;
	}

	/**
	 * folder/yyyyMMdd/audit_yyyyMMdd_HH0000.suffix for the current hour, day and hour taken in GMT.
	 */
	static File hourFile(File folder, String suffix)
	{
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd_HH");
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = day.format(new Date());
		return new File(folder, date.substring(0, 8) + File.separator + "audit_" + date + "0000." + suffix);
	}

	static Thread dispatchThread()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("AuditTrail")) return thread;
		return null;
	}
}
