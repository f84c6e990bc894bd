package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads quality measures; only localSiteInitialize comes from the file, the two Calculate
 * operations always come from INI defaults.
 */
class IMPLQualityMeasuresHandler extends MasterHandler
{
	// a map for the affected properties of the metrics (TBC)
    static Map<String, String>  attributesAlias = new TreeMap<String, String>();
    static
    {
    	attributesAlias.put("localSiteInitialize", 	"localProcedure");
    }
    
	// get the updated attribute's name in the metric's properties (TBC)
	String getAttributesAlias(String key)
	{
		return attributesAlias.get(key);
	}
	
	IMPLQualityMeasuresHandler(Metrics metrics)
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
				
				// get the metric, create it if necessary
				metrics.findMetric(id, decode(atts, "type"));
				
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
						INI.getDefaultValue("adgLocalProcedure")
				);
				metrics.addOperation
				(
						"centralSiteCalculate",
						INI.getDefaultValue("qualityMeasureCentralProcedure")
				);
				
				// get the result type
				metrics.setResultType(decode(atts, "resultType"));
				break;
			}
    	}
    	catch(Exception exc)
    	{
    		throw new SAXException(exc);
    	}
	}
}
