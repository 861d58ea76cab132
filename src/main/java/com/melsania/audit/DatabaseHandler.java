/*
 * Audit handler that inserts one row per event into a database table. initialise reads the URL and
 * optional Table attributes of its Handler element and obtains a jdbcWrapper. If any step fails it
 * only logs, leaving database null, so log does nothing. log connects, binds the event's fields to
 * an 11-parameter insert, executes it and disconnects on each call.
 */
package com.melsania.audit;

import com.melsania.database.jdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DatabaseHandler implements Handler
{
	private static final Logger cat = Logger.getLogger(DatabaseHandler.class);
	private static final boolean debug = cat.isDebugEnabled();
	private String               url       = null;
	private String               table     = null;
	private jdbcWrapper          database  = null;
	/**
	 * {0} takes the table name. The event's cluster goes into the environment column, and the
	 * timestamp column gets the insertion time rather than the event's own timestamp.
	 */
	private static final String  INSERT_EVENT = "INSERT INTO {0} (product,environment,server,resource_path,action,username,usergroup,address,timestamp,status,data) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
	public void initialise(Element config)
	{
		try
		{
			// A DOM attribute that is absent reads as an empty string, so the length check also
			// covers a missing URL.
			url = config.getAttribute("URL");
			if (url == null || url.length() == 0)
				throw new Exception("Database audit-trail event handler not configured with a URL parameter in AuditTrail.xml");

			table = config.getAttribute("Table");
			if (table == null || table.length() == 0)
			{
				cat.info("Database audit-trail event handler not configured with a Table parameter in AuditTrail.xml. Using default table 'audit'.");
				table = "audit";
			}

                        database = jdbcWrapper.getJdbcWrapper(url);

			if (database == null)
				throw new Exception("Unable to connect to database using URL " + url);
			
			if (debug) cat.debug("Initialised audit trail database output with URL " + url);
		}
		catch (Throwable e)
		{
			cat.error("Unable to initialise database audit-trail: " + e.getMessage());
			if (debug) cat.debug(e.getMessage(), e);
		}
	}

	private String getStatement(String statement,String  table)
	{
	   return MessageFormat.format(statement, table);
	}	
	
	public void log(Event event)
	{
		if (database == null) return;

		PreparedStatement insert = null;

		try
		{
			// A connection is opened for each event and closed in finally, so none is held between
			// events.
			database._connect(true);

			insert = database._prepareStatement(getStatement(INSERT_EVENT,this.table));

			if (event.getProduct() == null)
				insert.setNull(1, Types.VARCHAR);
			else
				insert.setString(1, event.getProduct());

			if (event.getCluster() == null)
				insert.setNull(2, Types.VARCHAR);
			else
				insert.setString(2, event.getCluster());

			if (event.getServer() == null)
				insert.setNull(3, Types.VARCHAR);
			else
				insert.setString(3, event.getServer());

			// Resource, action and address are bound without a null check, unlike the columns
			// around them.
			insert.setString(4, event.getResource());
			insert.setString(5, event.getAction());

			if (event.getUsername() == null)
				insert.setNull(6, Types.VARCHAR);
			else
				insert.setString(6, event.getUsername());

			if (event.getGroup() == null)
				insert.setNull(7, Types.VARCHAR);
			else
				insert.setString(7, event.getGroup());

			insert.setString(8, event.getAddress());
			// The dispatch thread runs this after the event has waited in the queue, so the stored
			// time can be later than the Event timestamp.
			insert.setTimestamp(9, new Timestamp(System.currentTimeMillis()));

			if (event.getStatus() == null)
				insert.setNull(10, Types.VARCHAR);
			else
				insert.setString(10, event.getStatus());

			if (event.getData() == null)
				insert.setNull(11, Types.VARCHAR);
			else
				insert.setString(11, event.getData());

			// Zero affected rows is reported like an SQL error: it is logged and not retried, so
			// this handler loses the event.
			if (insert.executeUpdate() == 0)
				throw new Exception("Database insert statement failed.");
		}
		catch (Exception e)
		{
			cat.error("Unable to store event in database: " + e.getMessage());
			if (debug) cat.debug(e.getMessage(), e);
		}
		finally
		{
			try { if (insert != null) insert.close(); } catch (SQLException e) { }
			try { if (database != null) database._disconnect(); } catch (Exception e) { }
		}
	}
}
