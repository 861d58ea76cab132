/*
 * One event is recorded through a FileHandler, then Central is shut down. The test checks that the
 * AuditTrail dispatch thread ends within five seconds and that a later event never reaches this
 * hour's text file.
 */
package com.melsania.audit;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class ShutdownTest
{
	@Test
	public void shutdownStopsTheDispatchLoop() throws Exception
	{
		File output = AuditFixture.configure("<Handler Class='com.melsania.audit.FileHandler' Folder='text'/>");
		File file = AuditFixture.hourFile(new File(output, "text"), "txt");

		AuditTrail.event(new Event("before", "g", "a", "r", "x", "d"));
		AuditFixture.waitFor(file, "User=before");

		Thread thread = AuditFixture.dispatchThread();
		Central.getInstance().shutdown();
		thread.join(5000);
		assertFalse(thread.isAlive());

		AuditTrail.event(new Event("after", "g", "a", "r", "x", "d"));
		// The pause gives a running dispatch loop time to write, so the absence of the line means
		// something.
		Thread.sleep(300);
		assertFalse(AuditFixture.read(file).contains("User=after"));
	}
}
