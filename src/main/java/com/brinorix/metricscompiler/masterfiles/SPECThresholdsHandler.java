/*
 * Reads back the thresholds file. For each metric element it selects the metric by id and type,
 * then passes the four raw threshold attribute strings to setMetricThresholds. Other elements are
 * ignored.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SPECThresholdsHandler extends MasterHandler {
  SPECThresholdsHandler(Metrics metrics) {
    super(metrics);
  }

  @Override
  public void startElement(String ns, String localName, String qName, Attributes atts)
    throws SAXException {

    switch (XMLElementName.enumOf(localName)) {
    case METRIC:
      try {
        metrics.findMetric(decode(atts, "id"), decode(atts, "type"));
        // The strings are passed on unparsed, including any "N/A" that the builder wrote.
        metrics.setMetricThresholds(
            decode(atts, "thresholdToGet1"),
            decode(atts, "thresholdToGet2"),
            decode(atts, "thresholdToGet3"),
            decode(atts, "thresholdToGet4"));
      } catch (Exception e) {
        // Any lookup or conversion failure is wrapped so that it stops the SAX parse.
        throw new SAXException(e);
      }
      break;
    }
  }
}
