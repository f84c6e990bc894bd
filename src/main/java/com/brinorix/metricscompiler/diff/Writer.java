/*
 * Declares the callbacks that a diff report writer receives, one for each kind of change found
 * between two versions of a metric. Each callback takes the affected metric with its before and
 * after values, and the CSV implementation turns each call into one report row, reading a null
 * before or after value in several callbacks as an addition or removal.
 */
package com.brinorix.metricscompiler.diff;

import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.Operation;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.util.ArrayList;
import java.util.Set;

public abstract class Writer {
	
	/**
	 * addMetric is the only callback declared to throw a checked Exception, so callers must handle
	 * or propagate it.
	 */
	public abstract void addMetric(Metric metric) throws Exception;
	
	public abstract void removeMetric(Metric metric);
	
	public abstract void changeActivation(Metric metric, Boolean beforeIsActive, Boolean afterIsActive, Boolean beforeIsDetached, Boolean afterIsDetached);
	
	public abstract void changeTechnologies(Metric metric, Set<Integer> beforeTechnologies, Set<Integer> afterTechnologies);
	
	public abstract void changeThresholds(Metric metric, Double[] beforeThresholds, Double[] afterThresholds);
	
	public abstract void changeContributor(Metric parent, Contributor beforeContributor, Contributor afterContributor);
	
	public abstract void changeParameter(Metric metric, int index, Parameter beforeValue, Parameter afterValue);
	
	public abstract void changeParameterValues(Metric metric, Parameter parameter, int technologyId, String technologyLabel, ArrayList<Object> beforeValues, ArrayList<Object> afterValues);
	
	public abstract void changeResultType(Metric metric, String beforeResultType, String afterResultType);
	
	public abstract void changeDiagnosisValueType(Metric metric, String beforeValueType, String afterValueType);
	
	public abstract void changeDiagnosisXXL(Metric metric, Boolean beforeXXL, Boolean afterXXL);
	
	public abstract void changeDiagnosisUnify(Metric metric, Boolean beforeUnify, Boolean afterUnify);
	
	public abstract void changeDiagnosisSettings(Metric metric, Integer beforeScopeID, Integer beforePropertyID, Integer afterScopeID, Integer afterPropertyID);
	
	public abstract void changeExecutionPrecedenceConstraints(Metric metric, Set<String> beforePrecedences, Set<String> afterPrecedences);
	
	public abstract void changeOperation(Metric metric, String step, Operation beforeOperation, Operation afterOperation);
	
	public abstract void changeDocumentationSection(Metric metric, String language, String sectionName, String beforeText, String afterText);
}
