/*
 * DatabaseHandler is checked against an in-memory H2 database whose schema comes from audit.sql on
 * the classpath. One test records two events through AuditTrail and polls the audit table until
 * both rows appear. The other builds handlers directly, one with no URL and one with a URL no
 * driver accepts. It captures the handler's log4j output to check each initialisation failure and
 * that logging an event afterwards does not throw.
 */
package com.melsania.audit;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.w3c.dom.Element;

import static org.junit.Assert.*;

/**
 * DatabaseHandler named in AuditTrail.xml, on an H2 database created from audit.sql.
 */
public class DatabaseHandlerTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
	 * test's own connection sees the rows the handler wrote.
	 */
	private static final String URL = "jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:audit.sql'";

	@Test
	public void eachEventIsStoredAsOneRow() throws Exception
	{
		AuditFixture.configure("<Handler Class='com.melsania.audit.DatabaseHandler' URL=\"" + URL + "\"/>");

		// The product column reads back as null, and the empty cluster is stored as unknown in
		// environment.
		AuditTrail.event(new Event(null, "", "s1", "alice", "staff", "10.0.0.1", "/orders", "POST", "order 42"));
		Element xml = AuditFixture.element("<Event Product='Shop' Username='bob'><order id='7'/></Event>");
		// Attributes missing from the XML event read back empty in the row, and its child element
		// is stored serialised in data.
		AuditTrail.event(new Event(xml), AuditTrail._COMMIT);

		try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement())
		{
			// Ordering by username puts alice's row before bob's whatever order they were inserted
			// in.
			String query = "SELECT product,environment,server,resource_path,action,username,usergroup,address,timestamp,status,data FROM audit ORDER BY username";
			assertEquals("null|unknown|s1|/orders|POST|alice|staff|10.0.0.1|true|null|order 42\n"
				+ "Shop|unknown||||bob|||true|COMMIT|<order id=\"7\"/>\n", AuditFixture.waitFor(() -> rows(statement, query), "bob"));
		}
	}

	private static String rows(Statement statement, String query) throws Exception
	{
		StringBuilder rows = new StringBuilder();
		try (ResultSet result = statement.executeQuery(query))
		{
			while (result.next())
			{
				// Column 9 is the timestamp, reduced to whether it is set because its value
				// changes each run. Columns are joined with | and each row ends with a newline.
				for (int column = 1 ; column <= 11 ; column++)
					rows.append(column == 9 ? String.valueOf(result.getTimestamp(9) != null) : result.getString(column)).append(column < 11 ? "|" : "\n");
			}
		}
		return rows.toString();
	}

	@Test
	public void withoutAUsableUrlTheHandlerStaysInactive() throws Exception
	{
		StringWriter log = new StringWriter();
		// SimpleLayout writes LEVEL - message per line; the line separators are turned into \n
		// before the comparison.
		Logger.getLogger(DatabaseHandler.class).addAppender(new WriterAppender(new SimpleLayout(), log));

		for (String url : new String[] { null, "jdbc:nosuch:audit" })
		{
			DatabaseHandler handler = new DatabaseHandler();
			handler.initialise(AuditFixture.element(url == null ? "<Handler/>" : "<Handler URL='" + url + "'/>"));
			handler.log(new Event("u", "g", "a", "r", "x", "d"));
		}

		// The handler without a URL stops before checking Table. The second passes the URL check,
		// logs the default table, then fails to connect.
		assertEquals("ERROR - Unable to initialise database audit-trail: Database audit-trail event handler not configured with a URL parameter in AuditTrail.xml\n"
			+ "INFO - Database audit-trail event handler not configured with a Table parameter in AuditTrail.xml. Using default table 'audit'.\n"
			+ "ERROR - Unable to initialise database audit-trail: Unable to connect to database using URL jdbc:nosuch:audit\n",
			log.toString().replace(System.lineSeparator(), "\n"));
	}
}
