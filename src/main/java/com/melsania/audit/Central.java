/*
 * Delivers audit events to configured handlers on one background daemon thread. The single
 * instance comes from CentralFactory on the first getInstance call. Its constructor reads the XML
 * file at getConfigPath, creates one handler per Handler child element, and starts the thread only
 * when some handler initialised. log appends to a shared queue and notifies lock; run removes
 * events in arrival order and passes each to the handlers in configuration order, waiting on lock
 * while the queue is empty.
 */
package com.melsania.audit;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.SynchronizedLinkedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Central implements Runnable
{
	private static Logger cat = Logger.getLogger(Central.class);
	private static boolean debug = cat.isDebugEnabled();
	/**
	 * Set by the constructor itself, and left null when the factory fails, so getInstance keeps
	 * retrying the factory until an instance exists.
	 */
	private static volatile Central singleton = null;
	private Handler[] handlers = null;
	private Object lock = new Object();
	private SynchronizedLinkedList queue = new SynchronizedLinkedList();
	private Thread thread = null;
	private boolean running = true;

	public static Central getInstance()
	{
		// Unsynchronised fast path; the volatile field makes an instance published by
		// getInstanceSync visible here.
		if (singleton == null)
			return getInstanceSync();
		else
			return singleton;
	}

	private synchronized static Central getInstanceSync()
	{
		if (singleton == null)
			singleton = CentralFactory.getCentral();
		return singleton;
	}

	protected Central()
	{
		// Set before loading handlers, so a handler calling getInstance from initialise gets this
		// object instead of entering the factory again. getConfigPath also runs from here, before
		// a subclass's own field initialisers, so its result cannot rely on them.
		singleton = this;

		handlers = getAuditHandlers();

		if (handlers != null && handlers.length > 0)
		{
			cat.info("Audit trail central initialised with " + handlers.length + " event handlers.");
			thread = new Thread(this, "AuditTrail");
			thread.setDaemon(true);
			thread.start();
		}
		else
			cat.info("Audit trail disabled (no configured event handlers).");
	}

	private Handler[] getAuditHandlers()
	{
		Document config = getConfigDocument();
		if (config == null) return null;

		ArrayList handlers = new ArrayList();

		Element root = config.getDocumentElement();
	
		NodeList configs = root.getChildNodes();
		for (int i = 0 ; i < configs.getLength() ; i++)
		{
			Node node = configs.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
		
			Element element = (Element) node;

			String name = DOMUtilities.getLocalName(element);

			if (name.equals("Handler"))
			{
				String cname = element.getAttribute("Class");

				cat.debug("Preparing to add audit trail handler " + cname);

				try
				{
					Class clazz = Class.forName(cname);
					Object object = clazz.newInstance();
					if (! (object instanceof Handler)) throw new Exception("Handler is not an instance of " + Handler.class.getName());

					Handler handler = (Handler) object;
					handler.initialise(element);

					handlers.add(handler);

					cat.debug("Initialised and added handler " + cname);
				}
				catch (Exception e)
				{
					cat.error("Error initialising audit-trail handler " + cname + ": " + e.getMessage());
					cat.debug(e.getMessage(), e);
				}
			}
		}

		// An empty array, like the null from a missing or unreadable file, leaves the thread
		// unstarted and makes log drop every event.
		return (Handler[]) handlers.toArray(new Handler[handlers.size()]);
	}

	private Document getConfigDocument()
	{

		FileInputStream istr = null;

		try
		{
			istr = getConfigStream();
			if (istr == null) return null;

			return DOMUtilities.parse(istr);
		}
		catch (Exception e)
		{
			cat.error("Error reading autit trail configuration document: " + e.getMessage());
		
			return null;
		}
		finally
		{
			try { if (istr != null) istr.close(); } catch (Throwable e) { }
		}
	}

	private FileInputStream getConfigStream() throws IOException
	{
		String path = getConfigPath();

		File file = new File(path);

		// A missing file is not treated as an error: it yields null, and only the constructor's
		// disabled message is logged.
		if (!file.exists()) return null;

		return new FileInputStream(file);
	}

	protected abstract String getOutputFolder();

	protected abstract String getConfigPath();

	public void log(Event event)
	{
		// Without handlers no thread runs, so queuing would only grow the list.
		if (handlers == null || handlers.length == 0)
			return;

		queue.add(event);

		wakeup();
	}

	public void shutdown()
	{
		cat.info("Audit trail shutting down...");
		running = false;
		wakeup();
	}

	public void run()
	{
		cat.info("Audit trail dispatch loop started.");

		while (running)
		{
			try
			{
				while (running && queue.isEmpty())
				{
					cat.debug("Audit trail event queue is empty.");
					snooze();
				}

				// woken up by shutdown with nothing left to dispatch
				if (queue.isEmpty()) continue;

				cat.debug("Processing next event in audit trail event queue.");

				Event event = (Event) queue.removeFirst();

				// A handler that throws ends delivery of this event to the handlers after it; the
				// catch below keeps the thread alive for the next event.
				for (int i = 0 ; i < handlers.length ; i++)
					handlers[i].log(event);
			}
			catch (Throwable e)
			{
				cat.error("Error in audit trail main dispatch loop: " + e.getMessage());
				cat.debug(e.getMessage(), e);
			}
		}

		cat.info("Audit trail dispatch loop stopped.");
	}

	private void snooze()
	{
		synchronized (lock)
		{
			cat.debug("Audit trail dispatch loop going to sleep.");
			// Looks again under the lock: an event queued since the caller's check has already sent its wakeup.
			try { if (running && queue.isEmpty()) lock.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			cat.debug("Audit trail dispatch loop got wakeup call.");
		}
	}

	private void wakeup()
	{
		synchronized (lock)
		{
			cat.debug("Sending audit trail dispatch loop wakeup call.");
			// notify rather than notifyAll suffices while the dispatch thread is the single waiter
			// on lock.
			lock.notify();
		}
	}
}
