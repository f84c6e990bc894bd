/*
 * Stand-in for the connection library of the platform, which cannot be had here. It hands the
 * connection on to java.sql.DriverManager, so the PostgreSQL JDBC driver opens it.
 */
package com.brinorix.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class CastDriverManager {

	private CastDriverManager() {
	}

	public static Connection getConnection(String url, Properties props) throws SQLException {
		return DriverManager.getConnection(url, props);
	}
}
