/*
 * Writes an XML file with one metric element per documentation section of each enabled, non-extern
 * metric. Each element holds one child per language that has text for that section, and the
 * language key is used as the child's element name. Section names come from the English
 * documentation keys in sorted order, so every metric lists its sections in the same alphabetical
 * order whatever order the documentation map holds. The calls run in a fixed order: open, root
 * element, entries, end of root, close. SPECDocumentationHandler rebuilds the documentation from
 * this layout.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

class SPECDocumentationBuilder extends MarkupBuilder {
  public void build(String path, Metrics metrics)
    throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException {

    Logger logger = metrics.getLogger();
    open(path, logger);
    writeRootElement(metrics);

    for (Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) {
      Metric metric = dict.getValue();
      // skip disabled and extern metrics
      if (!metric.isEnabledAsNotExtern()) {
        continue;
      }
      // skip metrics whose parent has id 60002
      if (metric.getParent() != null) {
        // The id is compared with a numeric literal, so a boxed id is unboxed for the test.
        if (metric.getParent().getId() == 60002) {
          continue;
        }
      }

      // if a name is not defined, then set `originalName` as name
      Map<String, String> documentation = metric.getEnglishDocumentation();
      if (documentation.get("name") == null) {
        documentation.put("name", metric.getStringProperty("originalName"));
      }

      // sort the keys in the English documentation
      List<String> sections = new ArrayList<>(metric.getEnglishDocumentation().keySet());
      // The sort uses natural String order, so for example "description" is written before "name".
      Collections.sort(sections);

      for (String section : sections) {
        xmlsw.writeCharacters("\r\n  ");
        // A start element is used here, not an empty one, because language children are written
        // inside it.
        xmlsw.writeStartElement("metric");
        xmlsw.writeAttribute("id", metric.getId().toString());
        xmlsw.writeAttribute("type", metric.getType());
        String originalName = metric.getStringProperty("originalName");
        xmlsw.writeAttribute("originalName", originalName == null ? "" : originalName);
        xmlsw.writeAttribute("section", section);

        // Every language is checked for the current English section; a section that only another
        // language defines is never written.
        for (Map.Entry<String, Map<String, String>> langDict :
               metric.getDocumentation().entrySet()) {

          String text = langDict.getValue().get(section);
          // A language that lacks this section is left out entirely instead of being written as an
          // empty element.
          if (text != null) {
            xmlsw.writeCharacters("\r\n    ");
            xmlsw.writeStartElement(langDict.getKey());
            xmlsw.writeCharacters(text);
            xmlsw.writeEndElement();
          }
        }

        // The closing tag goes on its own line, indented to match the opening tag.
        xmlsw.writeCharacters("\r\n  ");
        xmlsw.writeEndElement();
      }
    }

    xmlsw.writeCharacters("\r\n");
    xmlsw.writeEndElement();
    close();
  }
}
