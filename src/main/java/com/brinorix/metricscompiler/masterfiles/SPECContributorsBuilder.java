/*
 * Writes an XML file that pairs each enabled business or technical criterion with each of its
 * enabled contributors. Every pair becomes one empty metric element. Its attributes hold the
 * criterion's id, type and originalName, then the contributor's id, type and originalName, then
 * the critical flag and the weight. build runs in a fixed order: it opens the output, writes the
 * root element, walks the metrics map in that map's iteration order, ends the root element and
 * closes the output. SPECContributorsHandler reads these attributes back.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class SPECContributorsBuilder extends MarkupBuilder {
  public void build(String path, Metrics metrics)
    throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {

    Logger logger = metrics.getLogger();
    open(path, logger);
    writeRootElement(metrics);

    for (Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) {
      Metric metric = dict.getValue();
      MetricType type = metric.getMetricType();
      // A disabled criterion is dropped before the type switch, so none of its contributors are
      // written, even enabled ones.
      if (!metric.isEnabled()) {
        continue;
      }
      // Only the two criterion types produce output; every other metric type falls out of the
      // switch and writes nothing.
      switch(type) {
      case BUSINESS_CRITERION:
      case TECHNICAL_CRITERION:
        for (Contributor contrib : metric.getAllContributors()) {
          Metric contribMetric = contrib.getMetric();
          // A disabled contributor drops only its own element; the criterion's other contributors
          // are still written.
          if (! contribMetric.isEnabled()) {
            continue;
          }
          // The line break and two spaces put each element on its own indented line.
          xmlsw.writeCharacters("\r\n  ");
          xmlsw.writeEmptyElement("metric");
          xmlsw.writeAttribute("id", metric.getId().toString());
          xmlsw.writeAttribute("type", metric.getType());
          String originalName = metric.getStringProperty("originalName");
          // A missing originalName is written as an empty attribute rather than being left out, so
          // every element carries the same attribute set.
          xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
          xmlsw.writeAttribute("contributorId", contribMetric.getId().toString());
          xmlsw.writeAttribute("contributorType", contribMetric.getType());
          String contributorOriginalName = contribMetric.getStringProperty("originalName");
          xmlsw.writeAttribute("contributorOriginalName", contributorOriginalName == null ? "" : contributorOriginalName);
          // Boolean.toString writes "true" or "false", and the weight is written as a plain
          // decimal integer.
          xmlsw.writeAttribute("critical", Boolean.toString(contrib.getCritical()));
          xmlsw.writeAttribute("weight", Integer.toString(contrib.getWeight()));
          writeSpace();
        }
        break;
      }
    }

    xmlsw.writeCharacters("\r\n");
    xmlsw.writeEndElement();
    close();
  }
}
