/*
 * Rebuilds quality-rule metrics from the XML written by IMPLQualityRulesBuilder during SAX
 * parsing. For each "metric" element, findMetric first selects the current metric by id and type.
 * Every following property, parameter, operation and result-type call applies to that metric, so
 * findMetric must stay first. Operations absent from the file come from INI defaults, and
 * checkQualityRuleRequiredProperties runs once everything is set. Elements other than METRIC fall
 * through the switch unchanged, and any exception is rethrown wrapped in a SAXException.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class IMPLQualityRulesHandler extends MasterHandler {
	
	/**
	 * Static table shared by all instances that gives an alternative name for six attribute names;
	 * getAttributesAlias returns null for any other name.
	 */
	static Map<String, String> attributesAlias = new TreeMap<>();
	static {
		
		attributesAlias.put("localSiteInitialize", "consolidationLocalProcedure");
		attributesAlias.put("localSiteDiagnose", "failedChecksProcedure");
		attributesAlias.put("localSiteCountViolations", "failedChecksOperator1");
		attributesAlias.put("localSiteCountTotal", "totalChecksProcedure");
		attributesAlias.put("centralSiteInitialize", "consolidationCentralProcedure");
		attributesAlias.put("diagnosisValueType", "associatedValueResultType");
	}

	@Override
	String getAttributesAlias(String name) {
		
		return attributesAlias.get(name);
	}

	IMPLQualityRulesHandler(Metrics metrics) {
		super(metrics);
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
		
		try {
			
			String id;
			String type;
			
			switch(XMLElementName.enumOf(localName)) {

			case METRIC:
				
				type = decode(atts, "type");
				id = decode(atts, "id");
				metrics.findMetric(id, type);

				metrics.setMetricProperty("xxl", decodeBoolean(atts, "xxl"));
				metrics.setMetricProperty("unify", decodeBoolean(atts, "unify"));
				metrics.setMetricProperty("executionLocation", decode(atts, "executionLocation"));
				// Read with decodeOptional, unlike executionLocation.
				metrics.setMetricProperty("executionPrecedenceConstraint", decodeOptional(atts, "executionPrecedenceConstraint"));
				
				// -- The field "targetMetricID" corresponds to a predetermined parameter [Target Metric ID].
				String targetMetricID = decodeOptional(atts, "targetMetricID");
				// Present only when the builder found the reserved parameter. It is recreated at
				// index -5 with filter "0", so the builder reads it back from filter 0.
				if(targetMetricID != null) {
					
					metrics.findOrAddParameter("integer", "[Target Metric ID]", "Reserved parameter", "-5");
					metrics.addParameterFilter("0");
					metrics.addParameterValue(targetMetricID, "0");
				}

				Integer scopeID = decodeInteger(atts, "scopeID");
				Integer propertyID = decodeInteger(atts, "propertyID");
				// Both comparisons unbox, so both attributes must decode to numbers. With scopeID
				// 0 and propertyID 0, neither a scope nor a property is stored.
				if(scopeID != 0 || propertyID != 0) {
					
					// -- Store the label of the scope
					String scopeLabel = decode(atts, "scopeLabel");
					String expectedLabel = INI.getSetLabel(scopeID);
					// If INI still holds "NO LABEL" for this code, the file's label is registered
					// in INI. Any other mismatch is reported, and the file's label is stored
					// anyway.
					if(!expectedLabel.equals(scopeLabel)) {
						
						if("NO LABEL".equals(expectedLabel))
							INI.setSetLabel(scopeID, scopeLabel);
						else
							metrics.error("Metric " + id + ", scope label '" + scopeLabel + "' does not match scope code '" + scopeID + "', expected " + expectedLabel);
					}
					metrics.setMetricProperty("scopeID", scopeID);
					metrics.setMetricProperty("scopeLabel", scopeLabel);
	
					metrics.setMetricProperty("propertyID", propertyID);
				}

				metrics.addOperation("localSiteInitialize", decodeAttribute(atts, "localSiteInitialize"));
				
				metrics.addOperation("localSiteDiagnose", decodeAttribute(atts, "localSiteDiagnose"));
				
				metrics.addOperation("localSiteCountViolations", decodeAttribute(atts, "localSiteCountViolations"));
				
				metrics.addOperation("localSiteCountTotal", decodeAttribute(atts, "localSiteCountTotal"));
				
				// These three operations are not in the file and come from INI defaults.
				metrics.addOperation("localSiteCalculateRatioGrades", INI.getDefaultValue("qualityRuleGradeLocalProcedure"));
				
				metrics.addOperation("centralSiteInitialize", decodeAttribute(atts, "centralSiteInitialize"));
				
				metrics.addOperation("centralSiteCalculateRatioGrades", INI.getDefaultValue("qualityRuleGradeCentralProcedure"));

				metrics.addOperation("localSiteFinalize", INI.getDefaultValue("dssLocalProcedure"));
				
				metrics.setResultType(decodeAttribute(atts, "diagnosisValueType"));
				
				metrics.checkQualityRuleRequiredProperties();
				break;
			}
			
		} catch(Exception e) {

			throw new SAXException(e);
		}
	}
}
