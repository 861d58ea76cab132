package com.melsania.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Holds a JDBC URL and one connection at a time, opened and closed through DriverManager, so any
 * JDBC driver on the classpath can be used.
 */
public class jdbcWrapper
{
	private final String url;
	private Connection connection = null;

	private jdbcWrapper(String url)
	{
		this.url = url;
	}

	/**
	 * Null when no registered JDBC driver accepts the URL.
	 */
	public static jdbcWrapper getJdbcWrapper(String url)
	{
		try
		{
			DriverManager.getDriver(url);
			return new jdbcWrapper(url);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	public void _connect(boolean autoCommit) throws SQLException
	{
		connection = DriverManager.getConnection(url);
		connection.setAutoCommit(autoCommit);
	}

	public PreparedStatement _prepareStatement(String sql) throws SQLException
	{
		return connection.prepareStatement(sql);
	}

	public void _disconnect() throws SQLException
	{
		if (connection == null) return;

		Connection open = connection;
		connection = null;
		open.close();
	}
}
