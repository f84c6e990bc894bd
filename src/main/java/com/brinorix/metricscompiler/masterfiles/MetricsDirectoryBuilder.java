/*
 * Writes the metrics directory: one empty `<metric>` element per metric, with extern metrics first
 * and all others after them. Null values are written as "N/A", which MasterHandler reads back as
 * null. As a side effect, writing a metric that has no originalName stores the English "name"
 * documentation as that property, for later builders to use.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class MetricsDirectoryBuilder extends MarkupBuilder {

	public void writeMetric(Metric metric, Metrics cache) 
			throws XMLStreamException, IOException {
		// Disabled metrics are left out, except the one with id -1, which is always written.
		if (!metric.isEnabled() && metric.getId() != -1)
			return;
		
		// 1. get property 'originalName', if empty get 'name' English documentation
		String name = metric.getStringProperty("originalName");
		if (name == null) {
			Map<String, String> documentation = metric.getEnglishDocumentation();
			name = documentation.get("name");
			// The name is stored back on the metric so that later builders reading "originalName"
			// get the same value.
			metric.setAnyProperty("originalName", name);
		}
		// Extern metrics are written with "N/A" for active and detached, which is what
		// MetricsDirectoryHandler expects for metrics defined elsewhere.
		Boolean active = metric.isExtern()? null: (Boolean) metric.getAnyProperty("active");
		Boolean detached = metric.isExtern()? null: metric.isDetached();
		Boolean ignored = (Boolean) metric.getAnyProperty("ignored");
		
		xmlsw.writeCharacters("\r\n  ");
		xmlsw.writeEmptyElement("metric");
		// The extern flag is written only for a core component; otherwise extern metrics appear
		// without it.
		if (metric.isExtern() && cache.isCoreComponent())
			xmlsw.writeAttribute("extern", "true");
		xmlsw.writeAttribute("id", metric.getId().toString());
		xmlsw.writeAttribute("type", metric.getType() != null? metric.getType(): "N/A");
		xmlsw.writeAttribute("originalName", name != null? name: "N/A");
		xmlsw.writeAttribute("active", active != null? active.toString(): "N/A");
		xmlsw.writeAttribute("detached", detached != null? detached.toString(): "N/A");	
		xmlsw.writeAttribute("ignored", ignored != null? ignored.toString(): "N/A");
		writeSpace();
	}
	
	public void build(String path, Metrics metrics) 
			throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {
		Logger logger = metrics.getLogger();
		
		open(path, logger);
		writeRootElement(metrics);

		// 1. Extern metrics first
		for (Map.Entry<Integer, Metric> dict: metrics.getMap().entrySet()) {
			Metric metric = dict.getValue();
			if (!metric.isExtern())
				continue;
			writeMetric(metric, metrics);
		}
		
		// 2. Non-extern metrics later
		for (Map.Entry<Integer, Metric> dict: metrics.getMap().entrySet()) {
			Metric metric = dict.getValue();
			if (metric.isExtern())
				continue;
			writeMetric(metric, metrics);
		}

		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();
		close();
	}
	
}
