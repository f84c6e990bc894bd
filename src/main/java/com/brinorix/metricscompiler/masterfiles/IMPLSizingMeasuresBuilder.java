/*
 * Exports every enabled, non-extern sizing-measure metric as one empty "metric" element. Each
 * element gives the measure's id, type, name, execution settings, parent, result type and four
 * operation names. The sequence matches the quality-rule export: skip when sizing measures are not
 * required, open, write the root, loop over the metrics map, end the root and close, all through
 * the inherited xmlsw writer.
 */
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

class IMPLSizingMeasuresBuilder extends MarkupBuilder {

	@SuppressWarnings("resource")
	public void build(String path, Metrics metrics) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {
		
		// No file is opened when no sizing measure is required.
		if(!isRequiredMetricType(metrics, MetricType.SIZING_MEASURE)) return;
		
		Logger logger = metrics.getLogger();

		open(path, logger);
		
		writeRootElement(metrics);
	
		Integer id;
		Metric metric;
		MetricType type;
		Map<String, Operation> operations;
		String resultType;
		Metric parent;
				
		for (final Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) {
			
			metric = dict.getValue();
			
			if (!metric.isEnabledAsNotExtern()) continue;
			
			type = metric.getMetricType();
			if(type != MetricType.SIZING_MEASURE) continue;
			
			id = dict.getKey();
			operations = metric.getOperations();
			resultType = metric.getResultType();
			parent = metric.getParent();

			xmlsw.writeCharacters("\r\n  ");
			xmlsw.writeEmptyElement("metric");
			
			xmlsw.writeAttribute("id", id.toString());
			xmlsw.writeAttribute("type", type.toString());

			String originalName = metric.getStringProperty("originalName");
			// A null original name is written as an empty string.
			xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
			
			xmlsw.writeAttribute("executionLocation", attributeToString(metric.getStringProperty("executionLocation")));
	
			xmlsw.writeAttribute("executionPrecedenceConstraint", attributeToString(metric.getStringProperty("executionPrecedenceConstraint")));

			// -- The parent is documented with id, type and original name for readability.
			
			xmlsw.writeAttribute("parentId", parent == null ? "N/A" : attributeToString(parent.getId().toString()));
			// Each of the three parent attributes becomes "N/A" when the metric has no parent;
			// IMPLSizingMeasuresHandler uses parentId and parentType to rebuild the link.
			xmlsw.writeAttribute("parentType", parent == null ? "N/A" : attributeToString(parent.getType()));
			xmlsw.writeAttribute("parentOriginalName", parent == null ? "N/A" : attributeToString(parent.getStringProperty("originalName")));

			xmlsw.writeAttribute("resultType", attributeToString(resultType));

			// Operation names are looked up by step key, and the handler reads the same four keys
			// back.
			xmlsw.writeAttribute("localSiteInitialize", operationNameToString(operations, "localSiteInitialize"));

			xmlsw.writeAttribute("localSiteCalculate", operationNameToString(operations, "localSiteCalculate"));

			xmlsw.writeAttribute("centralSiteInitialize", operationNameToString(operations, "centralSiteInitialize"));

			xmlsw.writeAttribute("centralSiteCalculate", operationNameToString(operations, "centralSiteCalculate"));

			// writeSpace follows the last attribute, since StAX accepts attributes only directly
			// after the element is opened.
			writeSpace();
		}

		xmlsw.writeCharacters("\r\n");
		// Closes the root element opened by writeRootElement, before close is called.
		xmlsw.writeEndElement();

		close();
	}
}
