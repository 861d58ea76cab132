package com.melsania.audit;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.w3c.dom.Element;

/**
 * An abstract base class for handlers which throw out log files on an hourly basis.  Rather than rolling files
 * as they grow these files are written on an hourly basis, within each day the files are named after
 * the hour they cover.
 */
public abstract class RollingHandler implements Handler {
	
	private static final SimpleTimeZone zulu	= new SimpleTimeZone(0, "GMT+0");
	/**
	 * Day folder and file names use the date and hour in GMT.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	
	static {
		formatter.setTimeZone(zulu);
	}
	
	private long next					= 0;
	
	protected String folder	= null;
	
	private FileOutputStream ostr = null;
	
	protected abstract String getSuffix();	
	protected abstract FileOutputStream open(String filename);
	protected abstract void close(FileOutputStream ostr);

	/**
	 *	Initialises this handler from a configuration fragment.
	 *
	 *	@param config A configuration fragment for this handler type
	 */
	public void initialise(Element config) {
		
		String folder = config.getAttribute("Folder");
		
		// Is the folder absolute?
		File file = new File(folder);
		if(file.isAbsolute()) {
			this.folder = folder;
		}
		else {
			StringBuffer buf = new StringBuffer();
			buf.append(Central.getInstance().getOutputFolder());
			buf.append(File.separator);
			buf.append(folder);
			this.folder = buf.toString();
		}		
		
		// Does the folder exist?
		file = new File(this.folder);
		if(!file.exists()) {
			file.mkdirs();
		}
		
	}
	
	/**
	 * When will the next rollover occur?
	 */
	private long getNextRollover() {
		
		// A non-zero next is reused without locking; the synchronized method computes it only when
		// it is unset.
		if(next != 0) {
			return next;
		}
		
		return getNextRolloverSynch();
	}
	
	/**
	 * When will the next rollover occur?
	 */	
	private synchronized long getNextRolloverSynch() {

		if(next != 0) {
			return next;
		}		
		
		// Truncates the current GMT time to the hour and adds one, e.g. 14:37:12 gives 15:00:00.000.
		GregorianCalendar cal = new GregorianCalendar(zulu);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0); 
		cal.add(Calendar.HOUR_OF_DAY,1);
			
		return next = cal.getTimeInMillis();		
	}
	
	/**
	 * Returns the filename of the next file to be written.  Any folders
	 * required to create the path will be created.
	 */
	protected String getNextFilename() {
		
		GregorianCalendar now = new GregorianCalendar(zulu);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		String date = formatter.format(now.getTime());
		
		StringBuffer buf = new StringBuffer();
		buf.append(folder);
		buf.append(File.separator);
		buf.append(date);
		
		// Make sure the folder structure exists
		File file = new File(buf.toString());
		file.mkdirs();
			
		buf.append(File.separator);
		buf.append("audit_");
		buf.append(date);
		buf.append('_');
		
		// The hour is zero-padded to two digits and followed by "0000", so hour 9 gives "_090000"
		// and hour 14 gives "_140000", inside a day folder named yyyyMMdd.
		if(hour < 10) {
			buf.append('0');
		}
		
		buf.append(hour);
		buf.append("0000");
		
		buf.append('.');
		buf.append(getSuffix());
				
		return buf.toString();		
	}
	
	/**
	 * Returns the current output stream, rolling over to a new file / stream
	 * if we're passed the current window.
	 */
	protected FileOutputStream getOutputStream() {
		
		if(ostr != null) {
			
			long now = System.currentTimeMillis();
			
			// Once the current window has passed, the stream is closed and next is reset so that
			// the new window is computed from the current time.
			if(now > getNextRollover()) {
				close(ostr);
				ostr = null;
				// force the next rollover time to be recalculated
				next = 0;
			}
						
		}

		if(ostr == null) {
			ostr = open(getNextFilename());
			// Computes the next window even if open returned null. A null stream is retried on the
			// next call.
			getNextRollover();
		}

		return ostr;
	}
	
	/**
	 * Ensure that any open stream is closed on garbage collection.
	 */
	@Override
	protected void finalize() {
		if(ostr != null) {
			close(ostr);
		}
	}
	
}
