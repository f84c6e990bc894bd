/*
 * Writes an XML file whose root holds one empty metric element per technology for each enabled
 * quality rule metric. build walks the metrics map, skips metrics that are disabled or of another
 * type, and reads the reserved parameters at positions -1 to -4. The filters of the scope
 * parameter, or failing that of the diagnosis parameter, decide which technologies get an element.
 * writeElement writes through the xmlsw writer that open sets up, so it must run between open and
 * close.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A {@link MarkupBuilder} that can write a quality rule xml file for implementations 
 */
class IMPLQualityRuleAddonsBuilder extends MarkupBuilder {
  public void build(String path, Metrics metrics) throws FileNotFoundException, XMLStreamException,
      UnsupportedEncodingException, IOException {

    // Returns before open, so no file is created when the metrics hold no required quality rule
    // type.
    if (!isRequiredMetricType(metrics, MetricType.QUALITY_RULE)) {
      return;
    }

    open(path);

    xmlsw.writeStartElement("root");

    for (Map.Entry<Integer, Metric> entry : metrics.getMap().entrySet()) {
      Metric metric = entry.getValue();

      if (!metric.isEnabledAsNotIgnored()) {
        continue;
      }

      MetricType type = metric.getMetricType();
      if (type != MetricType.QUALITY_RULE) {
        continue;
      }

      Integer id = entry.getKey();

      // Each parameter's filters map a technology key to a value list, and only the first entry is
      // used; a metric with neither a scope nor a diagnosis parameter yields no element.
      Parameter scopeIDParameter = metric.getParameterAt(-1);
      Parameter propertyIDParameter = metric.getParameterAt(-2);
      Parameter diagnosisNameParameter = metric.getParameterAt(-3);
      Parameter totalNameParameter = metric.getParameterAt(-4);

      // The scope branch wins when both kinds are present, so the diagnosis names of such a metric
      // are not written.
      if (scopeIDParameter != null) {
        // This is a combo scope/property metric
        // Let's write an item for each tech ID the metric is active on

        for (Map.Entry<Integer, ArrayList<Object>> scope : scopeIDParameter.getFilters().entrySet()) {
          Integer technology = scope.getKey();
          
          Integer scopeId = (Integer)scope.getValue().get(0);

          // The property parameter must exist and hold the same technology key as the scope entry,
          // since both lookups are dereferenced without checks.
          ArrayList<Object> property = propertyIDParameter.getFilters().get(technology);
          Integer propertyId = (Integer)property.get(0);

          writeElement(id, type, metric, scopeId, propertyId, null, null, technology);
          writeSpace();
        }
      } else if(diagnosisNameParameter != null) {
        // This is a diagnosis/total procedure metric
        
        for (Map.Entry<Integer, ArrayList<Object>> scope : diagnosisNameParameter.getFilters().entrySet()) {
          Integer technology = scope.getKey();
          
          String diagnoseProcedureName = (String)scope.getValue().get(0);

          // Likewise, the total parameter must carry a filter for every technology of the
          // diagnosis parameter.
          String totalProcedureName = (String)totalNameParameter.getFilters().get(technology).get(0);

          writeElement(id, type, metric, null, null, diagnoseProcedureName, totalProcedureName, technology);
          writeSpace();
        }
      }
    }

    // This newline puts the closing root tag on its own line after the last indented element.
    xmlsw.writeCharacters("\r\n");
    xmlsw.writeEndElement();

    close();
  }

  /**
   * Writes one self-closing metric element; the pair that does not apply is passed as null and
   * rendered by attributeToString, except scopeLabel, which becomes N/A.
   */
  void writeElement(Integer id, MetricType type, Metric metric, Integer scopeId, Integer propertyId, String diagnoseProcedureName,
      String totalProcedureName, Integer technology) throws XMLStreamException {
    // Each element starts on a new line indented by two spaces, because the stream writer adds no
    // formatting of its own.
    xmlsw.writeCharacters("\r\n  ");

    xmlsw.writeEmptyElement("metric");
    xmlsw.writeAttribute("id", id.toString());
    xmlsw.writeAttribute("type", type.toString());
    
    String originalName = metric.getStringProperty("originalName");
    // A missing originalName is written as an empty attribute rather than left out.
    xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
    
    xmlsw.writeAttribute("filter", attributeToString(technology));
    xmlsw.writeAttribute("filterLabel", attributeToString(INI.getFilterLabel(technology)));
    xmlsw.writeAttribute("scopeID", attributeToString(scopeId));
    xmlsw.writeAttribute("scopeLabel", scopeId == null ? "N/A" : INI.getSetLabel(scopeId));
    xmlsw.writeAttribute("propertyID", attributeToString(propertyId));
    xmlsw.writeAttribute("localSiteDiagnose", attributeToString(diagnoseProcedureName));
    xmlsw.writeAttribute("localSiteCountTotal", attributeToString(totalProcedureName));
  }
}
