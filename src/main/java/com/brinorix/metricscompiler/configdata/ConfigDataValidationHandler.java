/*
 * Runs a configuration data XML document through a check of its values and loads nothing. Row and
 * table elements are skipped, and every other element starts a fresh inherited text buffer. When a
 * known leaf element closes, its formatted text goes to the inherited integer, number or double
 * decoder.
 */
package com.brinorix.metricscompiler.configdata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ConfigDataValidationHandler extends ConfigHandler
{
	ConfigDataValidationHandler()
	{
		// No metrics model is passed, so nothing read here can be stored.
		super(null);
	}

	@Override	
	public void startElement(String ns, String localName, String qName, Attributes atts)
	{
		// Container elements open no buffer. Any other element replaces the buffer, so text from
		// an earlier element never carries over.
		switch (XMLElementName.enumOf(qName))
		{
			case DATA:	
			case DSS_METRIC_DESCRIPTIONS:
			case DSS_METRIC_PARAM_TYPES:
			case DSS_METRIC_PARAM_VALUES:
			case DSS_METRIC_TYPE_TREES:
			case DSS_METRIC_VALUE_TYPES:
			case DSS_METRIC_STATUS_THRESHOLDS:
			case DSS_METRIC_TYPES:
				break;

			default :
				text = new StringBuilder();
				break;
		}
	}

	@Override	
	public void endElement(String ns, String localName, String qName) throws SAXException
	{
		switch (XMLElementName.enumOf(qName))
		{
			case DATA:	
			case DSS_METRIC_DESCRIPTIONS:
			case DSS_METRIC_PARAM_TYPES:
			case DSS_METRIC_PARAM_VALUES:
			case DSS_METRIC_TYPE_TREES:
			case DSS_METRIC_VALUE_TYPES:
			case DSS_METRIC_STATUS_THRESHOLDS:
			case DSS_METRIC_TYPES:
			{
				break;
			}
			
			case METRIC_ID :
			case PARAM_INDEX :
			case OBJECT_TYPE_ID :
			case PARAM_TYPE :
			case PARAM_ORDER :
			case METRIC_GROUP :
			case METRIC_OPTIONS :			
			case SCOPE_ID :
			case PROPERTY_ID :			
			case METRIC_PARENT_ID :
			case AGGREGATE_WEIGHT :
			case METRIC_CRITICAL :
			case METRIC_VALUE_INDEX :
			case METRIC_AGGREGATE_OPERATOR :
			case METRIC_AGGREGATE_OPERATOR_2:
			case METRIC_VALUE_TYPE:
			case METRIC_TYPE :
			case STATUS:
			{
				decodeInteger(format(text.toString()));
				text = null;
				break;
			}
			
			case PARAM_NUM_VALUE :
			{
				decodeNumber(format(text.toString()));
				text = null;
				break;
			}
							
			case METRIC_DEPENDS_ON :
			{
				String content = format(text.toString());
				// The value is a comma-separated list that is checked item by item. For example,
				// "12,15" is split into "12" and "15", and each is decoded as an integer. A null
				// from format skips the check.
				if (content != null) for (String anInteger:content.split(","))
					decodeInteger(anInteger);

				text = null;	
				break;
			}
							
			case THRESHOLD_1 :
			case THRESHOLD_2 :
			case THRESHOLD_3 :
			case THRESHOLD_4 :
			{
				decodeDouble(format(text.toString()));
				text = null;	
				break;
			}
									
			default :
			{
				// Elements not listed above are not checked, and their buffer is only dropped.
				text = null;
			}
		}
	}
}
