/*
 * Calls the library directly, without the command line. It parses the sample master folder into
 * Metrics objects, edits their maps, and checks the CSV rows of MetricsComparator, the contributor
 * update made by setContributor, and MetricsUpgrader.merge under each upgrade mode. parseSample
 * builds a new Metrics on every call, so edits to one side never reach the other. CSV rows read:
 * id; type; name; topic; left value; change; right value.
 */
package com.brinorix.metricscompiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorix.metricscompiler.diff.CSVWriter;
import com.brinorix.metricscompiler.masterfiles.MasterModelsParser;
import com.brinorix.metricscompiler.pivot.Contributor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.TreeMap;

import org.junit.Test;

public class PublicCallsTest {

	static Metrics parseSample() throws Exception {
		// LAX severity and a NullLogger, so parsing the sample prints nothing.
		Metrics metrics = new Metrics(ModelType.FULL, ParserSeverity.LAX, new NullLogger());
		MasterModelsParser.parse(Paths.get(PublicCallsTest.class.getResource("/master").toURI()).toString(), metrics);
		return metrics;
	}

	@Test
	public void compareWritesOneRowADifference() throws Exception {
		Metrics left = parseSample();
		Metrics right = parseSample();
		// A metric missing on the left shows as Missing/Added; one missing on the right (7000
		// below) shows as its settings/Removed/Missing.
		left.getMap().remove(7002);
		left.getMap().remove(66300);
		right.getMap().remove(7000);
		right.getMap().get(67210).setThresholds(new Double[] { 25.0, 10.0, 5.0, 1.0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MetricsComparator.compare(left, right, new PrintStream(out, true, "UTF-8"), new TreeMap<Integer, String>());
		String csv = out.toString("UTF-8");
		assertTrue(csv, csv.contains("7002;quality-rule;Avoid magic numbers;Definition;Missing;Added;active = true, detached = false\n"));
		assertTrue(csv, csv.contains("66300;background-fact;Number of Users;Definition;Missing;Added;active = false, detached = N/A\n"));
		assertTrue(csv, csv.contains("7000;quality-rule;Avoid deep nesting;Definition;active = true, detached = false;Removed;Missing\n"));
		assertTrue(csv, csv.contains("67210;quality-measure;Cost of duplicated code;Thresholds;[20.0, 10.0, 5.0, 1.0];Updated;[25.0, 10.0, 5.0, 1.0]\n"));
		// The line count includes rows that are not spelled out above, so any extra difference
		// fails the test.
		assertEquals(csv, 6, csv.split("\n").length);
	}

	@Test
	public void compareQuotesTheTopicAndPrintsRemovedSettings() throws Exception {
		Metrics left = parseSample();
		Metrics right = parseSample();
		right.getMap().get(61001).getEnglishDocumentation().put("name", "Nesting; depth");
		right.getMap().get(61001).getContributorByMetricId(7000).setWeight(8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MetricsComparator.compare(left, right, new PrintStream(out, true, "UTF-8"), new TreeMap<Integer, String>());
		String csv = out.toString("UTF-8");
		// The topic holds a ';', so it is wrapped in double quotes to keep the columns intact. The
		// weight goes from 9 to 8.
		assertTrue(csv, csv.contains("7000;quality-rule;Avoid deep nesting;\"Quality Contribution to 'Nesting; depth' (61001)\";critical = true, weight = 9;Updated;weight = 8\n"));

		out.reset();
		// With scopeID going from 1101000 to null and propertyID staying at 138888, the left
		// column lists both, while the right lists only the changed "scopeID = null".
		new CSVWriter(new PrintStream(out, true, "UTF-8"), null, null).changeDiagnosisSettings(left.getMap().get(7002), 1101000, 138888, null, 138888);
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("7002;quality-rule;Avoid magic numbers;Diagnosis;scopeID = 1101000, propertyID = 138888;Updated;scopeID = null\n"));
	}

	@Test
	public void setContributorUpdatesTheContributorOfTheParent() throws Exception {
		Metrics metrics = parseSample();
		metrics.findMetric("61001", null);
		int index = metrics.getMap().get(61001).getContributorByMetricId(7002).getIndex();
		// Weight "4" and critical "true" are passed as text. The contributor keeps its place in
		// the parent's list, as the index check shows.
		metrics.setContributor("7002", null, "4", "true", "N/A");
		Contributor contributor = metrics.getMap().get(61001).getContributorByMetricId(7002);
		assertEquals(index, contributor.getIndex());
		assertEquals(4, contributor.getWeight());
		assertTrue(contributor.getCritical());
	}

	/** The customer has its own thresholds on rule 7000 and lacks the factory's rule 7002. */
	static Metrics merge(UpgradeMode mode) throws Exception {
		Metrics customer = parseSample();
		customer.getMap().remove(7002);
		customer.getMap().get(61001).removeContributorByMetricId(7002);
		customer.getMap().get(7000).setThresholds(new Double[] { 1.0, 2.0, 3.0, 4.0 });
		// Merges the freshly parsed factory sample into customer in place; the caller reads the
		// result from customer.
		MetricsUpgrader.merge(customer, parseSample(), mode);
		return customer;
	}

	@Test
	public void mergeFollowsTheUpgradeMode() throws Exception {
		Metrics customer = merge(UpgradeMode.CONSERVATIVE);
		// CONSERVATIVE keeps the customer's thresholds and adds 7002 as inactive, without a link
		// from 61001. PROGRESSIVE takes the factory thresholds, activates 7002 and links it.
		assertArrayEquals(new Double[] { 1.0, 2.0, 3.0, 4.0 }, customer.getMap().get(7000).getThresholds());
		assertFalse(customer.getMap().get(7002).isActive());
		assertNull(customer.getMap().get(61001).getContributorByMetricId(7002));

		customer = merge(UpgradeMode.PROGRESSIVE);
		assertArrayEquals(new Double[] { 10.0, 70.0, 90.0, 99.0 }, customer.getMap().get(7000).getThresholds());
		assertTrue(customer.getMap().get(7002).isActive());
		assertNotNull(customer.getMap().get(61001).getContributorByMetricId(7002));

		// A metric whose type changed is copied again from the factory, but it is not new: the
		// links to it keep their weight.
		customer = parseSample();
		customer.getMap().get(7000).setType("quality-measure");
		MetricsUpgrader.merge(customer, parseSample(), UpgradeMode.NO_IMPACT_PRESERVE);
		// Weight 9 is the sample's weight for 7000 under 61001, as the compare test shows.
		assertEquals(9, customer.getMap().get(61001).getContributorByMetricId(7000).getWeight());
	}
}
