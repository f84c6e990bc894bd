package com.brinorix.metricscompiler.configdata;

import org.xml.sax.SAXException;

/**
 * This SAX exception is raised by ConfigDataDetectionHandler when a .cfdata
 * file cannot be recognized.
 */
class ConfigDataDetectionFailed extends SAXException {

  /**
   * Serializable through SAXException; the marker carries no state, so the version stays fixed.
   */
  private static final long serialVersionUID = 1L;
}
