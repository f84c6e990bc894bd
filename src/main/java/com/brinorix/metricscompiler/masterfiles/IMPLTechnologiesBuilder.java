/*
 * Writes an XML file that lists the technology filter of each enabled quality-rule metric in the
 * cache. Rules that are technology-specific or extern get one empty `<metric>` element per
 * technology. Any other rule gets a single element with filter 0. The calls run in a fixed order:
 * open, writeRootElement, the elements, writeEndElement, then close.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class IMPLTechnologiesBuilder extends MarkupBuilder {

	public void build(String path, Metrics cache) 
			throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {
		Logger logger = cache.getLogger();
		open(path, logger);
		writeRootElement(cache);		
		
		for (Map.Entry<Integer, Metric> dict: cache.getMap().entrySet()) {

			// X. <metric> element
			Metric metric = dict.getValue();
			if (!metric.isEnabled())
				continue;
			
			// B. Quality Rule ?
			MetricType type = metric.getMetricType();
			Integer id = dict.getKey();
			// Only quality rules appear in this file, so every other metric type is skipped even
			// when it is enabled.
			if (type != MetricType.QUALITY_RULE)
				continue;
			
			// C. No technologies?
			if (!metric.isTechnologySpecific() && !metric.isExtern()) {
				// A rule that is neither technology-specific nor extern gets one row with filter 0
				// and whatever label INI holds for code 0.
				xmlsw.writeCharacters("\r\n  ");
				xmlsw.writeEmptyElement("metric");
				xmlsw.writeAttribute("id", id.toString());
				xmlsw.writeAttribute("type", metric.getType());
			    String originalName = metric.getStringProperty("originalName");
			    // A missing originalName is written as an empty string, not "N/A", so
			    // MasterHandler.decodeOptional later reads it back as "" rather than null.
			    xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
			    xmlsw.writeAttribute("filter", "0");
			    xmlsw.writeAttribute("filterLabel", INI.getFilterLabel(0));
			    writeSpace();	
			    continue;
			}

			// D. One entry per technology, sorted by technology ID
			List<Integer> technologies = new ArrayList<Integer>(metric.getTechnologies());
			// Sorting makes the output stable whatever order the technologies come in; for example
			// {7, 3} gives a row with filter 3 and then one with filter 7.
			Collections.sort(technologies);
			for (Integer technoID: technologies) {
				xmlsw.writeCharacters("\r\n  ");
				xmlsw.writeEmptyElement("metric");
				xmlsw.writeAttribute("id", metric.getId().toString());
				xmlsw.writeAttribute("type", metric.getType());
			    String originalName = metric.getStringProperty("originalName");
			    xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
			    xmlsw.writeAttribute("filter", technoID.toString());
			    xmlsw.writeAttribute("filterLabel", INI.getFilterLabel(technoID));
			    writeSpace();	 
			}
		}
		xmlsw.writeCharacters("\r\n");
		// Each `<metric>` is written as an empty element and so leaves nothing open, which means
		// this call closes the root element.
		xmlsw.writeEndElement();
		close();
	}

}
