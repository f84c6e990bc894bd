/*
 * Maps XML local names used in the master files to enum constants, so the handlers can switch on
 * them. A null or unregistered name maps to ANY, which lands in a switch's default branch.
 */
package com.brinorix.metricscompiler.masterfiles;

import java.util.HashMap;
import java.util.Map;

public enum XMLElementName {
  // ---------------------------------------------------------------------------
  // enum values
  // ---------------------------------------------------------------------------
  ROOT,
  METRICS,
  METRIC,
  EXTERN,
  DEFAULT_VALUE,
  DEFAULT_VALUES_LIST,
  /**
   * ANY has no registered name; it is only returned as the fallback from enumOf.
   */
  ANY,
  COST,
  COSTS,
  ;

  // ---------------------------------------------------------------------------
  // a Map<String, XMLElementName> for converting from localName to enumeration value
  // ---------------------------------------------------------------------------
  private static Map<String, XMLElementName> string2enum = new HashMap<String, XMLElementName>();
  static {
    string2enum = new HashMap<String, XMLElementName>();
    // Keys are case-sensitive, so "Metric" is not found and maps to ANY rather than METRIC.
    string2enum.put("root",              ROOT);
    string2enum.put("metrics",           METRICS);
    string2enum.put("metric",            METRIC);
    string2enum.put("extern",            EXTERN);
    // The camel-case keys must match the element names exactly as written in the files.
    string2enum.put("defaultValue",      DEFAULT_VALUE);
    string2enum.put("defaultValuesList", DEFAULT_VALUES_LIST);
    string2enum.put("costs",             COSTS);
    string2enum.put("cost",              COST);
  }

  // ---------------------------------------------------------------------------
  // convert from string to enumeration value
  // ---------------------------------------------------------------------------
  public static XMLElementName enumOf(String tagName) {
    if (tagName == null) { return XMLElementName.ANY; }

    // An unknown name gives null from the map, and that null is turned into ANY on the next line.
    XMLElementName element = string2enum.get(tagName);
    if (element == null) { return XMLElementName.ANY; }
    return element;
  }
}
