package com.brinorix.metricscompiler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs the command line program in a child JVM, as its users run it, so that System.exit and the
 * static settings of one run never reach another.
 */
class Cli {
	final int exitCode;
	final String stderr;

	private Cli(int exitCode, String stderr) {
		this.exitCode = exitCode;
		this.stderr = stderr;
	}

	static Cli run(File workDir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the java binary and class path of the running JVM, so the child runs the same
		// classes as the test.
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(MetricsCompilerCLI.class.getName());
		for (String arg : args) command.add(arg);
		// Standard output is discarded. Only the error stream is kept, because every logger
		// message goes there.
		ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process process = builder.start();
		// Stderr is read to its end before waitFor, so a child that writes a lot cannot block on a
		// full pipe.
		String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Cli(process.waitFor(), stderr);
	}

	static Cli run(String... args) throws Exception {
		// A null directory runs the child in the test's own working directory.
		return run(null, args);
	}

	/** Copies a folder of the test resources into dir. */
	static File copy(String resource, File dir) throws Exception {
		// The resource must be a plain folder on disk, not inside a jar, for its URI to become a
		// Path.
		Path source = Paths.get(Cli.class.getResource("/" + resource).toURI());
		Path target = dir.toPath().resolve(resource);
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Files.walk gives a folder before its content, and its first path is the source
				// itself, so target and every subfolder exist before their files are copied. The
				// copy fails if dir already holds the resource.
				Files.copy(p, target.resolve(source.relativize(p).toString()));
			}
		}
		return target.toFile();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void replace(File file, String from, String to) throws IOException {
		String text = read(file);
		// Failing when from is absent stops a test from passing on an edit that changed nothing.
		// Every occurrence is replaced.
		if (!text.contains(from)) throw new IllegalArgumentException(from + " not in " + file);
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static File sort(File tmpRoot, File input, String... more) throws Exception {
		// The output folder is the input's name plus -sorted, under tmpRoot.
		File output = new File(tmpRoot, input.getName() + "-sorted");
		List<String> args = new ArrayList<String>(Arrays.asList("-sort", "-inputdir", input.getPath(), "-outputdir", output.getPath()));
		args.addAll(Arrays.asList(more));
		Cli cli = run(args.toArray(new String[0]));
		assertEquals(cli.stderr, 0, cli.exitCode);
		return output;
	}

	/** The sorted master files as a decode gives them back from configuration data or tables. */
	static File sortedAsDecoded(File tmpRoot, File master) throws Exception {
		File expected = sort(tmpRoot, master);
		// The top folder has no parent row in the tables to hold its own procedures.
		replace(new File(expected, "IMPLSystemMetrics.xml"), "localSiteInitialize=\"DSS_INIT_FW\"", "localSiteInitialize=\"N/A\"");
		replace(new File(expected, "IMPLSystemMetrics.xml"), "centralSiteInitialize=\"ADG_INIT_FW\"", "centralSiteInitialize=\"N/A\"");
		return expected;
	}

	/** The labels and the uuid are not held by configuration data or tables. */
	static String withoutLabels(String masterFile) {
		return masterFile.replaceAll("(filterLabel|scopeLabel)=\"[^\"]*\"", "$1=\"NO LABEL\"").replaceAll(" uuid=\"[^\"]*\"", "");
	}

	/** Asserts that every file of expected stands in actual, equal but for what withoutLabels drops. */
	static void assertSameMasterFiles(File expected, File actual) throws Exception {
		for (File file : expected.listFiles()) {
			assertEquals(file.getName(), withoutLabels(read(file)), withoutLabels(read(new File(actual, file.getName()))));
		}
		// Comparing counts also catches an extra file in actual, which the loop above never looks
		// at.
		assertEquals(expected.list().length, actual.list().length);
	}
}
