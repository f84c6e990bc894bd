/*
 * Writes an XML file with one <metric> element for each filter of each indexed parameter of each
 * enabled metric. It copies the parameter's name, type, index, filter code, INI filter label and
 * description into attributes, and nests defaultValue and defaultValuesList children. The writer
 * is opened before the try block and closed in the finally block, so it is released even when a
 * write throws.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class IMPLParametersBuilder extends MarkupBuilder
{		
	
	public void build(String fileName, Metrics metrics) 
		throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException
	{
			
		// create the XML writer, write the standard XML prologue
		Logger   logger = metrics.getLogger();
		// open creates the xmlsw writer that every later write uses; it is outside the try, so
		// close runs only after opening succeeded.
		open(fileName, logger);
		try {
		
		// write the root element
		writeRootElement(metrics);
		
		// for each enabled metric, write a <metric> 
		for (Map.Entry<Integer, Metric> entry : metrics.getMap().entrySet())
		{
			Metric metric = entry.getValue();
			if (!metric.isEnabled())
			{
				continue;
			}
			
			Integer id = entry.getKey();
			String type = metric.getType();
			
			// for each parameter with an index >= 0, write a single line
			for (Parameter parameter : metric.getAllParameters())
			{
				// Parameters with a negative index produce no output at all.
				if (parameter.getIndex() < 0)
				{
					continue;
				}
				
				// get the filters list
				Map<Integer, ArrayList<Object>> filters = parameter.getFilters();
				// Each filter code yields its own element, so a parameter with filters 1 and 2
				// gives two elements with the same id and parameterName, and one with no filters
				// gives none.
				List<Integer> filterCodeList = new ArrayList<Integer>(filters.keySet());
				for (Integer filterCode : filterCodeList)
				{
					ArrayList<Object> defaultValues = filters.get(filterCode);
					
					// write the <metric> tag
					xmlsw.writeCharacters("\r\n  ");
					xmlsw.writeStartElement("metric");
					xmlsw.writeAttribute("id", 				id.toString());
					xmlsw.writeAttribute("type", 			type); 
					String originalName = metric.getStringProperty("originalName");
					xmlsw.writeAttribute("originalName", 	originalName == null ? "" : originalName);
					xmlsw.writeAttribute("parameterName",	attributeToString(parameter.getName()));
					xmlsw.writeAttribute("parameterType",	attributeToString(parameter.getType()));
					xmlsw.writeAttribute("parameterIndex",	attributeToString(parameter.getIndex()));
					xmlsw.writeAttribute("filter",			attributeToString(filterCode));
					// The label comes from the INI table for this code; the parameters handler
					// compares it with the label when the file is read back.
					xmlsw.writeAttribute("filterLabel", 	INI.getFilterLabel(filterCode));
					xmlsw.writeAttribute("parameterDescription",attributeToString(parameter.getDescription()));
					
					// is this a list type ?
					if (parameter.getType().endsWith("-list"))
					{
						// yes, write the list of default values
						xmlsw.writeCharacters("\r\n    ");
						// For list types, defaultValue is fixed to N/A and all values go into
						// defaultValuesList joined by spaces, e.g. [1, 2, 3] becomes "1 2 3",
						// which the handler splits on single spaces.
						xmlsw.writeStartElement("defaultValue");
						xmlsw.writeCharacters("N/A");
						xmlsw.writeEndElement();
						
						xmlsw.writeCharacters("\r\n    ");
						xmlsw.writeStartElement("defaultValuesList");
						xmlsw.writeCharacters(defaultValues.isEmpty() ? "N/A" : join(defaultValues," "));
						xmlsw.writeEndElement();
					}
					else
					{
						// no, write only the initial default value or N/A
						xmlsw.writeCharacters("\r\n    ");
						xmlsw.writeStartElement("defaultValue");
						// Only the first default value is written, and an empty list gives N/A.
						xmlsw.writeCharacters(defaultValues.isEmpty() ? "N/A" : defaultValues.get(0).toString());
						xmlsw.writeEndElement();
						
						// no default values list
						xmlsw.writeCharacters("\r\n    ");
						xmlsw.writeStartElement("defaultValuesList");
						xmlsw.writeCharacters("N/A");
						xmlsw.writeEndElement();
					}
					xmlsw.writeCharacters("\r\n  ");
					xmlsw.writeEndElement();
				}
			}
		}
		xmlsw.writeCharacters("\r\n");
		// Closes the root element opened by writeRootElement.
		xmlsw.writeEndElement();
		
		} finally {
		// close the XML writer
		close(); 
		}
	}
}
