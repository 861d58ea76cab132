package com.melsania.audit;

import org.w3c.dom.Element;

/**
 * Interface describing an audit event handler.
 */
public interface Handler {
	
	/**
	 *	Initialises this handler from a configuration fragment.
	 *
	 *	@param config A configuration fragment for this handler type
	 */
	public void initialise(Element config);
	
	/**
	 *	Write an audit event to an audit trail.
	 *
	 *	@param event The event object to be logged.
	 */		
	public void log(Event event);
	

}
