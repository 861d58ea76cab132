package com.melsania.audit;

/**
 * The Central that CentralFactory loads by name. The configuration file is named by the system
 * property com.melsania.audit.config (default AuditTrail.xml), and relative handler paths are
 * resolved against com.melsania.audit.output (default the working folder).
 */
public class CentralImpl extends Central
{
	protected String getConfigPath()
	{
		return System.getProperty("com.melsania.audit.config", "AuditTrail.xml");
	}

	protected String getOutputFolder()
	{
		return System.getProperty("com.melsania.audit.output", ".");
	}
}
