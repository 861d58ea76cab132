/*
 * Creates the Central implementation by reflection, returning null after logging an error when the
 * class is absent or cannot be instantiated.
 */
package com.melsania.audit;

import org.apache.log4j.Logger;

/**
 * Loads com.melsania.audit.CentralImpl by reflection. That class must extend Central and have an
 * accessible no-argument constructor.
 */
public class CentralFactory
{
	private static Logger cat = Logger.getLogger(CentralFactory.class);
	private static boolean debug = cat.isDebugEnabled();

	private CentralFactory()
	{
	}

	public static Central getCentral()
	{
		try
		{
			Class clazz = Class.forName("com.melsania.audit.CentralImpl");
			// A null result leaves the singleton unset, so each later AuditTrail call tries the
			// load again and logs again. Exceptions thrown by the constructor itself are not
			// caught here.
			return (Central) clazz.newInstance();
		}
		catch (ClassNotFoundException e)
		{
			cat.error("Unable to load class com.melsania.audit.CentralImpl - audit-trail not configured.");
			return null;
		}
		catch (InstantiationException e)
		{
			cat.error("Unable to instantiate class com.melsania.audit.CentralImpl - audit-trail not configured.");
			return null;
		}
		catch (IllegalAccessException e)
		{
			cat.error("Unable to instantiate class com.melsania.audit.CentralImpl - audit-trail not configured.");
			return null;
		}
	}
}
