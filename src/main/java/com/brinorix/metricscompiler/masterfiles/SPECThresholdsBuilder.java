/*
 * Writes one empty metric element with four threshold attributes for each enabled, non-extern
 * quality rule, quality measure or quality distribution category. A quality rule whose first
 * threshold is unset gets the default values, and a warning is logged. Any threshold still unset
 * is written as "N/A". The calls run in a fixed order: open, root element, entries, end of root,
 * close. SPECThresholdsHandler reads these attributes back.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class SPECThresholdsBuilder extends MarkupBuilder {
  public void build(String path, Metrics metrics)
    throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {

    Logger logger = metrics.getLogger();
    open(path, logger);
    // The same default array is used for every rule that needs it.
    Double[] defaultRuleThresholds = new Double[] {10.0, 70.0, 90.0, 99.0};

    writeRootElement(metrics);

    for (Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) {
      Metric metric = dict.getValue();
      if (!metric.isEnabledAsNotExtern()) {
        continue;
      }

      MetricType type = metric.getMetricType();
      // The map key is used only in the warning text; the written id comes from the metric itself.
      Integer id = dict.getKey();
      switch(type) {

      case QUALITY_RULE:
      case QUALITY_MEASURE:
      case QUALITY_DISTRIBUTION_CATEGORY:
        // Indexes 0 to 3 are read below, so the array must hold at least four entries.
        Double[] thresholds = metric.getThresholds();

        // The empty branch keeps the metric's own thresholds. Defaults are used only for a quality
        // rule whose first threshold is null. For example, a rule with [null, null, null, null] is
        // written as "10.0", "70.0", "90.0" and "99.0". A quality measure with the same array
        // keeps it and writes "N/A" four times.
        if (thresholds[0] != null || type != MetricType.QUALITY_RULE) {
        } else {
          thresholds = defaultRuleThresholds;
          metrics.warning("Metric " + id + ": set thresholds to " + Arrays.toString(thresholds));
        }

        xmlsw.writeCharacters("\r\n  ");
        xmlsw.writeEmptyElement("metric");
        xmlsw.writeAttribute("id", metric.getId().toString());
        xmlsw.writeAttribute("type", metric.getType());
        String originalName = metric.getStringProperty("originalName");
        xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
        xmlsw.writeAttribute("thresholdToGet1",
                             thresholds[0] != null ? thresholds[0].toString() : "N/A");
        xmlsw.writeAttribute("thresholdToGet2",
                             thresholds[1] != null ? thresholds[1].toString() : "N/A");
        xmlsw.writeAttribute("thresholdToGet3",
                             thresholds[2] != null ? thresholds[2].toString() : "N/A");
        xmlsw.writeAttribute("thresholdToGet4",
                             thresholds[3] != null ? thresholds[3].toString() : "N/A");
        writeSpace();

        break;
      }
    }

    xmlsw.writeCharacters("\r\n");
    xmlsw.writeEndElement();
    close();
  }
}
