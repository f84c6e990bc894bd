/*
 * Loads DSS_METRIC_DESCRIPTIONS rows from XML into the metrics model. A row element opens a column
 * map, and each child element stores its text under its tag name. When the row closes, the map
 * becomes a DssMetricDescriptionsDao, which loads the text as metric documentation. Elements
 * outside a row are ignored.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigDescHandler extends ConfigHandler
{
	/**
	 * Holds the columns of the row being read. It is null between rows, which turns off buffering
	 * and storing.
	 */
	Map<String,String> content = null;
	
	ConfigDescHandler(Metrics metrics)
	{
		super(metrics);
	}
	
	@Override	
	public void startDocument()
	{
	}

	@Override	
	public void startElement(String ns, String localName, String qName, Attributes atts)
	{
		switch (XMLElementName.enumOf(qName))
		{	
			case DSS_METRIC_DESCRIPTIONS:
			{
				content = new HashMap<String, String>();
				break;
			}
			
			default :
			{
				if (content != null)
					text = new StringBuilder();
			}
		}
	}

	@Override	
	public void endElement(String ns, String localName, String qName) throws SAXException
	{
		switch (XMLElementName.enumOf(qName))
		{
			case DSS_METRIC_DESCRIPTIONS:
			{
		        try
				{
					DssMetricDescriptionsDao dao = new DssMetricDescriptionsDao(
			        		content.get("METRIC_ID"),
			        		content.get("DESCRIPTION_TYPE_ID"),
			        		content.get("LANGUAGE"),
			        		content.get("METRIC_DESCRIPTION")
			        		);

			        dao.load(metrics);
				}
				catch (Exception e)
				{
					// A load failure is wrapped so that parsing stops with the cause attached.
					throw new SAXException(e);
				}
		      
				content = null;
				text = null;
				break;
			}
			
			default :
			{
				if (content == null) return;
				// The key is the tag name, so <LANGUAGE>ENGLISH</LANGUAGE> stores "LANGUAGE"
				// mapped to "ENGLISH", which the row end reads back. The raw text is stored
				// without format.
				content.put(qName, text.toString());
				text = null;
			}
		}
	}
}
