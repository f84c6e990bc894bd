/*
 * Exports the system metrics as one empty "metric" element each: those of types COST,
 * BUSINESS_CRITERION, TECHNICAL_CRITERION, USER, FOLDER, DELTA and UNKNOWN. Each element carries
 * the id, type, name, execution settings, parent, result type and five operation names. Unlike the
 * other exports, build is skipped only for a plug-in, and metric -1 is written even when not
 * enabled as not extern. The flow is open, root element, one element per matching map entry, end
 * of root, close, all through the inherited xmlsw writer.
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

class IMPLSystemMetricsBuilder extends MarkupBuilder {

	/**
	 * Turns null into "N/A".
	 */
	String attributeVal(String val) {

		return val == null ? "N/A" : val;
	}

	/**
	 * Returns "N/A" when the step has no operation, or when the operation's name is null.
	 */
	String operationName(Map<String, Operation> operations, String step) {
		
		Operation operation = operations.get(step);
		return operation == null ? "N/A" : attributeVal(operation.getName());
	}

	@SuppressWarnings("resource")
	public void build(String path, Metrics metrics) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {
		
		// -- This option allows to skip the export of metrics in case of a plug-in.
		if(metrics.isPlugin()) return;
		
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
			
			// -- The metric -1 is exported even when it is not enabled as not extern.
			if(!(metric.isEnabledAsNotExtern() || metric.getId() == -1)) continue;
			
			type = metric.getMetricType();
			// Only the listed types are written; any other type leaves the switch with nothing
			// output.
			switch (type) {
			
			case COST:
			case BUSINESS_CRITERION:
			case TECHNICAL_CRITERION:
			case USER:
			case FOLDER:
			case DELTA:
			case UNKNOWN:
				
				id = dict.getKey();
				operations = metric.getOperations();
				resultType = metric.getResultType();
				parent = metric.getParent();

				xmlsw.writeCharacters("\r\n  ");
				xmlsw.writeEmptyElement("metric");
				
				xmlsw.writeAttribute("id", id.toString());
				// UNKNOWN is written as "N/A" rather than as its enum name.
				xmlsw.writeAttribute("type", type == MetricType.UNKNOWN ? "N/A" : type.toString());

				String originalName = metric.getStringProperty("originalName");
				xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
				
				xmlsw.writeAttribute("executionLocation", attributeToString(metric.getStringProperty("executionLocation")));

				xmlsw.writeAttribute("executionPrecedenceConstraint", attributeToString(metric.getStringProperty("executionPrecedenceConstraint")));

				// -- The parent is documented with id, type and original name for readability.
				
				xmlsw.writeAttribute("parentId", parent == null ? "N/A" : attributeToString(parent.getId().toString()));
				// The three parent attributes become "N/A" for a metric without a parent.
				xmlsw.writeAttribute("parentType", parent == null ? "N/A" : attributeToString(parent.getType()));
				xmlsw.writeAttribute("parentOriginalName", parent == null ? "N/A" : attributeToString(parent.getStringProperty("originalName")));

				xmlsw.writeAttribute("resultType", attributeToString(resultType));

				xmlsw.writeAttribute("localSiteInitialize", operationNameToString(operations, "localSiteInitialize"));

				// localSitePrepare is exported only here; the handler reads it back for COST
				// metrics other than 65005.
				xmlsw.writeAttribute("localSitePrepare", operationNameToString(operations, "localSitePrepare"));

				xmlsw.writeAttribute("localSiteCalculate", operationNameToString(operations, "localSiteCalculate"));

				xmlsw.writeAttribute("centralSiteCalculate", operationNameToString(operations, "centralSiteCalculate"));

				xmlsw.writeAttribute("centralSiteInitialize", operationNameToString(operations, "centralSiteInitialize"));
		
				// writeSpace runs after all attributes of the element, as StAX requires.
				writeSpace();
			}
		}

		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();

		close();
	}
}
