/*
 * Static entry points that move the metric configuration held in a Metrics object between a
 * database schema and XML files, with one DAO per DSS_METRIC_* table. The overloads that take
 * connection properties open a connection, point search_path at the schema and hand the connection
 * to the overloads that take a Connection, which call each DAO in a fixed table order. The XML
 * methods open an XMLStreamWriter on a path, write a root element carrying the scope, let a chosen
 * set of DAOs write their tables in sequence, then close the root and the writer.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.connection.CastDriverManager;
import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.Metrics;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

public class LegacyConfigStorage {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private LegacyConfigStorage() {}
	
	/**
	 * Opens its own connection, points search_path at the given schema, then loads; the connection
	 * is always closed, even on failure.
	 */
	public static void loadDB(Properties jdbcParams, String schema, Metrics metrics) throws Exception {
		Connection connection = null;
		Statement statement = null;
		try {
		// The JDBC URL is read from the "url" key of the same properties passed to the driver
		// manager, so it must be stored there as a String; any other value type fails the cast.
		connection = CastDriverManager.getConnection((String)jdbcParams.get("url"), jdbcParams);
		statement = connection.createStatement();
		// quotes in the schema name are doubled so it stays a single literal
		statement.execute("set search_path to '" + String.valueOf(schema).replace("'", "''") +"'");
		loadDB(connection, metrics);
		} finally {
			if (connection != null) connection.close();
		}
	}
	
	/**
	 * Reads the seven tables through the given connection in this order; the caller keeps the
	 * connection, which is neither committed nor closed here.
	 */
	public static void loadDB(Connection connection, Metrics metrics) throws Exception {
		Logger logger = metrics.getLogger();
		
		logger.info("Load table DSS_METRIC_TYPES");
		DssMetricTypesDao.loadDB(connection, metrics);
		
		logger.info("Load table DSS_METRIC_TYPE_TREES");
		DssMetricTypeTreesDao.loadDB(connection, metrics);

		logger.info("Load table DSS_METRIC_PARAM_TYPES");
		DssMetricParamTypesDao.loadDB(connection, metrics);

		logger.info("Load table DSS_METRIC_PARAM_VALUES");
		DssMetricParamValuesDao.loadDB(connection, metrics);

		logger.info("Load table DSS_METRIC_STATUS_THRESHOLDS");
		DssMetricStatusThresholdsDao.loadDB(connection, metrics);

		logger.info("Load table DSS_METRIC_VALUE_TYPES");
		DssMetricValueTypesDao.loadDB(connection, metrics);

		logger.info("Load table DSS_METRIC_DESCRIPTIONS");
		DssMetricDescriptionsDao.loadDB(connection, metrics);
		}

		/**
		 * Auto-commit is switched off and the writes are committed together once all tables are
		 * saved; the connection is always closed, even on failure.
		 */
		public static void saveDB(Metrics metrics, Properties jdbcParams, String schema) throws Exception {
			Connection connection = null;
			Statement statement = null;
			try {
				connection = CastDriverManager.getConnection((String)jdbcParams.get("url"), jdbcParams);
				connection.setAutoCommit(false);
				statement = connection.createStatement();
				// quotes in the schema name are doubled so it stays a single literal
				statement.execute("set search_path to '" + String.valueOf(schema).replace("'", "''") +"'");
				// Runs inside the transaction opened above; commit is reached only when every
				// table saved without throwing, so on failure the writes are left uncommitted when
				// the connection is closed.
				saveDB(metrics, connection); 
				connection.commit();
			}finally{
				if (connection != null) connection.close();
			}
		}
	
		/**
		 * Writes the seven tables in the same order as the load and leaves auto-commit and the
		 * transaction to the caller, so through the Properties overload all seven saves are
		 * committed together.
		 */
		public static void saveDB(Metrics metrics, Connection connection) throws Exception {
		
			Logger logger = metrics.getLogger();
			
			logger.info("Save table DSS_METRIC_TYPES");
			DssMetricTypesDao.saveDB(connection, metrics);
			
			logger.info("Save table DSS_METRIC_TYPE_TREES");
			DssMetricTypeTreesDao.saveDB(connection, metrics);

			logger.info("Save table DSS_METRIC_PARAM_TYPES");
			DssMetricParamTypesDao.saveDB(connection, metrics);

			logger.info("Save table DSS_METRIC_PARAM_VALUES");
			DssMetricParamValuesDao.saveDB(connection, metrics);

			logger.info("Save table DSS_METRIC_STATUS_THREHSOLDS");
			DssMetricStatusThresholdsDao.saveDB(connection, metrics);

			logger.info("Save table DSS_METRIC_VALUE_TYPES");
			DssMetricValueTypesDao.saveDB(connection, metrics);

			logger.info("Save table DSS_METRIC_DESCRIPTIONS");
			DssMetricDescriptionsDao.saveDB(connection, metrics);

		}
	
		/**
		 * Writes all seven tables into one file, in an order unlike the database one: value types
		 * come right after type trees and descriptions come last.
		 */
		public static void saveXML(Metrics metrics, String filePath, String scope) throws Exception {
			Logger logger = metrics.getLogger();
			// The canonical path is resolved only for the log and can throw IOException before the
			// writer is created.
			logger.info("Dump " + new File(filePath).getCanonicalPath());
			XMLStreamWriter xmlsw = new XMLStreamWriter(filePath);
			try {
				// All three XML writers pass this same first argument together with the caller's
				// scope.
				xmlsw.writeStartConfigDataRootElement("1.0.0.20", scope);
				DssMetricTypesDao.saveXML(metrics, xmlsw);
				DssMetricTypeTreesDao.saveXML(metrics, xmlsw);
				DssMetricValueTypesDao.saveXML(metrics, xmlsw);
				DssMetricParamTypesDao.saveXML(metrics, xmlsw);
				DssMetricParamValuesDao.saveXML(metrics, xmlsw);
				DssMetricStatusThresholdsDao.saveXML(metrics, xmlsw);
				DssMetricDescriptionsDao.saveXML(metrics, xmlsw);
				xmlsw.writeEndConfigDataRootElement();
			}
			finally {
				// Closed in finally so the file is released even when a DAO throws; in that case
				// the root end element is never written.
				xmlsw.close();
			}
		}
	
	
		/**
		 * Writes every table except descriptions, which saveXMLConfigDesc puts in a file of its
		 * own.
		 */
		public static void saveXMLConfigData(Metrics metrics, String filePath, String scope) throws Exception {
			Logger logger = metrics.getLogger();
			logger.info("Dump " + new File(filePath).getCanonicalPath());
			XMLStreamWriter xmlsw = new XMLStreamWriter(filePath);
			try {
				xmlsw.writeStartConfigDataRootElement("1.0.0.20", scope);
				// Only the exact scope "EFPMetrics" takes this branch, which also leaves out
				// status thresholds; any other scope, null included, takes the else branch, where
				// parameter types and values are written first.
				if ("EFPMetrics".equals(scope)) {
						DssMetricTypesDao.saveXML(metrics, xmlsw);
						DssMetricTypeTreesDao.saveXML(metrics, xmlsw);
						DssMetricValueTypesDao.saveXML(metrics, xmlsw);
						DssMetricParamTypesDao.saveXML(metrics, xmlsw);
						DssMetricParamValuesDao.saveXML(metrics, xmlsw);
				}
				else {
					DssMetricParamTypesDao.saveXML(metrics, xmlsw);
					DssMetricParamValuesDao.saveXML(metrics, xmlsw);
					DssMetricTypesDao.saveXML(metrics, xmlsw);
					DssMetricTypeTreesDao.saveXML(metrics, xmlsw);
					DssMetricValueTypesDao.saveXML(metrics, xmlsw);
					DssMetricStatusThresholdsDao.saveXML(metrics, xmlsw);
				}
				xmlsw.writeEndConfigDataRootElement();
			}
			finally {
				xmlsw.close();
			}
		}
	
		/**
		 * Writes only the description table, so together with saveXMLConfigData the tables are
		 * split across two files that share the same root element and scope.
		 */
		public static void saveXMLConfigDesc(Metrics metrics, String filePath, String scope) throws Exception {
			Logger logger = metrics.getLogger();
			logger.info("Dump " + new File(filePath).getCanonicalPath());
			XMLStreamWriter xmlsw = new XMLStreamWriter(filePath);
			try {
				xmlsw.writeStartConfigDataRootElement("1.0.0.20", scope);
				DssMetricDescriptionsDao.saveXML(metrics, xmlsw);
				xmlsw.writeEndConfigDataRootElement();
			}
			finally {
				xmlsw.close();
			}
		}
	
}
