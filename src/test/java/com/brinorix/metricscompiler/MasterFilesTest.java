/*
 * Runs the master file commands end to end in child JVMs: sort, check, encode to configuration
 * data files, decode back, and the fragment variants driven by package.properties or -pck. Each
 * test copies resource folders into a fresh temporary folder and uses Cli.replace to build its
 * case. It then runs a command and checks the exit code, lines on stderr, or substrings of the
 * written files. Round trips compare a sorted copy of the input with a sorted copy of the decode,
 * ignoring labels and uuids.
 */
package com.brinorix.metricscompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MasterFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the output beside its input under the temporary root. Sorting "master" writes
	 * "master-sorted", and sorting that again writes "master-sorted-sorted", so the second sort
	 * never overwrites the first.
	 */
	File sort(File input, String... more) throws Exception {
		return Cli.sort(tmp.getRoot(), input, more);
	}

	@Test
	public void sortGivesTheSameFilesWhenSortedAgain() throws Exception {
		// The list check shows what the first sort writes. The second comparison then shows that
		// sorting an already sorted folder changes nothing.
		File sorted = sort(Cli.copy("master", tmp.getRoot()));
		assertTrue(Cli.read(new File(sorted, "IMPLParameters.xml")).contains("<defaultValuesList>0.5 1.5 2.25</defaultValuesList>"));
		Cli.assertSameMasterFiles(sorted, sort(sorted));
		// The fragment folder needs -fragment yes on both of its sorts.
		File fragment = sort(Cli.copy("master_fragment", tmp.getRoot()), "-fragment", "yes");
		assertTrue(Cli.read(new File(fragment, "MetricsDirectory.xml")).contains("id=\"1020000\""));
		Cli.assertSameMasterFiles(fragment, sort(fragment, "-fragment", "yes"));
	}

	@Test
	public void checkWarnsAboutInconsistencies() throws Exception {
		File master = Cli.copy("master", tmp.getRoot());
		Cli cli = Cli.run("-check", "-inputdir", master.getPath());
		// The untouched sample must pass check with no warning at all, so the warnings asserted
		// below come from the two edits only.
		assertEquals(0, cli.exitCode);
		assertFalse(cli.stderr, cli.stderr.contains("WARNING"));
		// Two rules on one scope with different total descriptions, and a rule run on the central
		// site only whose operations are local.
		Cli.replace(new File(master, "IMPLQualityRules.xml"), "scopeID=\"0\"", "scopeID=\"1101000\"");
		// Matches the scopeID="1101000" written by the replace before it, so these two edits must
		// stay in this order. Cli.replace throws if its text is not found, so a changed sample
		// fails here rather than in the assertions.
		Cli.replace(new File(master, "IMPLQualityRules.xml"), "executionLocation=\"local-central\" executionPrecedenceConstraint=\"N/A\" scopeID=\"1101000\" scopeLabel=\"Methods", "executionLocation=\"central\" executionPrecedenceConstraint=\"N/A\" scopeID=\"1101000\" scopeLabel=\"Methods");
		cli = Cli.run("-check", "-inputdir", master.getPath());
		// Warnings alone do not change the exit code: check still exits with 0.
		assertEquals(0, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("WARNING: Metric 7002, total description 'Number of methods' does not match total description of metric 7000: 'Number of artifacts'"));
		assertTrue(cli.stderr, cli.stderr.contains("WARNING: Metric quality-rule 7002: executionLocation is 'central' whereas some SQL Operations are defined on 'local' site"));
	}

	@Test
	public void encodeThenDecodeGivesTheMasterFilesBack() throws Exception {
		File master = Cli.copy("master", tmp.getRoot());
		// Sets one threshold to N/A before encoding, so the round trip also carries that value.
		Cli.replace(new File(master, "SPECThresholds.xml"), "thresholdToGet4=\"95.0\"", "thresholdToGet4=\"N/A\"");
		File target = tmp.newFolder("target");
		Cli cli = Cli.run("-encode", "-inputdir", master.getPath(), "-outputdir", target.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		// The encode writes ConfigData and ConfigDesc files per prefix. The test samples the DATA
		// root with its version and scope attributes, a parameter value, a description and a
		// metric ID.
		String adg = Cli.read(new File(target, "ADG_ConfigData.xml"));
		assertTrue(adg.contains("<DATA model=\"Central Model\" version=\"1.0.0.20\" scope=\"BusinessCriteria\">"));
		assertTrue(adg.contains("<PARAM_NUM_VALUE>2.25</PARAM_NUM_VALUE>"));
		assertTrue(Cli.read(new File(target, "ADG_ConfigDesc.xml")).contains("<METRIC_DESCRIPTION>Number of methods</METRIC_DESCRIPTION>"));
		assertTrue(Cli.read(new File(target, "EFP_ConfigData.xml")).contains("<METRIC_ID>10202</METRIC_ID>"));
		assertTrue(Cli.read(new File(target, "EFP_ConfigDesc.xml")).contains("Number of Code Lines"));

		File decoded = new File(tmp.getRoot(), "decoded");
		// Decodes from the folder just written rather than from a database.
		cli = Cli.run("-decode", "-inputdir", target.getPath(), "-outputdir", decoded.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		Cli.assertSameMasterFiles(Cli.sortedAsDecoded(tmp.getRoot(), master), sort(decoded));
	}

	@Test
	public void decodeTakesRowsWithoutTextOrName() throws Exception {
		File target = tmp.newFolder("target");
		// Encodes the unedited master, so the only changes are the two removals below.
		Cli cli = Cli.run("-encode", "-inputdir", Cli.copy("master", tmp.getRoot()).getPath(), "-outputdir", target.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		// Rule 7002 loses its name: the name row keeps no text and the metric rows no name.
		Cli.replace(new File(target, "ADG_ConfigDesc.xml"), "<METRIC_DESCRIPTION>Avoid magic numbers</METRIC_DESCRIPTION>", "");
		// replace removes every occurrence, so every METRIC_NAME element with that text goes, not
		// just the first.
		Cli.replace(new File(target, "ADG_ConfigData.xml"), "<METRIC_NAME>Avoid magic numbers</METRIC_NAME>", "");
		File decoded = new File(tmp.getRoot(), "decoded");
		cli = Cli.run("-decode", "-inputdir", target.getPath(), "-outputdir", decoded.getPath());
		// The exit code is not checked here; the decode must only print no exception, and the rule
		// comes back with an empty originalName.
		assertFalse(cli.stderr, cli.stderr.contains("Exception"));
		assertTrue(Cli.read(new File(decoded, "IMPLParameters.xml")).contains("<metric id=\"7002\" type=\"quality-rule\" originalName=\"\" parameterName=\"Ratio\""));
		assertTrue(Cli.read(new File(decoded, "SPECDocumentation.xml")).contains("<metric id=\"7002\" type=\"quality-rule\" originalName=\"\" section=\"remediation\">"));
	}

	@Test
	public void encodeFragmentWritesTheInstallFilesOfPackageProperties() throws Exception {
		File fragment = Cli.copy("master_fragment", tmp.getRoot());
		File out = tmp.newFolder("out");
		// With package.properties present, -encodeUA writes an install tree with an ADG folder
		// (pck, data model, data) and a COST folder.
		Cli cli = Cli.run("-encodeUA", "-inputdir", fragment.getPath(), "-outputdir", out.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		File adg = new File(out, "InstallScripts/Common/ADG");
		assertTrue(Cli.read(new File(adg, "ADG_MetricTree.pck")).contains("PackName=\"com.example.mylang.CENTRAL\""));
		// The ID range from package.properties appears as a BETWEEN clause in the data model.
		assertTrue(Cli.read(new File(adg, "ADG_ConfigDataModel.xml")).contains("BETWEEN 1020000 AND 1020999"));
		assertTrue(Cli.read(new File(adg, "ADG_ConfigData.xml")).contains("<METRIC_ID>1020000</METRIC_ID>"));
		File cost = new File(out, "InstallScripts/Common/COST");
		assertTrue(Cli.read(new File(cost, "COST.pck")).contains("PackName=\"com.example.mylang.COST\""));
		assertTrue(Cli.read(new File(cost, "CostModel.xml")).length() > 0);
		assertTrue(Cli.read(new File(cost, "COST_ConfigData.xml")).contains("1020000"));

		// Without package.properties, -encode -fragment yes with -filename writes exactly one
		// file, under that name.
		new File(fragment, "package.properties").delete();
		File single = tmp.newFolder("single");
		cli = Cli.run("-encode", "-fragment", "yes", "-inputdir", fragment.getPath(), "-outputdir", single.getPath(), "-filename", "MyLang_ConfigData.xml");
		assertEquals(cli.stderr, 0, cli.exitCode);
		assertEquals(1, single.list().length);
		assertTrue(Cli.read(new File(single, "MyLang_ConfigData.xml")).contains("<METRIC_ID>1020002</METRIC_ID>"));

		File pck = tmp.newFolder("pck");
		// Without package.properties, -pck supplies the pack name, and no COST folder is written.
		cli = Cli.run("-encodeUA", "-inputdir", fragment.getPath(), "-outputdir", pck.getPath(), "-pck", "my.lang.CENTRAL");
		assertEquals(cli.stderr, 0, cli.exitCode);
		assertTrue(Cli.read(new File(pck, "InstallScripts/Common/ADG/ADG_MetricTree.pck")).contains("PackName=\"my.lang.CENTRAL\""));
		assertTrue(Cli.read(new File(pck, "InstallScripts/Common/ADG/ADG_ConfigData.xml")).contains("<METRIC_ID>1020000</METRIC_ID>"));
		assertFalse(new File(pck, "InstallScripts/Common/COST").exists());
	}

	/**
	 * Builds "-encodeUA -inputdir <fragment> -outputdir" and appends more, so the first element of
	 * more must be the output folder. It expects exit code 1 and the message after the "ERROR: "
	 * prefix that ConsoleLogger.error adds.
	 */
	void assertRefused(String message, File fragment, String... more) throws Exception {
		String[] args = new String[4 + more.length];
		System.arraycopy(new String[] { "-encodeUA", "-inputdir", fragment.getPath(), "-outputdir" }, 0, args, 0, 4);
		System.arraycopy(more, 0, args, 4, more.length);
		Cli cli = Cli.run(args);
		assertEquals(cli.stderr, 1, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("ERROR: " + message));
	}

	@Test
	public void encodeFragmentRefusals() throws Exception {
		File fragment = Cli.copy("master_fragment", tmp.getRoot());
		String out = tmp.newFolder("out").getPath();
		// -pck on a plain master encode is refused; only the message is checked, not the exit
		// code.
		Cli cli = Cli.run("-encode", "-inputdir", Cli.copy("master", tmp.getRoot()).getPath(), "-outputdir", out, "-pck", "p");
		assertTrue(cli.stderr, cli.stderr.contains("ERROR: Option -pck is valid for a plugin/UA/fragment only"));
		// The fragment still has its package.properties, so -pck is refused there.
		assertRefused("Option -pck cannot be used with package.properties file", fragment, out, "-pck", "p");
		File properties = new File(fragment, "package.properties");
		// The range separator must be a comma; with a semicolon, the message quotes the whole
		// value.
		Cli.replace(properties, "1020000,1020999", "1020000;1020999");
		assertRefused("Invalid range: 1020000;1020999", fragment, out);
		// Restores the range and adds a line with an unknown key, so this refusal comes from the
		// key and not from the range.
		Cli.replace(properties, "1020000;1020999", "1020000,1020999\nadg.name=x");
		assertRefused("Invalid property: adg.name", fragment, out);
	}

	@Test
	public void decodeFragmentAgainstTheBaseModel() throws Exception {
		File fragment = Cli.copy("master_fragment", tmp.getRoot());
		// Deleted so that -encodeUA writes a single data file named by -filename.
		new File(fragment, "package.properties").delete();
		File base = tmp.newFolder("base");
		Cli cli = Cli.run("-encodeUA", "-inputdir", fragment.getPath(), "-outputdir", base.getPath(), "-filename", "MyLang_ConfigData.xml");
		assertEquals(cli.stderr, 0, cli.exitCode);
		// Puts the full master's MetricsDirectory.xml beside the fragment's data as the base model
		// that the -decodeUA run reads.
		java.nio.file.Files.copy(new File(Cli.copy("master", tmp.getRoot()), "MetricsDirectory.xml").toPath(), new File(base, "MetricsDirectory.xml").toPath());
		File decoded = new File(tmp.getRoot(), "decoded");
		cli = Cli.run("-decodeUA", "-inputdir", base.getPath(), "-filename", "MyLang_ConfigData.xml", "-outputdir", decoded.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		File expected = sort(fragment, "-fragment", "yes");
		// The base criterion that the fragment only names, with no contribution, is not in the
		// fragment's configuration data.
		Cli.replace(new File(expected, "MetricsDirectory.xml"), "  <metric id=\"60017\" type=\"business-criterion\" originalName=\"Total Quality Index\" active=\"N/A\" detached=\"N/A\" ignored=\"false\" />\r\n", "");
		Cli.assertSameMasterFiles(expected, sort(decoded, "-fragment", "yes"));
	}
}
