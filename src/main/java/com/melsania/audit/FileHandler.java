package com.melsania.audit;

import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Writes audit events to a text file.  See configuration schema for details on
 * configuration parameters.
 */
public class FileHandler extends RollingHandler {

	private static Logger cat						= Logger.getLogger(FileHandler.class);
	private static boolean debug					= cat.isDebugEnabled();
	
	private ConsoleHandler helper					= new ConsoleHandler();
	
	/**
	 *	Initialises this handler from a configuration fragment.
	 *
	 *	@param config A configuration fragment for this handler type
	 */
	@Override
	public void initialise(Element config) {
		super.initialise(config);
		cat.debug("Initialised audit trail file logger, storing events in " + folder);
	}	
	
	@Override
	protected String getSuffix() {
		return "txt";
	}
	
	@Override
	protected FileOutputStream open(String filename)  {
		
		try {
			// Append mode, so reopening the same hour's file adds to it rather than truncating it.
			return new FileOutputStream(filename, true);
		}
		catch(Throwable t) {
			cat.error("Unable to open audit trail file " + filename + ", cause: " + t.getMessage());
			cat.debug(t.getMessage(), t);
		}
		
		// On a null return, log skips the event, and the next call to getOutputStream tries to
		// open the file again.
		return null;
	}
	
	@Override
	protected void close(FileOutputStream ostr) {
		try {
			ostr.close();
		}
		catch(Throwable t) {}
	}	
	
	/**
	 *	Write an audit event to an audit trail.
	 *
	 *	@param event The event object to be logged.
	 */		
	@Override
	public void log(Event event) {
		
		String line = helper.format(event);
		
		FileOutputStream ostr = getOutputStream();
		
		if(ostr == null) {
			return;
		}
		
		try {
			// Each event is written as UTF-8 text in the console handler's format, followed by
			// '\r' then '\n'.
			ostr.write(line.getBytes("UTF-8"));
			ostr.write('\r');
			ostr.write('\n');
			ostr.flush();
		}
		catch(Throwable t) {
			cat.error("Unable to log event to audit trail: " + t.getMessage());
			cat.debug(t.getMessage(), t);
		}
		
	}	
	
}
