/*
 * Holds seven string properties that describe a metric's result, its local and central SQL
 * procedures and two operators. toString prints them as "label: value" pairs joined by ", ".
 */
package com.brinorix.metricscompiler.pivot;

public class Implementation {
  @Override
  public String toString() {
    // StringBuilder.append writes "null" for a null field. An object with only resultName set to
    // "x" prints "resultName: x, resultDescription: null, ..." through to operator2.
    StringBuilder sb = new StringBuilder();
    sb.append("resultName: ");           sb.append(resultName);
    sb.append(", resultDescription: ");  sb.append(resultDescription);
    sb.append(", resultType: ");         sb.append(resultType);
    sb.append(", sqlLocalProcedure: ");  sb.append(sqlLocalProcedure);
    // The label has no space before it, unlike its neighbours, but the ", " separator sits inside
    // the label string, so the output stays consistent.
    sb.append(", sqlCentralProcedure: ");sb.append(sqlCentralProcedure);
    sb.append(", operator1: ");          sb.append(operator1);
    sb.append(", operator2: ");          sb.append(operator2);
    return sb.toString();
  }

  public String getResultName() { return resultName; }
  public void   setResultName(String name) { this.resultName = name; }
  private String resultName;

  public String getResultDescription() { return resultDescription; }
  public void   setResultDescription(String description) { this.resultDescription = description; }
  private String resultDescription;

  public String getResultType() { return resultType; }
  public void   setResultType(String type) { this.resultType = type; }
  private String resultType;

  public String getSqlLocalProcedure() { return sqlLocalProcedure; }
  public void   setSqlLocalProcedure(String name) { this.sqlLocalProcedure = name; }
  private String sqlLocalProcedure;

  public String getSqlCentralProcedure() { return sqlCentralProcedure; }
  public void   setSqlCentralProcedure(String name) { this.sqlCentralProcedure = name; }
  private String sqlCentralProcedure;

  /**
   * The operators are free-form strings, printed last and in this order.
   */
  public String getOperator1() { return operator1; }
  public void   setOperator1(String op) { this.operator1 = op; }
  private String operator1;

  public String getOperator2() { return operator2; }
  public void   setOperator2(String op) { this.operator2 = op; }
  private String operator2;
}
