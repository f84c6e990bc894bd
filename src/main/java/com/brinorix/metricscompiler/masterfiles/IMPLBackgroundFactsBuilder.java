package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the background-fact master file: one empty <metric> element per enabled, non-extern
 * background fact, with its parent's id, type and original name.
 */
class IMPLBackgroundFactsBuilder extends MarkupBuilder
{		
	
	public void build(String fileName, Metrics metrics) 
		throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException
	{
		// do nothing if there are no metrics of this type
		if (!isRequiredMetricType(metrics ,MetricType.BACKGROUND_FACT))
		{
			// No file is opened or created when no background fact exists, so an older output file
			// for this type is left as it is.
			return;
		}
			
		// create the XML writer, write the standard XML prologue
		Logger   logger = metrics.getLogger();
		open(fileName, logger);
		
		// write the root element
		writeRootElement(metrics);
		
		// for each enabled, non-extern background fact, write a <metric> 
		for (Map.Entry<Integer, Metric> entry : metrics.getMap().entrySet())
		{
			Metric metric = entry.getValue();
			if (!metric.isEnabledAsNotExtern())
			{
				continue;
			}
			
			MetricType metricType = metric.getMetricType();
			if (metricType != MetricType.BACKGROUND_FACT)
			{
				continue;
			}
			
			Integer id = entry.getKey();
			
			// get the parent, if any
			Metric parent = metric.getParent();
			
			// get the parent's metric type
			MetricType parentMetricType = parent != null ? parent.getMetricType() : null;
			
			// write the <metric> tag
			xmlsw.writeCharacters("\r\n  "); 
			xmlsw.writeEmptyElement("metric");
			xmlsw.writeAttribute("id",				id.toString());
			xmlsw.writeAttribute("type",			metricType.toString());
			String originalName = metric.getStringProperty("originalName");
			xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
			// A metric without a parent gets "N/A" in all three parent attributes, so the handler
			// always finds a parentId attribute.
			xmlsw.writeAttribute("parentId",		attributeToString(parent != null ? parent.getId() : "N/A"));
			xmlsw.writeAttribute("parentType",		attributeToString(parentMetricType));
			xmlsw.writeAttribute("parentOriginalName", attributeToString(parent != null ? parent.getStringProperty("originalName") : "N/A"));
			
			writeSpace();
		}
		
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();
		
		// close the XML writer
		close(); 
	}
}
