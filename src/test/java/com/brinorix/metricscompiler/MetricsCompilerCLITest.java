/*
 * Checks the help text and the refusals of bad commands and switches, each in a child JVM through
 * Cli.
 */
package com.brinorix.metricscompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetricsCompilerCLITest {

	@Test
	public void helpPrintsTitleAndUsage() throws Exception {
		Cli cli = Cli.run("-help");
		// Help goes to stderr, which is all Cli keeps, since it discards stdout.
		assertEquals(0, cli.exitCode);
		// Run from the class folder, the title tells there is no jar manifest to read.
		assertTrue(cli.stderr, cli.stderr.startsWith("CAST Metrics Compiler - development version"));
		assertTrue(cli.stderr.contains("usage: -encode  -inputdir MASTERDIR -outputsite DATASOURCE"));
		assertTrue(cli.stderr.contains("usage: -check   -inputdir MASTERDIR [-fragment yes]"));
	}

	@Test
	public void unknownCommandAndSwitchAreRefused() throws Exception {
		// Each refusal exits with code 1 and quotes the bad word. A switch given last, with no
		// value, is reported as missing its argument.
		Cli cli = Cli.run("-compile");
		assertEquals(1, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("unknown command '-compile'"));
		cli = Cli.run("-sort", "-input", "x");
		assertEquals(1, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("unknown command line switch '-input'"));
		cli = Cli.run("-sort", "-inputdir");
		assertEquals(1, cli.exitCode);
		assertTrue(cli.stderr, cli.stderr.contains("missing argument for switch '-inputdir'"));
	}
}
