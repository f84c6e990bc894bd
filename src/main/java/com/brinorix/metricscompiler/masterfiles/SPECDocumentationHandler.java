/*
 * Reads the documentation file back into the metrics. A metric element selects the metric by id
 * and type and remembers its section attribute. Every other element is treated as a language: its
 * start begins a fresh text buffer, and its end stores the buffered text as that language's
 * documentation for the remembered section.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SPECDocumentationHandler extends MasterHandler {
  /**
   * Set by the latest metric element and read by endElement for each language child that follows;
   * children therefore rely on the metric element coming first.
   */
  String section;

  SPECDocumentationHandler(Metrics metrics) {
    super(metrics);
  }

  @Override
  public void startElement(String ns, String localName, String qName, Attributes atts)
    throws SAXException {

    switch (XMLElementName.enumOf(localName)) {
    case METRIC:
      try {
        metrics.findMetric(decode(atts, "id"), decode(atts, "type"));
        section = decode(atts, "section");
      } catch (Exception e) {
        throw new SAXException(e);
      }
      break;
    default:
      // The default branch also runs for root and metrics, which only resets a buffer that
      // endElement never stores for them.
      setText(new StringBuilder());
      break;
    }
  }

  @Override
  public void endElement(String ns, String localName, String qName)
    throws SAXException {

    switch (XMLElementName.enumOf(localName)) {
    case METRIC:
    // Structural elements carry no documentation text, so their end is ignored.
    case ROOT:
    case METRICS:
      break;
    default:
      try {
        metrics.setMetricDocumentation(localName, section, getText().toString());
        // The buffer is cleared once stored, so text cannot spill into the next language element.
        setText(null);
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }
  }
}
