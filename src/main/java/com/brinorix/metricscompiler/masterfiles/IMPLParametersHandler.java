package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the parameters master file; each <metric> selects a metric, a parameter and a filter, and
 * the nested default values are added to that filter.
 */
class IMPLParametersHandler extends MasterHandler
{
	IMPLParametersHandler(Metrics metrics)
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
				// get the metric ID and type then find the metric, insert it if necessary
				String id = decode(atts, "id");							// save for error messages
				String type = decode(atts, "type");
				metrics.findMetric(id, type);
				
				// get the parameter, insert it in the metric if necessary
				metrics.findOrAddParameter
				(
					decode(atts, "parameterType"),
					decode(atts, "parameterName"),
					decode(atts, "parameterDescription"),
					decode(atts, "parameterIndex")
				);
				
				// get the filter and its label, check if filter code is consistent with the INI file
				String filterCode = decode(atts, "filter");
				String filterLabel = decode(atts, "filterLabel");
				Integer filter = decodeInteger(atts, "filter");
				String label = INI.getFilterLabel(filter);
				// A filter code unknown to the INI file gets the file's label; a known code with a
				// different label is reported as an error, and the filter is still added.
				if (!label.equals(filterLabel))
				{
					// Compared with ==, so only the same string instance INI returns matches here.
					if (label == "NO LABEL")
					{
						// update the filter label in the INI file
						INI.setFilterLabel(filter, filterLabel);
					}
					else
					{
						// conflict with existing filter label
						metrics.error
						(
							"Metric " + id + ", filter label '" + filterLabel 
							+ "' does not match filter code '" + filterCode 
							+ "', expected " + label
						);
					}
				}
				
				// insert the filter in the parameter
				metrics.addParameterFilter(filterCode);
			}
			catch(Exception exc)
			{
				throw new SAXException(exc);
			}
			break;

		case  DEFAULT_VALUE:
		case  DEFAULT_VALUES_LIST:
			// The text buffer is reset only for these two elements; the characters collected up to
			// their end tag form the value.
			text = new StringBuilder();
			break;
		}
	}
	
	// endElement
	//
	// end of an element's content

	public void endElement(String uri, String localName, String qName) throws SAXException
	{		
		try
		{
			switch (XMLElementName.enumOf(localName))
			{
			case METRIC:
				// Run at </metric>, after the default values of this line have been added.
				metrics.checkParameterRequiredValues();
				break;
			case DEFAULT_VALUE:
				{
					String desc = text.toString();
					// "N/A" is the builder's marker for "no default value" and adds nothing.
					if (!"N/A".equals(desc))
					{
						metrics.addParameterValue(desc, "N/A");
					}
				}
				break;
			case DEFAULT_VALUES_LIST:
				{
					String desc = text.toString();
					if (!"N/A".equals(desc))
					{
						// Split on single spaces, the reverse of the builder's join.
						for (String value : desc.split(" "))
						{
							metrics.addParameterValue(value, "N/A");
						}
					}
				}
				break;
			default:
				break;
			}
		}
		catch(Exception exc)
		{
			throw new SAXException(exc);
		}
	}	
}
