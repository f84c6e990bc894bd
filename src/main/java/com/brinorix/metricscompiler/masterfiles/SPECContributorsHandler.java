/*
 * Reads back the contributors file. For each metric element it looks up the contributor, then the
 * owning metric, and then registers the contributor with its weight and critical strings. All
 * other elements are ignored.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SPECContributorsHandler extends MasterHandler {
  SPECContributorsHandler(Metrics metrics) {
    super(metrics);
  }

  @Override
  public void startElement(String ns, String localName, String qName, Attributes atts)
    throws SAXException {

    switch (XMLElementName.enumOf(localName)) {
    case METRIC:
      try {
        String contributorId   = decode(atts, "contributorId");
        String contributorType = decode(atts, "contributorType");

        // Both findMetric results are discarded, so these calls matter only for their effect on
        // metrics; the owning metric is looked up last, right before addContributor.
        metrics.findMetric(contributorId, contributorType);
        metrics.findMetric(decode(atts, "id"), decode(atts, "type"));
        metrics.addContributor(
            contributorId, contributorType,
            decode(atts, "weight"),
            decode(atts, "critical"),
            "N/A");
      } catch (Exception e) {
        // Any failure is wrapped in a SAXException so that it stops the parse.
        throw new SAXException(e);
      }
      break;
    }
  }
}
