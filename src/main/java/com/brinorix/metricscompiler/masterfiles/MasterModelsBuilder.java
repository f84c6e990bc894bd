/*
 * Writes the complete set of twelve master XML files into one output directory. Each builder
 * receives the same Metrics cache and writes one file, in a fixed sequence. The first exception
 * stops the sequence, so any later files are not written.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.ExpectedException;
import com.brinorix.metricscompiler.FileUtils;
import com.brinorix.metricscompiler.Metrics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

public class MasterModelsBuilder {

	public static void build(String outputPath, Metrics cache) 
			throws XMLStreamException, UnsupportedEncodingException, IOException, ExpectedException {
		// The directory is created before any builder opens its file inside it.
		FileUtils.mkdirs(outputPath);
		String path = null;
		
		// MetricsDirectoryBuilder runs first because it stores a missing originalName from the
		// English "name" documentation. Later builders such as IMPLTechnologiesBuilder then read
		// that stored name.
		path = outputPath + "/MetricsDirectory.xml";
		new MetricsDirectoryBuilder().build(path, cache);
		
		path = outputPath + "/SPECDocumentation.xml";
		new SPECDocumentationBuilder().build(path, cache);
		
		path = outputPath + "/SPECThresholds.xml";
		new SPECThresholdsBuilder().build(path, cache);
		
		path = outputPath + "/SPECContributors.xml";
		new SPECContributorsBuilder().build(path, cache);
		
		path = outputPath + "/IMPLParameters.xml";
		new IMPLParametersBuilder().build(path, cache);
		
		path = outputPath + "/IMPLTechnologies.xml";
		new IMPLTechnologiesBuilder().build(path, cache);
		
		path = outputPath + "/IMPLQualityRules.xml";
		new IMPLQualityRulesBuilder().build(path, cache);
		
		path = outputPath + "/IMPLQualityDistributions.xml";
		new IMPLQualityDistributionsBuilder().build(path, cache);
				
		path = outputPath + "/IMPLQualityMeasures.xml";
		new IMPLQualityMeasuresBuilder().build(path, cache);
		
		path = outputPath + "/IMPLSizingMeasures.xml";
		new IMPLSizingMeasuresBuilder().build(path, cache);
		
		path = outputPath + "/IMPLBackgroundFacts.xml";
		new IMPLBackgroundFactsBuilder().build(path, cache);		
	
		path = outputPath + "/IMPLSystemMetrics.xml";
		new IMPLSystemMetricsBuilder().build(path, cache);		
	}

}
