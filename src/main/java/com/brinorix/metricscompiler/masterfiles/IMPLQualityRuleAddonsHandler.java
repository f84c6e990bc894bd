/*
 * Reads metric elements from a quality rule addon file and attaches reserved parameters to the
 * matching metric in the shared Metrics. For each element it selects the metric with findMetric,
 * then adds either the scope and property ID parameters or the diagnosis and total procedure name
 * parameters, giving each the element's filter and value. addParameterFilter and addParameterValue
 * name no parameter, so each must follow the findOrAddParameter call it belongs to.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A {@link MasterHandler} that fills in a {@link Metrics} with the content of
 * an implementation quality rule file
 */
class IMPLQualityRuleAddonsHandler extends MasterHandler {

  IMPLQualityRuleAddonsHandler(Metrics metrics) {
    super(metrics);
  }

  @Override
  public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
    try {
      // Elements other than metric fall to the default branch and are ignored.
      switch (XMLElementName.enumOf(localName)) {
      case METRIC:
        String type = decode(atts, "type");
        String id = decode(atts, "id");

        metrics.findMetric(id, type);

        String scopeID = decode(atts, "scopeID");
        String propertyID = decode(atts, "propertyID");
        
        String localSiteDiagnose = decode(atts, "localSiteDiagnose");
        String localSiteCountTotal = decode(atts, "localSiteCountTotal");

        String filter = decode(atts, "filter");

        // Both IDs must be present to take this branch; with only scopeID set and no diagnosis
        // pair, control reaches the invalid addon error.
        if (scopeID != null && propertyID != null) {
          if(localSiteDiagnose != null || localSiteCountTotal != null) {
            metrics.fatal("Metric " + id + ": a quality rule addon cannot define both pairs of scopeID/propertyId and localSiteDiagnose/localSiteCountTotal");
          }
          
          metrics.findOrAddParameter("integer", "[Scope ID]", "Reserved parameter", "-1");
          metrics.addParameterFilter(filter);
          metrics.addParameterValue(scopeID, "0");

          metrics.findOrAddParameter("integer", "[Property ID]", "Reserved parameter", "-2");
          metrics.addParameterFilter(filter);
          metrics.addParameterValue(propertyID, "0");
        } else if(localSiteDiagnose != null && localSiteCountTotal != null) { 
          // Reachable here when exactly one ID comes with both procedure names, for example
          // scopeID together with localSiteDiagnose and localSiteCountTotal.
          if(scopeID != null || propertyID != null) {
            metrics.fatal("Metric " + id + ": a quality rule addon cannot define both pairs of scopeID/propertyId and localSiteDiagnose/localSiteCountTotal");
          }
          
          metrics.findOrAddParameter("text", "[Diagnosis Procedure Name]", "Reserved parameter", "-3");
          metrics.addParameterFilter(filter);
          metrics.addParameterValue(localSiteDiagnose, "0");

          metrics.findOrAddParameter("text", "[Total Procedure Name]", "Reserved parameter", "-4");
          metrics.addParameterFilter(filter);
          metrics.addParameterValue(localSiteCountTotal, "0");
        } else {
          metrics.fatal("Metric " + id + ": invalid addon definition");
        }
        
        break;
        
      default:
        break;
      }
    } catch (Exception e) {
      // Wrapping every failure in SAXException lets it leave startElement, whose signature allows
      // only that checked type.
      throw new SAXException(e);
    }
  }
}
