/*
 * Lists the metric kinds, each with a hyphenated external name. toString returns that name, and
 * enumOf maps a name back to its constant through a map built from toString.
 */
package com.brinorix.metricscompiler.pivot;

import java.util.HashMap;
import java.util.Map;

public enum MetricType {
  // ---------------------------------------------------------------------------
  // enumeration value
  // ---------------------------------------------------------------------------
  BUSINESS_CRITERION("business-criterion"),
  TECHNICAL_CRITERION("technical-criterion"),
  QUALITY_RULE("quality-rule"),
  QUALITY_DISTRIBUTION("quality-distribution"),
  QUALITY_DISTRIBUTION_CATEGORY("quality-distribution-category"),
  QUALITY_MEASURE("quality-measure"),
  SIZING_MEASURE("sizing-measure"),
  FOLDER("folder"),
  COST("cost"),
  USER("user"),
  DELTA("delta"),
  BACKGROUND_FACT("background-fact"),
  DIAGNOSIS("diagnosis"),
  /**
   * UNKNOWN's name is null, so its toString returns null and the static loop stores it under a
   * null key, which HashMap accepts.
   */
  UNKNOWN(null);

  // ---------------------------------------------------------------------------
  // name of the enumeration value
  // ---------------------------------------------------------------------------
  private String name;

  // ---------------------------------------------------------------------------
  // a Map<String, MetricType> for converting from name to enumeration value
  // ---------------------------------------------------------------------------
  private static Map<String, MetricType> string2enum = new HashMap<String, MetricType>();
  static {
    string2enum = new HashMap<String, MetricType>();
    // Keys come from toString, so "quality-rule" finds QUALITY_RULE but "QUALITY_RULE" finds
    // nothing.
    for (MetricType type: MetricType.values()) { string2enum.put(type.toString(), type); }
  }

  // ---------------------------------------------------------------------------
  // constructor
  // ---------------------------------------------------------------------------
  private MetricType(String name) { this.name = name; }

  // ---------------------------------------------------------------------------
  // convert from enumeration value to string
  // ---------------------------------------------------------------------------
  @Override
  public String toString() { return name; }

  // ---------------------------------------------------------------------------
  // convert from string to enumeration value
  // ---------------------------------------------------------------------------
  public static MetricType enumOf(String type) {
    // A null input returns UNKNOWN directly, without a map lookup.
    if (type == null) { return UNKNOWN; }
    // An unrecognised string returns null, not UNKNOWN, so a caller that switches on the result
    // needs a non-null value.
    return string2enum.get(type);
  }
}
