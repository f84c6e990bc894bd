/*
 * Exports every enabled, non-extern quality-rule metric to an XML file as one empty "metric"
 * element. Each element carries the rule's id, type, name, execution settings, scope and property
 * codes, optional target metric, result type and five operation names. When quality rules are not
 * required, build returns before touching any file. Otherwise it calls open, writeRootElement,
 * writes one element per matching map entry, ends the root element and calls close, in that order,
 * all through the inherited xmlsw writer. IMPLQualityRulesHandler decodes these same attribute
 * names when the file is read back.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Operation;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class IMPLQualityRulesBuilder extends MarkupBuilder {

	@SuppressWarnings("resource")
	public void build(String path, Metrics metrics) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {
		
		// The check comes before open, so no file is created when no quality rule is required.
		if(!isRequiredMetricType(metrics, MetricType.QUALITY_RULE)) return;
		
		Logger logger = metrics.getLogger();

		open(path, logger);
		
		writeRootElement(metrics);
	
		Integer id;
		Metric metric;
		MetricType type;
		
		Integer scopeId;
		Integer propertyId;
		Map<String, Operation> operations;
		String resultType;
				
		for (final Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) {
			
			metric = dict.getValue();
			
			if (!metric.isEnabledAsNotExtern()) continue;
			
			type = metric.getMetricType();
			if(type != MetricType.QUALITY_RULE) continue;
			
			id = dict.getKey();
			// 0 is passed as the fallback for both the scope and the property code.
			scopeId = metric.getIntegerProperty("scopeID", 0);
			propertyId = metric.getIntegerProperty("propertyID", 0);
			operations = metric.getOperations();
			resultType = metric.getResultType();

			xmlsw.writeCharacters("\r\n  ");
			// All attributes must be written right after writeEmptyElement, before any other
			// character or element output, so writeSpace comes last in the loop.
			xmlsw.writeEmptyElement("metric");
			
			xmlsw.writeAttribute("id", id.toString());
			xmlsw.writeAttribute("type", type.toString());

			String originalName = metric.getStringProperty("originalName");
			xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);

			Integer targetMetricID = null;
			// -- The field "targetMetricID" refers to a predetermined "[Target Metric ID]" parameter.
			// -- If this parameter is found then its value is exported in the IMPL file.
			Parameter targetMetricIDParameter = metric.getParameterAt(-5);
			if(targetMetricIDParameter != null) {
				int technology = 0;
				targetMetricID = (Integer)targetMetricIDParameter.getFilters().get(technology).get(0);
				xmlsw.writeAttribute("targetMetricID", attributeToString(targetMetricID));
			}
	
			xmlsw.writeAttribute("xxl", attributeToString(metric.getAnyProperty("xxl")));
			
			xmlsw.writeAttribute("unify", attributeToString(metric.getAnyProperty("unify")));

			xmlsw.writeAttribute("executionLocation", attributeToString(metric.getStringProperty("executionLocation")));
	
			xmlsw.writeAttribute("executionPrecedenceConstraint", attributeToString(metric.getStringProperty("executionPrecedenceConstraint")));

			xmlsw.writeAttribute("scopeID", attributeToString(scopeId));
				
			// The label comes from INI by scope code, not from a stored property, and the handler
			// compares it with INI again on reading.
			xmlsw.writeAttribute("scopeLabel", scopeId == null ? "N/A" : INI.getSetLabel(scopeId));

			xmlsw.writeAttribute("propertyID", attributeToString(propertyId));

			// A null result type is written as "no-value".
			xmlsw.writeAttribute("diagnosisValueType", resultType == null ? "no-value" : attributeToString(resultType));

			xmlsw.writeAttribute("localSiteInitialize", operationNameToString(operations, "localSiteInitialize"));

			xmlsw.writeAttribute("localSiteDiagnose", operationNameToString(operations, "localSiteDiagnose"));

			xmlsw.writeAttribute("localSiteCountViolations", operationNameToString(operations, "localSiteCountViolations"));

			xmlsw.writeAttribute("localSiteCountTotal", operationNameToString(operations, "localSiteCountTotal"));

			xmlsw.writeAttribute("centralSiteInitialize", operationNameToString(operations, "centralSiteInitialize"));
				
			writeSpace();
		}

		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();

		close();
	}
}
