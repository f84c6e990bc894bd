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
 * Writes the quality-measure master file; only localSiteInitialize is written, since the other
 * operations come from INI defaults when read.
 */
class IMPLQualityMeasuresBuilder extends MarkupBuilder
{		
	
	public void build(String fileName, Metrics metrics) 
		throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException
	{
		// do nothing if there are no metrics of this type
		if (!isRequiredMetricType(metrics ,MetricType.QUALITY_MEASURE))
		{
			return;
		}
			
		// create the XML writer, write the standard XML prologue
		Logger   logger = metrics.getLogger();
		open(fileName, logger);
		
		// write the root element
		writeRootElement(metrics);
		
		// for each enabled, non-extern quality measure, write a <metric> 
		for (Map.Entry<Integer, Metric> entry : metrics.getMap().entrySet())
		{
			Metric metric = entry.getValue();
			if (!metric.isEnabledAsNotExtern())
			{
				continue;
			}
			
			MetricType metricType = metric.getMetricType();
			if (metricType != MetricType.QUALITY_MEASURE)
			{
				continue;
			}
			
			Integer id = entry.getKey();
			
			// get the operations
			Map<String, Operation> operations = metric.getOperations();
			
			// get the result type
			String resultType = metric.getResultType();
			
			// write the <metric> tag
			xmlsw.writeCharacters("\r\n  "); 
			xmlsw.writeEmptyElement("metric");
			xmlsw.writeAttribute("id",						id.toString());
			xmlsw.writeAttribute("type",					metricType.toString());
			String originalName = metric.getStringProperty("originalName");
			xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
			xmlsw.writeAttribute("executionLocation",		attributeToString(metric.getStringProperty("executionLocation")));
			// A missing result type is written as "no-value".
			xmlsw.writeAttribute("resultType",				resultType == null ? "no-value" : attributeToString(resultType));
			xmlsw.writeAttribute("localSiteInitialize",		operationNameToString(operations, "localSiteInitialize"));
			
			writeSpace();
		}
		
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();
		
		// close the XML writer
		close(); 
	}
}
