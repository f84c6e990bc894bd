/*
 * Writes the cost data file: a DATA element tagged with the Cost Model name and version, holding
 * one COST_CONFIG record per technology id and value index. For each entry of metrics.getCosts()
 * the loop writes nine records. Each record holds the fixed profile Default, the entry's key as
 * TECHNO_ID, the index, and the matching CostSettings value, so two technologies give 18 records.
 * The model name and version match the config element that CostModelBuilder writes.
 */
package com.brinorix.metricscompiler.cost;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class CostsConfigBuilder extends MarkupBuilder
{
	public void build(String path, Metrics metrics) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException
	{
		Logger logger = metrics.getLogger();
		
		open(path, logger);
		
		xmlsw.writeStartElement("DATA");
		xmlsw.writeAttribute("model", "Cost Model");
		xmlsw.writeAttribute("version", "1.1.0.3");
		
		Map<Integer, CostSettings> costs = metrics.getCosts();
		
		for(Map.Entry<Integer, CostSettings> dict : costs.entrySet())
		{
			CostSettings costSettings = dict.getValue();
						
			// one COST_CONFIG row per COST_VALUE_INDEX (-4..-1 creation rates, 0 cost, 1..4 change rates)
			for(int index=-4; index<=4; index++)
			{
				// The switch covers every index the loop produces, so this initial value is always
				// replaced; Double.toString then prints it, e.g. 1.5 as "1.5" and an unset rate as
				// "0.0".
				Double value = 0.;

				// The line breaks and writeSpace calls only lay out the text; each record is
				// closed by its own writeEndElement at the bottom of the loop.
				xmlsw.writeCharacters("\r\n");
				writeSpace();

				xmlsw.writeStartElement("COST_CONFIG");
				xmlsw.writeCharacters("\r\n");
				writeSpace();
				writeSpace();

				xmlsw.writeStartElement("PROFILE_NAME");
				xmlsw.writeCharacters("Default");
				xmlsw.writeEndElement();
				xmlsw.writeCharacters("\r\n");
				writeSpace();
				writeSpace();

				xmlsw.writeStartElement("TECHNO_ID");
				xmlsw.writeCharacters(dict.getKey().toString());
				xmlsw.writeEndElement();
				xmlsw.writeCharacters("\r\n");
				writeSpace();
				writeSpace();

				xmlsw.writeStartElement("COST_VALUE_INDEX");
				xmlsw.writeCharacters(String.valueOf(index));
				xmlsw.writeEndElement();
				xmlsw.writeCharacters("\r\n");
				writeSpace();
				writeSpace();

				xmlsw.writeStartElement("COST_NUM_VALUE");
				switch(index)
				{
				case -4: value = costSettings.getVeryHighComplexityCreationEffortRate();
					break;
				case -3: value = costSettings.getHighComplexityCreationEffortRate();
					break;
				case -2: value = costSettings.getModerateComplexityCreationEffortRate();
					break;
				case -1: value = costSettings.getLowComplexityCreationEffortRate();
					break;
				case 0: value = costSettings.getCost();
					break;
				case 1: value = costSettings.getLowComplexityChangeEffortRate();
					break;
				case 2: value = costSettings.getModerateComplexityChangeEffortRate();
					break;
				case 3: value = costSettings.getHighComplexityChangeEffortRate();
					break;
				case 4: value = costSettings.getVeryHighComplexityChangeEffortRate();
					break;
				}
				xmlsw.writeCharacters(value.toString());
				xmlsw.writeEndElement();
				xmlsw.writeCharacters("\r\n");
				writeSpace();

				xmlsw.writeEndElement();
 			}
		}
		// The final newline and closing tag run once, after all entries, so an empty cost map
		// still gives an empty DATA element.
		xmlsw.writeCharacters("\r\n");		
		xmlsw.writeEndElement();		
		close();
	}
}
