/*
 * Maps the six lower-case, hyphenated parameter type strings to enum constants. enumOf returns
 * null for null input and for any unregistered string.
 */
package com.brinorix.metricscompiler.pivot;

import java.util.HashMap;
import java.util.Map;

public enum ParameterType {
  // ---------------------------------------------------------------------------
  // enum values
  // ---------------------------------------------------------------------------
  TEXT,
  INTEGER,
  FLOAT,
  TEXT_LIST,
  INTEGER_LIST,
  FLOAT_LIST;

  // ---------------------------------------------------------------------------
  // a Map<String, ParameterType> for converting from String to enumeration value
  // ---------------------------------------------------------------------------
  private static Map<String, ParameterType> string2enum = new HashMap<String, ParameterType>();
  static {
    string2enum = new HashMap<String, ParameterType>();
    string2enum.put("text",         TEXT);
    string2enum.put("integer",      INTEGER);
    string2enum.put("float",        FLOAT);
    // The three list names match the strings that Parameter.isMultiple checks.
    string2enum.put("text-list",    TEXT_LIST);
    string2enum.put("integer-list", INTEGER_LIST);
    string2enum.put("float-list",   FLOAT_LIST);
  }

  // ---------------------------------------------------------------------------
  // convert from String to enumeration value
  // ---------------------------------------------------------------------------
  public static ParameterType enumOf(String type) {
    // Unlike MetricType.enumOf, a null input gives null here, not a fallback constant.
    if (type == null) { return null; }
    return string2enum.get(type);
  }
}
