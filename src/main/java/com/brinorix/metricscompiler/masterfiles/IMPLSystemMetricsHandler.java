/*
 * Reads system-metric elements back into Metrics during SAX parsing. When parentId is present,
 * each "metric" element first links the metric to its parent. The handler then reselects the
 * metric with findMetric and stores its execution settings. Which operations and result type are
 * stored after that depends on the metric type and, for COST, on the id. Exceptions are rethrown
 * wrapped in a SAXException.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class IMPLSystemMetricsHandler extends MasterHandler {
	
	static Map<String, String> attributesAlias = new TreeMap<String, String>();
	static {
		
		attributesAlias.put("localSiteInitialize", "consolidationLocalProcedure");
		attributesAlias.put("localSiteCalculate", "localProcedure");
		// localSiteInitialize and localSitePrepare share the same alternative name.
		attributesAlias.put("localSitePrepare", "consolidationLocalProcedure");
		attributesAlias.put("centralSiteInitialize", "consolidationCentralProcedure");
		attributesAlias.put("centralSiteCalculate", "centralProcedure");
	}

	@Override
	String getAttributesAlias(String name) {
		
		return attributesAlias.get(name);
	}

	IMPLSystemMetricsHandler(Metrics metrics) {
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
					
					// -- Find the parent metric to memorize the parentId relation of the current metric.
					metrics.findMetric(parentId, parentType);
					metrics.addChild(id, type, "N/A");
				}
				
				// -- Find the current metric, before action to memorize.
				metrics.findMetric(id, type);

				metrics.setMetricProperty("executionLocation", decode(atts, "executionLocation"));
				metrics.setMetricProperty("executionPrecedenceConstraint", decode(atts, "executionPrecedenceConstraint"));
				
				// Metric -1 keeps only its parent link and execution settings, with no operations
				// and no result type.
				if("-1".equals(id)) break;
				
				String resultType = decode(atts, "resultType");

				// resultType is decoded for every type but stored only in the branches that call
				// setResultType.
				switch(MetricType.enumOf(type)) {
				
				case COST:

					// Only metric 65005 gets localSiteCalculate, localSiteInitialize and a result
					// type; any other COST metric gets only localSitePrepare.
					if("65005".equals(id)) {
					
						metrics.addOperation("localSiteCalculate", decodeAttribute(atts, "localSiteCalculate"));
						metrics.addOperation("localSiteInitialize", decodeAttribute(atts, "localSiteInitialize"));
		
						metrics.setResultType(resultType);
						
					} else {
						
						metrics.addOperation("localSitePrepare", decodeAttribute(atts, "localSitePrepare"));
					}
					
					break;
				
				// Folders get two initialize operations and no result type.
				case FOLDER:

					metrics.addOperation("localSiteInitialize", decodeAttribute(atts, "localSiteInitialize"));
					
					metrics.addOperation("centralSiteInitialize", decodeAttribute(atts, "centralSiteInitialize"));
					
					break;
				
				case DELTA:

					metrics.addOperation("localSiteInitialize", decodeAttribute(atts, "localSiteInitialize"));
					
					metrics.addOperation("centralSiteCalculate", decodeAttribute(atts, "centralSiteCalculate"));
					
					metrics.setResultType(resultType);
					
					break;
					
				// Both criterion types share all four operations and the result type.
				case TECHNICAL_CRITERION:
				case BUSINESS_CRITERION:

					metrics.addOperation("localSiteInitialize", decodeAttribute(atts, "localSiteInitialize"));
					
					metrics.addOperation("localSiteCalculate", decodeAttribute(atts, "localSiteCalculate"));
					
					metrics.addOperation("centralSiteInitialize", decodeAttribute(atts, "centralSiteInitialize"));
					
					metrics.addOperation("centralSiteCalculate", decodeAttribute(atts, "centralSiteCalculate"));
					
					metrics.setResultType(resultType);
					
					break;
					
				// User metrics get only the central calculation and the result type.
				case USER:
					
					metrics.addOperation("centralSiteCalculate", decodeAttribute(atts, "centralSiteCalculate"));
					
					metrics.setResultType(resultType);
					
					break;
			
				// Any other type, such as UNKNOWN, stores nothing beyond the execution settings.
				default:
					break;
				}
				
				break;
			}
			
		} catch(Exception e) {

			throw new SAXException(e);
		}
	}
}
