/*
 * Names one operation by site, name and type. Every constructor except the map-based one sets the
 * type, defaulting it to "procedure".
 */
package com.brinorix.metricscompiler.pivot;

import java.util.Map;

public class  Operation {
  public Operation(String site) {
    setSite(site);
    setType("procedure");
  }

  /**
   * Only the "site" and "name" keys are read. A missing key leaves that field null, and the type
   * is always left null.
   */
  public Operation(Map<String, String> map) {
    String property;

    property = map.get("site");
    if (property != null) { setSite(property); }

    property = map.get("name");
    if (property != null) { setName(property); }
  }

  public Operation(String site, String name) {
    setSite(site);
    setName(name);
    setType("procedure");
  }

  /**
   * This is the only constructor that lets the caller choose the type.
   */
  public Operation(String site, String name, String type) {
    setSite(site);
    setName(name);
    setType(type);
  }

// site
  public String getSite() { return this.site; }
  public void   setSite(String site) { this.site = site; }
  private String site;

// type
  public String getType() { return this.type; }
  public void   setType(String type) { this.type = type; }
  private String type;

// name
  public String getName() { return this.name; }
  public void   setName(String name) { this.name = name; }
  private String name;
}
