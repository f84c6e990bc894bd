/*
 * Checks the program against a live database schema. Each test splits the datasource at its commas
 * into URL, user, password and schema, then either runs the command line in a child JVM or calls
 * the storage classes directly, and checks the outcome with plain JDBC counts. The @Before step
 * skips every test when no datasource is given, except under CI, where it fails instead so that
 * the tests are never skipped there unnoticed.
 */
package com.brinorix.metricscompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.brinorix.metricscompiler.configdata.LegacyConfigStorage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the schema named by the system property metrics.datasource
 * (jdbc:postgresql://SERVER:PORT/DATABASE,USER,PASSWORD,SCHEMA), made with metrics-schema.sql.
 */
public class DatabaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Null when the property is unset. The tests use fields 0 to 3 of its comma split, so no field
	 * may itself hold a comma.
	 */
	String datasource = System.getProperty("metrics.datasource");

	@Before
	public void needsADatasource() {
		// assertNull fails only when the CI variable is set; otherwise assumeTrue below marks the
		// test as skipped rather than failed.
		if (datasource == null) assertNull("CI must hand the tests a datasource", System.getenv("CI"));
		assumeTrue(datasource != null);
	}

	/**
	 * Opens its own connection for each query and closes it through try-with-resources, so
	 * counting leaves no open connection behind. It reads the first column of the first row only,
	 * so the query must return at least one row.
	 */
	int count(String query) throws Exception {
		String[] params = datasource.split(",");
		try (Connection connection = DriverManager.getConnection(params[0], params[1], params[2])) {
			connection.setSchema(params[3]);
			ResultSet results = connection.createStatement().executeQuery(query);
			results.next();
			return results.getInt(1);
		}
	}

	int countMetricTypes() throws Exception {
		return count("select count(*) from DSS_METRIC_TYPES");
	}

	int countConnections() throws Exception {
		// Counts the sessions of the datasource user, including the one count opens for itself;
		// that session is there both before and after, so the comparison still holds.
		return count("select count(*) from pg_stat_activity where usename = current_user");
	}

	@Test
	public void encodeThenDecodeThroughTheTables() throws Exception {
		File master = Cli.copy("master", tmp.getRoot());
		Cli.replace(new File(master, "SPECThresholds.xml"), "thresholdToGet4=\"95.0\"", "thresholdToGet4=\"N/A\"");
		// Encoding the same folder twice and finding the same row count shows that a second encode
		// does not add duplicate rows.
		Cli cli = Cli.run("-encode", "-inputdir", master.getPath(), "-outputsite", datasource);
		assertEquals(cli.stderr, 0, cli.exitCode);
		int rows = countMetricTypes();
		assertTrue(rows > 0);
		cli = Cli.run("-encode", "-inputdir", master.getPath(), "-outputsite", datasource);
		assertEquals(cli.stderr, 0, cli.exitCode);
		assertEquals(rows, countMetricTypes());

		File decoded = new File(tmp.getRoot(), "decoded");
		cli = Cli.run("-decode", "-inputsite", datasource, "-outputdir", decoded.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		// Both sides go through -sort, so the comparison does not depend on the order in which the
		// decode writes elements.
		Cli.assertSameMasterFiles(Cli.sortedAsDecoded(tmp.getRoot(), master), Cli.sort(tmp.getRoot(), decoded));
	}

	@Test
	public void loadAndSaveCloseTheirConnections() throws Exception {
		String[] params = datasource.split(",");
		Properties jdbcParams = new Properties();
		jdbcParams.setProperty("url", params[0]);
		jdbcParams.setProperty("user", params[1]);
		jdbcParams.setProperty("password", params[2]);
		// Taken before any load, so that connections left open by the loads would show up as a
		// rise.
		int before = countConnections();
		Metrics metrics = new Metrics(ModelType.FULL, ParserSeverity.LAX, new NullLogger());
		// Not wrapped in try, so this load must succeed against the schema.
		LegacyConfigStorage.loadDB(jdbcParams, params[3], metrics);
		// The schema has no SYS_SITE table, so these fail after opening their connection.
		try {
			DBStorage.loadDB(jdbcParams, params[3], metrics);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SQL Query error"));
		}
		try {
			DBStorage.saveDB(metrics, jdbcParams, params[3]);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SQL Query error"));
		}
		// A closed connection leaves the server's list a moment later.
		for (int i = 0; i < 5 && countConnections() > before; i++) Thread.sleep(20);
		// Compared with <= rather than ==, because other sessions of the same user may close in
		// the meantime; the loop above waits at most 5 × 20 ms.
		int after = countConnections();
		assertTrue(before + " connections before, " + after + " after", after <= before);
	}

	@Test
	public void unknownSchemaOrServerEndsInError() throws Exception {
		// Keeps everything up to the last comma and swaps only the schema: "url,u,p,metrics"
		// becomes "url,u,p,no_such_schema".
		String unknownSchema = datasource.substring(0, datasource.lastIndexOf(',')) + ",no_such_schema";
		Cli cli = Cli.run("-decode", "-inputsite", unknownSchema, "-outputdir", tmp.newFolder().getPath());
		assertTrue(cli.stderr, cli.stderr.contains("Unexpected Internal Error"));
		assertTrue(cli.stderr, cli.stderr.contains("SQL Query error"));
		String unreachable = datasource.replaceFirst("//[^/]*/", "//127.0.0.1:1/");
		cli = Cli.run("-encode", "-inputdir", Cli.copy("master", tmp.getRoot()).getPath(), "-outputsite", unreachable);
		assertTrue(cli.stderr, cli.stderr.contains("Unexpected Internal Error"));
		assertTrue(cli.stderr, cli.stderr.contains("Connection to 127.0.0.1:1 refused"));
	}
}
