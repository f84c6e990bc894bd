/*
 * Reads sizing-measure elements back into Metrics during SAX parsing. For each "metric" element it
 * first links the metric to its parent. It then reselects the metric itself with findMetric, so
 * that the following property, operation and result-type calls apply to it. Exceptions are
 * rethrown wrapped in a SAXException.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class IMPLSizingMeasuresHandler extends MasterHandler {
	
	/**
	 * Gives an alternative name for each of the four operation attributes.
	 */
	static Map<String, String> attributesAlias = new TreeMap<String, String>();
	static {
		
		attributesAlias.put("localSiteInitialize", "consolidationLocalProcedure");
		attributesAlias.put("localSiteCalculate", "localProcedure");
		attributesAlias.put("centralSiteInitialize", "consolidationCentralProcedure");
		attributesAlias.put("centralSiteCalculate", "centralProcedure");
	}

	@Override
	String getAttributesAlias(String name) {
		
		return attributesAlias.get(name);
	}

	IMPLSizingMeasuresHandler(Metrics metrics) {
		super(metrics);
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
		
		try {
			
			String id;
			String type;
			
			switch(XMLElementName.enumOf(localName)) {

			case METRIC:
				
				id = decode(atts, "id");
				type = decode(atts, "type");
				
				// -- Add the parent whatever its actual type (metric, quality rule, etc.)
				String parentId = decode(atts, "parentId");
				if(parentId != null) {
					
					String parentType = decode(atts, "parentType");
					
					// findMetric selects the parent, so addChild attaches the metric given by id
					// and type beneath it.
					metrics.findMetric(parentId, parentType);
					metrics.addChild(id, type, "N/A");
				}
				
				// -- Find the current metric, before action to memorize.
				metrics.findMetric(id, type);

				metrics.setMetricProperty("executionLocation", decode(atts, "executionLocation"));
				// Unlike in the quality-rule handler, executionPrecedenceConstraint is read with
				// decode, not decodeOptional.
				metrics.setMetricProperty("executionPrecedenceConstraint", decode(atts, "executionPrecedenceConstraint"));
				
				metrics.addOperation("localSiteInitialize", decodeAttribute(atts, "localSiteInitialize"));
				
				metrics.addOperation("localSiteCalculate", decodeAttribute(atts, "localSiteCalculate"));
					
				metrics.addOperation("centralSiteInitialize", decodeAttribute(atts, "centralSiteInitialize"));
				
				metrics.addOperation("centralSiteCalculate", decodeAttribute(atts, "centralSiteCalculate"));
				
				// The result type is read directly from "resultType", not through decodeAttribute.
				metrics.setResultType(decode(atts, "resultType"));
				
				break;
			}
			
		} catch(Exception e) {

			throw new SAXException(e);
		}
	}
}
