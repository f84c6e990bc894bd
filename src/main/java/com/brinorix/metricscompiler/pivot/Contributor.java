/*
 * Holds one contributing link: the contributing metric, an index, an integer weight and a critical
 * flag. SPECContributorsBuilder writes the weight and critical flag as attributes.
 */
package com.brinorix.metricscompiler.pivot;

public class Contributor {

// metric
  public Metric getMetric() { return metric; }
  public void   setMetric(Metric contributingMetric) { this.metric = contributingMetric; }
  private Metric metric;

// index
  public void setIndex(int index) { this.index = index; }
  public int  getIndex() { return this.index; }
  /**
   * The index is not written to the contributors file.
   */
  private int index;

// weight
  public void setWeight(int weight) { this.weight = weight; }
  public int  getWeight() { return this.weight; }
  private int weight;

// critical
  public void    setCritical(boolean critical) { this.critical = critical; }
  public boolean getCritical() { return this.critical; }
  private boolean critical;
}
