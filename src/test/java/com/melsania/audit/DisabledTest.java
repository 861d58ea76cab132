/*
 * With the configuration path pointing at a missing file, an event still creates Central but
 * starts no AuditTrail dispatch thread.
 */
package com.melsania.audit;

import org.junit.Test;

import static org.junit.Assert.*;

public class DisabledTest
{
	@Test
	public void withoutAConfigFileEventsAreDiscarded() throws Exception
	{
		System.setProperty("com.melsania.audit.config", "no-such-AuditTrail.xml");

		AuditTrail.event(new Event("u", "g", "a", "r", "x", "d"));

		assertNotNull(Central.getInstance());
		assertNull(AuditFixture.dispatchThread());
	}
}
