package com.melsania.audit;

import com.melsania.utils.DOMUtilities;

import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes audit events to an XML file.  See configuration schema for details on
 * configuration parameters.
 */
public class XMLHandler extends RollingHandler {

	private static Logger cat							= Logger.getLogger(XMLHandler.class);
	private static boolean debug						= cat.isDebugEnabled();
	
	private String suffix								= null;
	
	/**
	 * Namespace awareness is set in the constructor before any document is built, so the per-event
	 * documents support namespaced elements.
	 */
	private DocumentBuilderFactory dbfactory			= DocumentBuilderFactory.newInstance();
	
	/**
	 * Basic constructor, add any plugin specific config parameters below...
	 */
	public XMLHandler() {
		dbfactory.setNamespaceAware(true);
		suffix = "xml";
	}
	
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
		return suffix;
	}	
	
	@Override
	protected FileOutputStream open(String filename)  {
		
		try {
			// Append mode, so a file for the same hour is added to rather than truncated.
			return new FileOutputStream(filename, true);
		}
		catch(Throwable t) {
			cat.error("Unable to open audit trail file " + filename + ", cause: " + t.getMessage());
			cat.debug(t.getMessage(), t);
		}
		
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
		
		FileOutputStream ostr = super.getOutputStream();
		
		// Without a stream the event is dropped, and the next call tries to open the file again.
		if(ostr == null) {
			return;
		}
		
		try {
			// Strategy: render the event into a document, serialise the document
			Document document = dbfactory.newDocumentBuilder().newDocument();
			Element element = event.toElement(document);
			document.appendChild(element);
			DOMUtilities.serialise(element, ostr);
			
			ostr.write('\r');
			ostr.write('\n');
			ostr.flush();		
		}
		catch(Throwable t) {
			cat.error("Unable to store event in audit trail: " + t.getMessage());
			cat.debug(t.getMessage(), t);
		}
	}
	
}
