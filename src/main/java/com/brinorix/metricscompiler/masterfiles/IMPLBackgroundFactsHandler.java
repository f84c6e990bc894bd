package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the background-fact master file back; execution location, operation and result type come
 * from INI defaults, not from the file's attributes.
 */
class IMPLBackgroundFactsHandler extends MasterHandler
{
	IMPLBackgroundFactsHandler(Metrics metrics)
	{
		super(metrics);
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts) 
		throws SAXException 
	{		
		switch (XMLElementName.enumOf(localName))
		{
		case METRIC:
			try
			{
				// get the metric ID and type, add it to the metrics
				String id = decode(atts, "id");
				String type = decode(atts, "type");
				
				String parentId = decode(atts, "parentId");
				// Parent and child link are registered before findMetric(id, type), so the metric
				// joins the hierarchy before its properties are set.
				if (parentId != null)
				{
					// get the parent type,
					String parentType = decode(atts, "parentType");
					
					// find the parent metric if it exists, or add it to the list
					metrics.findMetric(parentId, parentType);
					
					// add the child metric to the hierarchy
					metrics.addChild(id, type, "N/A");
				}
				
				// get or add the metric in the metrics
				metrics.findMetric(id, type);
				
				// get the metric's execution location
				metrics.setMetricProperty
				(
					"executionLocation", 
					INI.getDefaultValue("backgroundFactExecutionLocation")
				);
				
				// the operations for all background facts are fixed defaults
				metrics.addOperation
				(
					"centralSiteCalculate", 
					INI.getDefaultValue("backgroundFactCentralProcedure")
				);
				
				// the result type for all background facts is the INI default
				metrics.setResultType(INI.getDefaultValue("backgroundFactResultType"));
			}
			catch(Exception exc)
			{
				// Any failure is wrapped so the SAX parser stops on the first bad <metric>.
				throw new SAXException(exc);
			}
			break;
		}
	}
}
