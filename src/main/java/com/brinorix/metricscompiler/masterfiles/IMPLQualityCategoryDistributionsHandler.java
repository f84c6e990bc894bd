package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads quality-distribution categories; other metric types in the same file are ignored.
 */
class IMPLQualityCategoryDistributionsHandler extends MasterHandler
{
	// a map for the affected properties of the metrics (TBC)
    static Map<String, String>  attributesAlias = new TreeMap<String, String>();
    static
    {
    	attributesAlias.put("localSiteInitialize", 	"consolidationLocalProcedure");
    	attributesAlias.put("localSiteCountItems", 	"localProcedure");
    	attributesAlias.put("centralSiteCountItems","centralProcedure");
    }
    
	// get the updated attribute's name in the metric's properties (TBC)
	String getAttributesAlias(String key)
	{
		return attributesAlias.get(key);
	}
    
	IMPLQualityCategoryDistributionsHandler(Metrics metrics)
	{
		super(metrics);
	}
	
    // Users handler methods
    // ---------------------

    // startElement
    //
    // beginning of an element's content

    public void startElement(String uri, String localName, String qName, Attributes atts) 
		throws SAXException 
	{	
    	try
    	{
			switch (XMLElementName.enumOf(localName))
			{
			case METRIC:
				String id = decode(atts, "id");
				String type = decode(atts, "type");
				if ("quality-distribution-category".equals(type))
				{
					// get the parent type, make sure it's "quality-distribution"
					String parentType = decode(atts, "parentType");
					if (!"quality-distribution".equals(parentType))
					{
						// The rank and parent checks run before anything is added, so the fatal
						// call comes before the hierarchy is changed.
						metrics.fatal("Metric " + id + ", unexpected parent type '" + parentType + "', parent type 'quality-distribution' was expected");
					}
					
					// get the parent ID
					String parentId = decode(atts, "parentId");
					if (parentId == null)
					{
						metrics.fatal(" Metric " + id + ", missing parent id");
					}
					
					// get the category rank, required for the quality distribution categories
					String categoryRank = decode(atts, "categoryRank");
					if (categoryRank == null)
					{
						metrics.fatal("Metric " + id + ", missing category rank");
					}
					
					// get or add the parent in the metrics list
					metrics.findOrAddMetric(parentId, parentType);
					
					// add the metric in the hierarchy
					metrics.addChild(id, type, categoryRank);

					// get the metric, create it if necessary
					metrics.findMetric(id, type);
					
					// get the metric's execution location
					metrics.setMetricProperty("executionLocation", decode(atts, "executionLocation"));
					
					// get the operations (TBC)
					metrics.addOperation
					(
							"localSiteInitialize",
							decodeAttribute(atts, "localSiteInitialize")
					);
					metrics.addOperation
					(
							"localSiteCountItems",
							decodeAttribute(atts, "localSiteCountItems")
					);
					metrics.addOperation
					(
							"centralSiteCountItems",
							decodeAttribute(atts, "centralSiteCountItems")
					);
					
					// get the result type
					metrics.setResultType(decode(atts, "resultType"));
				}
				break;
			}
    	}
    	catch(Exception exc)
    	{
    		throw new SAXException(exc);
    	}
	}
}
