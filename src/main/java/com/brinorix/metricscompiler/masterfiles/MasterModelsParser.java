/*
 * Loads a directory of master XML files into a Metrics object. Each file is read by its own SAX
 * handler, and all of them share that object. MetricsDirectory.xml is read first, since its
 * handler is where metrics are registered with addMetric. The other handlers then look metrics up
 * or add details to them. After all files are read, attachments are checked, and in check mode the
 * total descriptions are compared across related quality rules.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.cost.SPECCostsHandler;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Operation;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MasterModelsParser {
	
	/**
	 * A new parser is built for each file. The namespaces feature is on, which makes the parser
	 * supply the localName that the handlers switch on.
	 */
	public static void doParse(String filePath, MasterHandler handler, Logger logger) 
			throws Exception {
		File file = new File(filePath);
		// A missing file is skipped without any log entry; only files that exist are logged as
		// parsed.
		if (!file.exists())
			return;
		logger.info("Parse " + new File(filePath).getCanonicalPath());
		SAXParserFactory saxParserFactory  = SAXParserFactory.newInstance();
		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader reader = saxParser.getXMLReader();
		reader.setFeature("http://xml.org/sax/features/namespaces", true);
		// Do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setContentHandler(handler);
	    
		// try-with-resources closes the stream even when parsing throws.
		try (FileInputStream inputStream = new FileInputStream(filePath)) {
	    reader.parse(new InputSource(inputStream));
		}
	}

	/**
	 * Reads only the metrics directory, registering the metrics without loading their other master
	 * files.
	 */
	public static void parseDirectory(String inputPath, Metrics metrics) throws Exception {
		Logger logger = metrics.getLogger();
		File file = new File(inputPath);
		if (!file.exists()) {
	    	logger.error("Unknown directory: " + inputPath);
	    	// System.exit ends the process instead of throwing, so the caller never sees a failure
	    	// for an unknown directory.
	    	System.exit(1);
	    }
	    doParse(inputPath + "/MetricsDirectory.xml", new MetricsDirectoryHandler(metrics), logger);
	}
	
	public static void parse(String inputPath, Metrics metrics) throws Exception {

	    Logger logger = metrics.getLogger();
	    File file = new File(inputPath);
	    if (!file.exists()) {
	    	logger.error("Unknown directory: " + inputPath);
	    	System.exit(1);
	    }
	    // This must run before the other files, because their handlers (for example
	    // IMPLTechnologiesHandler through findMetric) expect the metric to exist already.
	    doParse(inputPath + "/MetricsDirectory.xml", new MetricsDirectoryHandler(metrics), logger);
	    
	    doParse(inputPath + "/IMPLQualityRules.xml", new IMPLQualityRulesHandler(metrics), logger);
	    doParse(inputPath + "/IMPLQualityMeasures.xml", new IMPLQualityMeasuresHandler(metrics), logger);
	    doParse(inputPath + "/IMPLQualityDistributions.xml", new IMPLQualityDistributionsHandler(metrics), logger);
	    // Second pass over the same file for category distributions
	    doParse(inputPath + "/IMPLQualityDistributions.xml", new IMPLQualityCategoryDistributionsHandler(metrics), logger);
	    doParse(inputPath + "/IMPLSizingMeasures.xml", new IMPLSizingMeasuresHandler(metrics), logger);
	    doParse(inputPath + "/IMPLBackgroundFacts.xml", new IMPLBackgroundFactsHandler(metrics), logger);
	    doParse(inputPath + "/IMPLSystemMetrics.xml", new IMPLSystemMetricsHandler(metrics), logger);

	    doParse(inputPath + "/SPECDocumentation.xml", new SPECDocumentationHandler(metrics), logger);
	    doParse(inputPath + "/SPECThresholds.xml", new SPECThresholdsHandler(metrics), logger);
	    doParse(inputPath + "/SPECContributors.xml", new SPECContributorsHandler(metrics), logger);
	    doParse(inputPath + "/IMPLParameters.xml", new IMPLParametersHandler(metrics), logger);
	    // IMPLTechnologiesHandler runs checkQualityRuleTechnologies at its endDocument, so it sees
	    // the quality rules already loaded from IMPLQualityRules.xml.
	    doParse(inputPath + "/IMPLTechnologies.xml", new IMPLTechnologiesHandler(metrics), logger);
	    doParse(inputPath + "/SPECCosts.xml", new SPECCostsHandler(metrics), logger);
	    
	    metrics.checkAttachments();
	    checkConsistency(metrics);
	}
	
	/**
	 * Runs only in check mode, and only over quality rules that pass
	 * isEnabledAsNotExternNotIgnoredNotDetached. Rules are grouped by their scopeID property, or
	 * else by the name of their "localSiteCountTotal" operation; rules with neither are skipped.
	 * Within a group, the first rule in map order sets the reference English "total" description.
	 * Each later rule is compared with it after upper-casing and removing spaces, so "Number of
	 * Files" matches "NUMBEROF files". Any mismatch becomes a warning that names the reference
	 * metric.
	 */
	static void checkConsistency(Metrics metrics) {
		if (!metrics.isCheckMode())
			return;
		Map<String, String> opMap = new HashMap<String, String>();
		Map<Integer, String> scopeMap = new HashMap<Integer, String>();
		Map<Integer, Integer> scopeToMetric = new HashMap<Integer, Integer>();
		Map<String, Integer> opToMetric = new HashMap<String, Integer>();
		for (Map.Entry<Integer, Metric> dict: metrics.getMap().entrySet()) {
			Metric metric = dict.getValue();
			if (metric.getMetricType() != MetricType.QUALITY_RULE)
				continue;
			if (!metric.isEnabledAsNotExternNotIgnoredNotDetached())
				continue;
			Map<String, String> english = metric.getEnglishDocumentation();
			String totalDescription = english.get("total");
			Integer scopeID = metric.getIntegerProperty("scopeID", null);
			if (scopeID != null) {
				// The stored description may be null, so containsKey, not the result of get,
				// decides whether the scope has been seen before.
				String referenceTotalDescription = scopeMap.get(scopeID);
				if (scopeMap.containsKey(scopeID)) {
					String upperCaseReferenceTotalDescription = referenceTotalDescription != null? referenceTotalDescription.toUpperCase().replace(" ", ""): null;
					String upperCaseTotalDescription = totalDescription != null? totalDescription.toUpperCase().replace(" ", ""): null;
					// A null description on one side only never equals the other, so it is
					// warned about.
					if (!Objects.equals(upperCaseReferenceTotalDescription, upperCaseTotalDescription))
						metrics.warning("Metric " + metric.getId() + ", total description '" + totalDescription + "' does not match total description of metric " + scopeToMetric.get(scopeID) + ": '" + referenceTotalDescription + "'");
				} else {
					scopeMap.put(scopeID, totalDescription);
					scopeToMetric.put(scopeID, metric.getId());
				}								
			} else {
				// Scope groups and operation groups use separate maps, so a rule with a scopeID is
				// never compared against operation groups.
				Map<String, Operation> operations = metric.getOperations();
				Operation op = operations.get("localSiteCountTotal");
				String totalOperation = op != null? op.getName(): null;
				if (totalOperation == null)	
					continue;
				String referenceTotalDescription = opMap.get(totalOperation);
				if (opMap.containsKey(totalOperation)) {
					String upperCaseReferenceTotalDescription = referenceTotalDescription != null? referenceTotalDescription.toUpperCase().replace(" ", ""): null;
					String upperCaseTotalDescription = totalDescription != null? totalDescription.toUpperCase().replace(" ", ""): null;
					if (!Objects.equals(upperCaseReferenceTotalDescription, upperCaseTotalDescription))
						metrics.warning("Metric " + metric.getId() + ", total description '" + totalDescription + "' does not match total description of metric " + opToMetric.get(totalOperation) + ": '" + referenceTotalDescription + "'");
				} else {
					opMap.put(totalOperation, totalDescription);
					opToMetric.put(totalOperation, metric.getId());
				}
			}
		}
	}
}
