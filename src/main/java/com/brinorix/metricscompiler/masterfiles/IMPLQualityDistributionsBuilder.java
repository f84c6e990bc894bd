package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Operation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the quality-distribution master file: each enabled, non-extern distribution followed by
 * its categories.
 */
class IMPLQualityDistributionsBuilder extends MarkupBuilder
{		
	
	public void build(String fileName, Metrics metrics) 
		throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException
	{
		// do nothing if there are no metrics of this type
		if (!isRequiredMetricType(metrics,MetricType.QUALITY_DISTRIBUTION))
		{
			return;
		}
			
		// create the XML writer, write the standard XML prologue
		Logger   logger = metrics.getLogger();
		open(fileName, logger);
		try {
		
		// write the root element
		writeRootElement(metrics);
		
		// for each enabled quality distribution metric, write a <metric> for the distribution
		// and a <metric> for each of its categories (children)
		for (Map.Entry<Integer, Metric> entry : metrics.getMap().entrySet())
		{
			Metric metric = entry.getValue();
			if (!metric.isEnabledAsNotExtern())
			{
				continue;
			}
			
			MetricType metricType = metric.getMetricType();
			if (metricType != MetricType.QUALITY_DISTRIBUTION)
			{
				continue;
			}
			
			// write the <metric> tag for the distribution
			writeDistribution(metric);
			
			// for each of the 4 category ranks, write a <metric> 
			for (Integer categoryRank = 1; categoryRank <= 4; categoryRank++)
			{
				// get the category metric at that rank
				Metric category = metric.getChildAt(categoryRank);
				
				// write the <metric> tag for the category
				writeDistributionCategory(category, categoryRank);
			}
		}		
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();
		
		} finally {
		// close the XML writer
		close(); 
		}
	}
	
	/**
	 * Writes the distribution itself, with categoryRank "N/A" and the Calculate operations.
	 */
	void writeDistribution(Metric metric) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException 
	{
		// get the operations
		Map<String, Operation> operations = metric.getOperations();
		
		// get the result type
		String resultType = metric.getResultType();
		
		// get the parent, if any
		Metric parent = metric.getParent();
		
		// get the metric type and the parent's metric type
		MetricType metricType = metric.getMetricType();
		MetricType parentMetricType = parent != null ? parent.getMetricType() : null;
		
		// write the <metric> tag
		xmlsw.writeCharacters("\r\n  "); 
		xmlsw.writeEmptyElement("metric");
		xmlsw.writeAttribute("id",					metric.getId().toString());
		xmlsw.writeAttribute("type",				metricType.toString());
		String originalName = metric.getStringProperty("originalName");
		xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
		xmlsw.writeAttribute("executionLocation",	attributeToString(metric.getStringProperty("executionLocation")));
		xmlsw.writeAttribute("categoryRank",		"N/A");
		// Parent attributes fall back to "N/A", matching the handler's null test only if decode
		// maps "N/A" to null.
		xmlsw.writeAttribute("parentId",			parent != null ? attributeToString(parent.getId()) : "N/A");
		xmlsw.writeAttribute("parentType",			attributeToString(parentMetricType));
		xmlsw.writeAttribute("parentOriginalName",	parent != null ? attributeToString(parent.getStringProperty("originalName")) : "N/A");
		// A missing result type is written as "no-value" and not left out.
		xmlsw.writeAttribute("resultType",			resultType == null ? "no-value" : attributeToString(resultType));
		xmlsw.writeAttribute("localSiteInitialize",	operationNameToString(operations, "localSiteInitialize"));
		xmlsw.writeAttribute("localSiteCalculate",	operationNameToString(operations, "localSiteCalculate"));
		xmlsw.writeAttribute("centralSiteCalculate",operationNameToString(operations, "centralSiteCalculate"));
		
		writeSpace();
	}
	
	// write a single <metric> tag for the given metric
	void writeDistributionCategory(Metric metric, Integer categoryRank) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException 
	{
		// get the operations
		Map<String, Operation> operations = metric.getOperations();
		
		// get the result type
		String resultType = metric.getResultType();
		
		// get the parent, if any
		Metric parent = metric.getParent();
		
		// get the metric type and the parent's metric type
		MetricType metricType = metric.getMetricType();
		MetricType parentMetricType = parent != null ? parent.getMetricType() : null;
		
		// write the <metric> tag
		xmlsw.writeCharacters("\r\n  "); 
		xmlsw.writeEmptyElement("metric");
		xmlsw.writeAttribute("id",					metric.getId().toString());
		xmlsw.writeAttribute("type",				metricType.toString());
		String originalName = metric.getStringProperty("originalName");
		xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
		xmlsw.writeAttribute("executionLocation",	attributeToString(metric.getStringProperty("executionLocation")));
		// The rank written is the loop position 1 to 4, the same key used to look the child up.
		xmlsw.writeAttribute("categoryRank",		attributeToString(categoryRank));
		xmlsw.writeAttribute("parentId",			parent != null ? attributeToString(parent.getId()) : "N/A");
		xmlsw.writeAttribute("parentType",			attributeToString(parentMetricType));
		xmlsw.writeAttribute("parentOriginalName",	parent != null ? attributeToString(parent.getStringProperty("originalName")) : "N/A");
		xmlsw.writeAttribute("resultType",			resultType == null ? "no-value" : attributeToString(resultType));
		xmlsw.writeAttribute("localSiteInitialize",	operationNameToString(operations, "localSiteInitialize"));
		xmlsw.writeAttribute("localSiteCountItems",	operationNameToString(operations, "localSiteCountItems"));
		xmlsw.writeAttribute("centralSiteCountItems",operationNameToString(operations, "centralSiteCountItems"));
		
		writeSpace();
	}
}
