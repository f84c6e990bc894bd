/*
 * Runs -plugin on a copy of the sample plug-in folder. It checks the warnings about unknown set
 * and property IDs, the ADG install files written, the pack name kept from an existing pck, and
 * the refusals of a bad nuspec or missing folders.
 */
package com.brinorix.metricscompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pluginWritesTheAdgInstallFiles() throws Exception {
		File plugin = Cli.copy("plugin", tmp.getRoot());
		// The set_data.xml fallback folder is the one read.
		File setData = new File(plugin, "InstallScripts/Common/set_data.xml");
		// After the move, DIAG no longer holds set_data.xml. The warning names the moved file by
		// its canonical path, so the test compares with getCanonicalPath rather than the raw
		// temporary path.
		Files.move(new File(plugin, "InstallScripts/Common/DIAG/set_data.xml").toPath(), setData.toPath());
		Cli cli = Cli.run("-plugin", plugin.getPath());
		assertEquals(cli.stderr, 0, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("WARNING: Metric 1000102 quality-rule, 'scopeID' 1000600 is not defined as a 'setId' in " + setData.getCanonicalPath()));
		assertTrue(cli.stderr, cli.stderr.contains("WARNING: Metric 1000102 quality-rule, 'propertyID' 1009999 is not defined as a 'property' in Metamodel files"));
		// Rule 1000100 must get no scopeID warning, so the warning is limited to IDs missing from
		// the set file.
		assertTrue(cli.stderr, !cli.stderr.contains("1000100 quality-rule, 'scopeID'"));
		File adg = new File(plugin, "InstallScripts/Common/ADG");
		assertTrue(Cli.read(new File(adg, "ADG_MetricTree.pck")).contains("PackName=\"com.example.myext.CENTRAL\""));
		assertTrue(Cli.read(new File(adg, "ADG_ConfigDataModel.xml")).contains("</config>"));
		String configData = Cli.read(new File(adg, "ADG_ConfigData.xml"));
		assertTrue(configData.contains("<METRIC_ID>1000102</METRIC_ID>"));
		// A rule of the MasterFiles subfolder.
		assertTrue(configData.contains("<METRIC_ID>1000104</METRIC_ID>"));
	}

	@Test
	public void pluginKeepsThePackNameOfAnExistingPck() throws Exception {
		File plugin = Cli.copy("plugin", tmp.getRoot());
		File pck = new File(plugin, "InstallScripts/Common/ADG/ADG_MetricTree.pck");
		// The first run writes the pck. The pack name in it is then edited and the nuspec id
		// renamed, to see which of the two the second run follows.
		assertEquals(0, Cli.run("-plugin", plugin.getPath()).exitCode);
		Cli.replace(pck, "PackName=\"com.example.myext.CENTRAL\"", "PackName=\"kept.CENTRAL\"");
		Cli.replace(new File(plugin, "plugin.nuspec"), "com.example.myext", "renamed.ext");
		// Run from a folder below the plug-in, with no folder argument.
		Cli cli = Cli.run(new File(plugin, "MasterFiles"), "-plugin");
		assertEquals(cli.stderr, 0, cli.exitCode);
		assertTrue(Cli.read(pck).contains("PackName=\"kept.CENTRAL\""));
	}

	void assertRefused(File plugin, String message) throws Exception {
		Cli cli = Cli.run("-plugin", plugin.getPath());
		// Refusals exit with code 1.
		assertEquals(cli.stderr, 1, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("ERROR: " + message));
	}

	@Test
	public void pluginRefusals() throws Exception {
		File plugin = Cli.copy("plugin", tmp.getRoot());
		File nuspec = new File(plugin, "plugin.nuspec");
		// Each edit builds on the file left by the one before it: the version is restored, then
		// the id is removed, then an empty id is added, and finally the nuspec is deleted.
		Cli.replace(nuspec, "version=\"8.3.0\"", "version=\"8.2.9\"");
		assertRefused(plugin, "CAIP version must be equal or higher than 8.3.0");
		Cli.replace(nuspec, "version=\"8.2.9\"", "version=\"8.3.0\"");
		Cli.replace(nuspec, "<id>com.example.myext</id>", "");
		assertRefused(plugin, "Bad plugin.nuspec file, 'id' tag is missing");
		Cli.replace(nuspec, "<metadata>", "<metadata><id></id>");
		assertRefused(plugin, "Missing ID in nuspec file");
		nuspec.delete();
		assertRefused(plugin, "Cannot find a plugin.template.nuspec or plugin.nuspec file");
		// A fresh empty folder, with no MasterFiles below it.
		assertRefused(tmp.newFolder("empty"), "Cannot find MasterFiles directory");
	}
}
