/*
 * Describes one parameter: its index, name, description, type, uuid and lists of filter values
 * keyed by integer. It offers a copy constructor, a description comparison, a check for list
 * types, a merge of filter lists, and an ordering by index.
 */
package com.brinorix.metricscompiler.pivot;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class Parameter implements Comparable<Parameter> {
  public Parameter() { }
  /**
   * Each filter list is copied into a new ArrayList, so adding to the copy's lists leaves the
   * source unchanged; the list elements themselves are shared.
   */
  public Parameter(Parameter parameter) {
    this.index = parameter.index;
    this.name = parameter.name;
    this.description = parameter.description;
    this.type = parameter.type;
    this.uuid = parameter.uuid;
    for (Map.Entry<Integer, ArrayList<Object>> filtersEntry : parameter.filters.entrySet()) {
      filters.put(filtersEntry.getKey(), new ArrayList<Object>(filtersEntry.getValue()));
    }
  }

  public Integer getIndex() { return this.index; }
  public void    setIndex(Integer inputIndex) { this.index = inputIndex; }
  private Integer index;

  public String getName() { return this.name; }
  public void   setName(String name) { this.name = name; }
  private String name;

  public String  getDescription() { return this.description; }
  // a null description and an empty one are treated as equal
  public boolean hasDescription(String inputDescription) {
    // Traces: stored null with input "" gives true, stored "" with input null gives true, and
    // stored null with input "a" gives false.
    if (description == null) {
      if (inputDescription == null) { return true; }
      if (inputDescription.isEmpty()) { return true; }
      return false;
    } else {
      if (inputDescription == null) {
        if (description.isEmpty()) { return true; }
        return false;
      }
    }
    // This is reached only when both values are non-null, and it compares them exactly, case
    // included.
    return inputDescription.equals(description);
  }
  public void setDescription(String description) { this.description = description; }
  private String description;

  public String getType() { return this.type; }
  public void   setType(String type) { this.type = type; }
  private String type;

  public boolean isMultiple() {
    // The constant comes first in each equals call, so a null type simply gives false. Scalar
    // types such as "text" also give false.
    if ("text-list".equals(type)) { return true; }
    if ("integer-list".equals(type)) { return true; }
    if ("float-list".equals(type)) { return true; }
    return false;
  }

  public String getUuid() { return this.uuid; }
  public void   setUuid(String uuid) { this.uuid = uuid; }
  private String uuid;

  public Map<Integer, ArrayList<Object>> getFilters() { return this.filters; }
  public void setFilters(Map<Integer, ArrayList<Object>> filters) { this.filters = filters; }
  /**
   * The TreeMap keeps the integer keys in ascending order.
   */
  private Map<Integer, ArrayList<Object>> filters = new TreeMap<Integer, ArrayList<Object>>();

  // ---------------------------------------------------------------------------
  // merge the given filters, per technology, into the current map
  // ---------------------------------------------------------------------------
  public void addFilters(Map<Integer, ArrayList<Object>> inputFilters) {
    for (Map.Entry<Integer, ArrayList<Object>> inputEntry : inputFilters.entrySet()) {

      Integer inputTechnology = inputEntry.getKey();
      ArrayList<Object> inputValues = inputEntry.getValue();

      ArrayList<Object> values = filters.get(inputTechnology);
      // A key seen for the first time gets a new empty list, which is stored before values are
      // added.
      if (values == null) {
        values = new ArrayList<Object>();
        filters.put(inputTechnology, values);
      }
      // Values are appended without removing duplicates. For example, {1:[a]} merged with
      // {1:[a,b]} becomes {1:[a,a,b]}. The input lists themselves are never stored.
      values.addAll(inputValues);
    }
  }

  @Override
  public int compareTo(Parameter parameter) {
    // Ordering is by index alone, and both indexes must be non-null because Integer.compareTo
    // cannot unbox a null argument.
    return this.index.compareTo(parameter.index);
  }
}
