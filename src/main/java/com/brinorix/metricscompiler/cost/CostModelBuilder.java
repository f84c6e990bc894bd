/*
 * Writes the cost model definition: a config element holding the COST_CONFIG table schema and a
 * FULL_CONTENT scope whose filter limits that table to the technology ids in use. build opens the
 * output, writes the config header and a generator comment, then the table, then the scope, and
 * closes. The header and table go out as raw text through bw while the comment and scope go
 * through the XML stream writer xmlsw, so these calls must stay in this order to keep the elements
 * nested. Technology ids come from the metrics that are neither ignored nor extern, filtered by
 * whether the metrics describe a core component or a plugin.
 */
package com.brinorix.metricscompiler.cost;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class CostModelBuilder extends MarkupBuilder
{
	public void build(String path, Metrics metrics) throws FileNotFoundException, UnsupportedEncodingException, XMLStreamException, IOException
	{
		Logger logger = metrics.getLogger();
		
		open(path, logger);
		bw.write("<config name='Cost Model' version='1.1.0.3'>\r\n");
		
		xmlsw.writeComment("File generated with " + INI.getVersion());
		xmlsw.writeCharacters("\r\n");	
		
		append_COST_CONFIG();
		
		appendScopes(metrics);
		
		// The closing tag is written after appendScopes so that the scope element ends up inside
		// config.
		bw.write("</config>\r\n");
		
		close();
	}
	
	void append_COST_CONFIG() throws IOException
	{
		bw.write("<table name='COST_CONFIG'>\r\n");
		bw.write("  <column name='PROFILE_NAME' type='string' nullable='false' length='255' description='A cost profile (ex: made in france, made in india, etc.), default value is Default'/>\r\n");
		bw.write("  <column name='TECHNO_ID' type='int' nullable='false' description=' ' />\r\n");
		bw.write("  <column name='COST_VALUE_INDEX' type='int' nullable='false' description='0: cost (for an hour of work), Change effort rates: 1: low cost complexity rate, 2: average cost complexity rate, 3: high cost complexity rate, 4: very high cost complexity rate, Creation effort rates: -1: low cost complexity rate, -2: average cost complexity rate, -3: high cost complexity rate, -4: very high cost complexity rate' />\r\n");
		bw.write("  <column name='COST_NUM_VALUE' type='num' nullable='false' description='Cost value according to the COST_VALUE_INDEX' />\r\n");
		bw.write("</table>\r\n");
	}
	
	void filterAppendTechnologies(StringBuilder filterBuilder, String technologiesString)
	{
		// An empty string adds no clause, which leaves the filter attribute empty; otherwise the
		// clause is joined to any earlier ones with OR, e.g. technologies "1,102" give "(TECHNO_ID
		// IN (1,102))".
		if(technologiesString.isEmpty() == false)
		{			
			if(filterBuilder.length() > 0)
				filterBuilder.append(" OR ");
			
			filterBuilder.append("(TECHNO_ID IN (");
			filterBuilder.append(technologiesString);
			filterBuilder.append("))");
		}
	}
	
	void appendScopes(Metrics metrics) throws XMLStreamException, IOException
	{
		List<Object> technologies = new LinkedList<Object>();
												
		for(Map.Entry<Integer, Metric> entry : metrics.getMap().entrySet())
		{
			Metric metric = entry.getValue();
			if(metric.isIgnored() == true || metric.isExtern() == true)
				continue;

			for(Integer technology : metric.getTechnologies())
			{
				// Core components drop technology 0, and plugins keep only ids of 1000000 and
				// above; both checks apply if both flags are set.
				if((metrics.isCoreComponent() == true) && (technology == 0))
					continue;
				
				if((metrics.isPlugin() == true) && (technology < 1000000))
					continue;
				
				// The contains check keeps each id once, in the order it is first seen across the
				// metrics.
				if(technologies.contains(technology) == false)
					technologies.add(technology);
			}
		}

		String technologiesString = join(technologies, ",");
		StringBuilder technologiesFilterBuilder = new StringBuilder();
		
		filterAppendTechnologies(technologiesFilterBuilder, technologiesString);
		
		xmlsw.writeStartElement("scope");
		xmlsw.writeAttribute("name", "FULL_CONTENT");
		xmlsw.writeCharacters("\r\n  ");
		writeSpace();
		xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "COST_CONFIG");
		xmlsw.writeAttribute("filter", technologiesFilterBuilder.toString());
		xmlsw.writeEndElement();
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement(); // scope
		xmlsw.writeCharacters("\r\n");
	}	
}
