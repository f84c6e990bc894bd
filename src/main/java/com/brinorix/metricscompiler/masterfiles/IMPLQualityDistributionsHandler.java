package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads quality distributions; a parent is optional, but when given it must be a folder.
 */
class IMPLQualityDistributionsHandler extends MasterHandler
{
	IMPLQualityDistributionsHandler(Metrics metrics)
	{
		super(metrics);
	}
	
	// a map for the affected properties of the metrics (TBC)
    static Map<String, String>  attributesAlias = new TreeMap<String, String>();
    static
    {
    	attributesAlias.put("localSiteInitialize", 	"consolidationLocalProcedure");
    	attributesAlias.put("localSiteCalculate", 	"localProcedure");
    	attributesAlias.put("centralSiteCalculate", "centralProcedure");
    }
    
	// get the updated attribute's name in the metric's properties (TBC)
	String getAttributesAlias(String key)
	{
		return attributesAlias.get(key);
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
				if ("quality-distribution".equals(type))
				{
					// get the parent ID, if specified
					String parentId = decode(atts, "parentId");
					if (parentId != null)
					{
						// get the parent type, make sure it's "folder"
						String parentType = decode(atts, "parentType");
						// A parentType that is missing or not "folder" is fatal.
						if (!"folder".equals(parentType))
						{
							metrics.fatal("Metric " + id + ", unexpected parent type '" + parentType + "', parent type 'folder' was expected");
						}
						
						// find the parent in the metrics list
						metrics.findMetric(parentId, parentType);
						
						// add the metric in the hierarchy
						metrics.addChild(id, type, "N/A");
					}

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
							"localSiteCalculate",
							decodeAttribute(atts, "localSiteCalculate")
					);
					metrics.addOperation
					(
							"centralSiteCalculate",
							decodeAttribute(atts, "centralSiteCalculate")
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
