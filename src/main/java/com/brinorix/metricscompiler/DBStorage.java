/*
 * Opens a JDBC connection whose "url" entry comes from the given properties, points the session's
 * search path at the schema, and reads the schema's site type from SYS_SITE. It then hands the
 * connection to LegacyConfigStorage to load or save metrics. loadDB loads for every site type
 * except 3, which is rejected; saveDB's rules are in its own comment. Both methods close the
 * connection in finally.
 */
package com.brinorix.metricscompiler;

import com.brinorix.connection.CastDriverManager;
import com.brinorix.metricscompiler.configdata.LegacyConfigStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBStorage {

    private DBStorage() {
    }

    static String getQuery() {
        return "select SITE_TYPE from SYS_SITE where SITE_NAME = ?";
    }

    /** Escapes single quotes so the value can be embedded in a SQL string literal. */
    private static String quoteLiteral(String value) {
        if (value == null)
            return null;
        // Doubling each quote keeps the schema name inside the quoted search_path literal, so o'x
        // is written as 'o''x'.
        return value.replace("'", "''");
    }

    static int getSiteType(Connection conn, String schema) throws Exception {
        PreparedStatement ps = conn.prepareStatement(getQuery());
        try {
            ps.setString(1, schema);
            ResultSet rs = ps.executeQuery();
            // A schema with no SYS_SITE row yields -1, which loadDB treats as an ordinary type and
            // saveDB skips.
            if (!rs.next())
                return -1;
            return rs.getInt(1);
        } catch (SQLException e) {
            // The message includes the statement's string form, to show the failing query.
            throw new Exception("SQL Query error:\n" + ps, e);
        } finally {
            ps.close();
        }
    }

    public static void loadDB(Properties jdbcParams, String schema, Metrics metrics) throws Exception {
        Connection connection = null;
        Statement stmt = null;
        try {
        connection = CastDriverManager.getConnection((String) jdbcParams.get("url"), jdbcParams);
        stmt = connection.createStatement();
        // Must run before getSiteType, because the unqualified SYS_SITE query resolves through
        // this search path.
        stmt.execute("set search_path to '" + quoteLiteral(schema) + "'");
        int siteType = getSiteType(connection, schema);
        switch (siteType) {
        case 3:
            throw new Exception("CASTMS storage is not supported");
        default:
            LegacyConfigStorage.loadDB(connection, metrics);
            break;
        }
        } finally {
            if (connection != null) connection.close();
        }
    }

    /**
     * Auto-commit is off, so only site type 1 commits its writes; any other type except 3 writes
     * nothing and returns without error. The connection is always closed, which drops writes left
     * uncommitted by a failure.
     */
    public static void saveDB(Metrics metrics, Properties jdbcParams, String schema) throws Exception {
        Connection connection = null;
        Statement stmt = null;
        try {
        connection = CastDriverManager.getConnection((String) jdbcParams.get("url"), jdbcParams);
        connection.setAutoCommit(false);
        stmt = connection.createStatement();
        stmt.execute("set search_path to '" + quoteLiteral(schema) + "'");
        int siteType = getSiteType(connection, schema);
        switch (siteType) {
        case 1:
            LegacyConfigStorage.saveDB(metrics, connection);
            connection.commit();
            break;
        case 3:
            throw new Exception("CASTMS storage is not supported");
        default:
            break;
        }
        } finally {
            if (connection != null) connection.close();
        }
    }
}
