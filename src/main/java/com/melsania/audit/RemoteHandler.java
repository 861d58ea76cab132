package com.melsania.audit;

import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Buffers audit events in one XML document, persisted to a file after each event; once the
 * threshold is passed it first sends the document to xDistributor as a SOAP body.
 */
public class RemoteHandler implements Handler  {
	
	private static final Logger cat	 			= Logger.getLogger(RemoteHandler.class);
	private static final boolean debug			= cat.isDebugEnabled();
	
	private static final String NAMESPACE 		= "http://www.openjawtech.com/xDistributor/deploy";
	
	private org.w3c.dom.Document buffer			= null;
	private int entries							= 0;
	private int max								= 0;
	private int limit							= 0;
	private String url							= null;
	private String path							= null;
	
	/**
	 *	Initialises this handler from a configuration fragment.
	 *
	 *	@param config A configuration fragment for this handler type
	 */
	public void initialise(Element config)  {
		
		// number of buffered entries to read before sending to xdistributor
		try {
			// A missing or non-numeric BufferSize falls back to 10.
			limit = Integer.parseInt(config.getAttribute("BufferSize"));
		}
		catch(Throwable t) {
			limit = 10;
		}
		
		// maximum size of buffer, if the number of buffered entries gets beyond this when calling send 
		// the buffer is emptied and messages lost (only on communications failure with xDistributor)
		try {
			max = Integer.parseInt(config.getAttribute("BufferMax"));
		}
		catch(Throwable t) {
			max = 100;
			// This adjustment applies only when BufferMax is missing or invalid, e.g. a BufferSize
			// of 200 gives a max of 210. An explicit BufferMax is used as given.
			if(max < limit) {
				max = limit + 10;
			}
		}
		
		// path to file where buffer is persisted
		path = config.getAttribute("File");
		
		// url of xdistributor service
		url = config.getAttribute("URL");
		
		// resolve the file path relative to the output folder if necessary
		File file = new File(path);
		// A relative path is resolved against the central output folder.
		if(!file.isAbsolute()) {
			StringBuffer buf = new StringBuffer();
			buf.append(Central.getInstance().getOutputFolder());
			buf.append(File.separator);
			buf.append(path);
			path = buf.toString();
		}
		
		cat.debug("Remote audit-trail handler initialised with: " +
						"BufferSize=" + limit + ", " + 
						"File=" + path + ", " +
						"URL=" + url);
				
		// attempt to read a persisted buffer if there is one
		buffer = readBuffer();
		
		// record the number of entries so that we can decide when to send to xDistributor
		if(buffer != null) {
			// Events restored from the file count towards the send threshold. If nothing could be
			// read, entries stays 0.
			NodeList nodes = MelsaNiaXPathAPI.selectNodeList(buffer,"OJ_AuditEventRQ/Event");
			if(nodes != null) {
				entries = nodes.getLength();
			}
		}
		
		cat.info("Remote audit-trail handler read " + entries + " persisted events.");
	}
	
	/**
	 * Attempt to read a buffer of audit-trail events from the persisted buffer.  If the file does
	 * not exist or there is an error while reading it a null value is returned.
	 */
	final org.w3c.dom.Document readBuffer() {
		
		FileInputStream istr = null;
		BufferedInputStream bistr = null;
		
		try {
			istr = new FileInputStream(path);
			bistr = new BufferedInputStream(istr);
			return DOMUtilities.parse(bistr);
		}
		catch(Throwable t) {
			return null;
		}
		finally {
			try {
				if(bistr != null) {
					bistr.close();
				}
			}
			catch (Throwable ignore) {
			}
			
			try {
				if (istr != null) {
					istr.close();
				}
			}
			catch (Throwable ignore) {
			}	
		}
		
	}
	
	/**
	 *	Write an audit event to the buffer.
	 *
	 *	@param event The event object to be logged.
	 */		
	public void log(Event event) {
		
		// All reads and writes of buffer and entries, including those in send and persist, happen
		// under this lock.
		synchronized(this) {
			
			// get a buffer (creating it if necessary)
			Element buf = getBuffer();
						 
			// render event, add to buffer
			Element element = event.toElement(buf.getOwnerDocument());
			buf.appendChild(element);
			
			// if we've reached the limit for the buffer size then send it to xdistributor 
			if(++entries > limit) {
				if(debug) {
					cat.debug("Remote audit trail handler buffer size is now " + entries + ", sending buffer to xDistributor.");
				}
				send();
			}
			else {
				if(debug) {
					cat.debug("Remote audit trail handler buffer size is now " + entries + ", persisting buffer.");
				}
			}
			
			// either way persist what is left (logging shoudn't be reliant
			// on a clean shutdown for correctness).
			persist();
			
		}
		
	}
	
	/**
	 * Persist the current buffer, or delete the file once the buffer is sent or flushed, but ignore any errors.
	 */
	private void persist() {
		
		if(buffer == null) {
			new File(path).delete();
			return;
		}
		
		FileOutputStream ostr = null;
		BufferedOutputStream bostr = null;
		
		try {
			// This is not append mode, so the file is rewritten with the whole buffer every time.
			ostr = new FileOutputStream(path);
			bostr = new BufferedOutputStream(ostr);
			DOMUtilities.serialise(buffer,bostr);
		}
		catch(Throwable t) {
			cat.error("Error persisting audit-trail events: " + t.getMessage());
			if(debug) {
				cat.debug(t.getMessage(),t);
			}
		}
		finally {
			
			try { 
				if(bostr != null) {
					// The buffered stream is flushed before the underlying stream is closed so
					// that its pending bytes reach the file.
					bostr.flush();
					bostr.close();
				}
			}
			catch(Throwable t) {}
			
			try {
				if(ostr != null) {
					ostr.flush();
					ostr.close();
				}
			}
			catch(Throwable t) {}		
			
		}
		
	}
	
	/**
	 * Send the buffer to xdistributor.  If a valid response is returned assume all is well and release the buffer.
	 * If an error occurs leave the buffer intact in the hope that this is a temporary problem.
	 */
	private void send() {
		
		try {
			
			org.w3c.dom.Element node = buffer.getDocumentElement();
			
			// Make the web service call
			org.apache.axis.client.Service service = new org.apache.axis.client.Service();
			org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
			call.setTargetEndpointAddress(new java.net.URL(url));
	
			// Invoke the service
			org.apache.axis.message.SOAPBodyElement[] input =
				new org.apache.axis.message.SOAPBodyElement[] {
					new org.apache.axis.message.SOAPBodyElement(node)};
			// Only the first body element of the response is examined. It must hold a Success
			// child for the send to count.
			java.util.Vector output = (java.util.Vector) call.invoke(input);
			
			// expect a single element back to signal success or failure (at the application level), for now
			// all we are interested in is success
			org.apache.axis.message.SOAPBodyElement elem = (org.apache.axis.message.SOAPBodyElement) output.get(0);
			org.w3c.dom.Document result = elem.getAsDocument();
			
			org.w3c.dom.Element root = result.getDocumentElement();
			
			org.w3c.dom.Element success = (org.w3c.dom.Element) DOMUtilities.getChildNode(root,"Success");
			
			if(success == null) {
				org.w3c.dom.Element errors = (org.w3c.dom.Element) DOMUtilities.getChildNode(root,"Errors");
				org.w3c.dom.Element error = (org.w3c.dom.Element) DOMUtilities.getChildNode(errors,"Error");
				String message = DOMUtilities.getTextContent(error);
				throw new Exception("Application level error returned by xDistributor: " + message);
			}
			
			// if we get here without an exception we've succeeded, clear the buffer
			buffer = null;
			entries = 0;			
		}
		catch(Exception e) {
			
			// Problem :-( no success result, assume service or communications came up short
			cat.error("Error sending audit-trail events to xDistributor: " + e.getMessage());
			if(debug) {
				cat.debug(e.getMessage(),e);
			}
			
			// flush the buffer if it has grown beyond its maximum size
			if(entries > max) {
				cat.error("Audit-trail event buffer has reached its limit - flushing.");
				buffer = null;
				entries = 0;
			}
			
		}
		
	}
	
	/**
	 * If the buffer exists then return, otherwise create a new one.
	 */
	private org.w3c.dom.Element getBuffer() {
		
		try {
			if(buffer == null) {
				buffer = DOMUtilities.newDocument();
				entries = 0;
				
				org.w3c.dom.Element root = buffer.createElementNS(NAMESPACE,"OJ_AuditEventRQ");
				buffer.appendChild(root);
			}
			return buffer.getDocumentElement();
		}
		catch(ParserConfigurationException e) {
			return null;
		}
		
	}
	
}
