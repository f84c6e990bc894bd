/*
 * Compares two sets of metric definitions, matched by metric id, and reports each difference
 * through a Writer. The static entry points wrap a PrintStream in a CSVWriter, build a comparator
 * and call compare, which runs diff. diff first walks the right map to report metrics that exist
 * only there, then walks the left map to report removals and, for ids on both sides, runs a fixed
 * series of per-aspect checks. Each check calls a writer method only when its aspect differs, and
 * apart from removals every report names the right-hand metric. The wide flag, set only by
 * wideCompare, lets non-regular metrics through, while ignored metrics are always skipped.
 */
package com.brinorix.metricscompiler;

import com.brinorix.metricscompiler.diff.CSVWriter;
import com.brinorix.metricscompiler.diff.Writer;
import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Operation;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MetricsComparator {
	/**
	 * The two sides being compared, keyed by integer; lookups during diff use each metric's own
	 * getId rather than the entry key.
	 */
	Map<Integer, Metric> left = null;
	Map<Integer, Metric> right = null;
	/**
	 * Maps technology ids to display labels; compareValues falls back to the id's string form when
	 * a label is missing.
	 */
	Map<Integer, String> technologiesLabels;
	/**
	 * When false, diff skips every metric whose isRegular is false; only wideCompare turns it on.
	 */
	private boolean wide=false;
	Writer writer = null;
	
	public MetricsComparator(Writer writer, Map<Integer, Metric> left, Map<Integer, Metric> right, Map<Integer, String> technologies) {
		this.writer = writer;
		this.left = left;
		this.right = right;
		this.technologiesLabels = technologies;
	}
	
	@Deprecated
	public static void compare(Map<Integer, Metric> left, Map<Integer, Metric> right, PrintStream out, Map<Integer, String> technologies) throws Exception {
		MetricsComparator comparator = new MetricsComparator(new CSVWriter(out, technologies,null), left, right, technologies);
		comparator.compare();
	}
	
	public static void compare(Metrics left, Metrics right, PrintStream out, Map<Integer, String> technologies) throws Exception {
		MetricsComparator comparator = new MetricsComparator(new CSVWriter(out, technologies,null), left.getMap(), right.getMap(), technologies);
		comparator.compare();
	}

	/**
	 * The only entry point that forwards a titles map to the CSVWriter.
	 */
	public static void compare(Metrics left, Metrics right, PrintStream out, Map<Integer, String> technologies, Map<String,String> titles) throws Exception {
		MetricsComparator comparator = new MetricsComparator(new CSVWriter(out, technologies,titles), left.getMap(), right.getMap(), technologies);
		comparator.compare();
	}

	public static void wideCompare(Metrics left, Metrics right, PrintStream out, Map<Integer, String> technologies) throws Exception {
		MetricsComparator comparator = new MetricsComparator(new CSVWriter(out, technologies,null), left.getMap(), right.getMap(), technologies);
		comparator.wide=true;
		comparator.compare();
	}

	// returns true when the metric exists on both sides; otherwise reports it as added or removed
	private boolean compareDefinition(Metric leftMetric, Metric rightMetric) throws Exception {
		// With both sides present, metric is the right one and metricOrNull the left, so the
		// method returns true; with only left present, metricOrNull and rightMetric are both null,
		// so the == test picks removeMetric; with only right present, that test fails and
		// addMetric is used.
		Metric metric = null;
		Metric metricOrNull = null;
		if (leftMetric != null) {
			metric = leftMetric;
			metricOrNull = rightMetric;
		}
		if (rightMetric != null) {
			metric = rightMetric;
			metricOrNull = leftMetric;
		}
		if (metric == null) return false;
		// Metrics with id -1 are neither reported nor compared further, whichever side they are
		// on.
		if(metric.getId()==-1) return false;
		if (metricOrNull != null) return true;
		if (metricOrNull == rightMetric) {
			writer.removeMetric(metric);
		} else {
			writer.addMetric(metric);
		}
		return false;
	}
	
	
	
	void diff() throws Exception {
		
		//compare new ids on the right map
		for (Entry<Integer, Metric> e:right.entrySet()) {
			Metric rightMetric = e.getValue();
			// The nested ifs mean the regularity filter applies only in narrow mode, while the
			// ignored filter applies in both modes.
			if(!wide) 
				if(!rightMetric.isRegular()) continue;
			if(rightMetric.isIgnored()) continue;
			Metric leftMetric = left.get(rightMetric.getId());
			
			// The result is ignored here: this pass only reports additions, and pairs present on
			// both sides are compared once, in the second pass.
			compareDefinition(leftMetric, rightMetric);
		}
		
		//compare deleted and existing ids on the left map
		for (Entry<Integer, Metric> e:left.entrySet()) {
			Metric leftMetric = e.getValue();
			if(!wide) 
				if(!leftMetric.isRegular()) continue;
			if(leftMetric.isIgnored()) continue;
			Metric rightMetric = right.get(leftMetric.getId());

			// False covers removed metrics, which compareDefinition has already reported, and id
			// -1; only full pairs go on to the aspect checks.
			boolean isFull=compareDefinition(leftMetric, rightMetric);
			if(isFull==false) continue;
			
			// A change of metric type is reported as a removal plus an addition, and none of the
			// per-aspect checks run for that pair.
			if(leftMetric!=null && rightMetric!=null && leftMetric.getMetricType()!=rightMetric.getMetricType()) {
				writer.removeMetric(leftMetric);
				writer.addMetric(rightMetric);
			}
			else {
		
				// Each check below reads both metrics and calls the writer on its own, so their
				// order sets the order of rows in the output.
				compareActivation(leftMetric, rightMetric);
				compareDiagnosisSettings(leftMetric, rightMetric);
				compareDiagnosisUnify(leftMetric, rightMetric);
				compareDiagnosisXXL(leftMetric, rightMetric);
				compareTechnologies(leftMetric, rightMetric);
				compareThresholds(leftMetric, rightMetric);
				compareContributors(leftMetric, rightMetric);
				compareParameters(leftMetric, rightMetric);
				compareDocumentation(leftMetric, rightMetric);
				compareResultType(leftMetric, rightMetric);
				compareOperations(leftMetric, rightMetric);
				compareExecutionPrecedenceConstraints(leftMetric, rightMetric);
			}
		}
	}

	public void compare() throws Exception {
		diff();
	}
	
	void compareTechnologies(Metric leftMetric, Metric rightMetric) {
		// test contain
		Set<Integer> leftTechnologies = leftMetric.getTechnologies();
		Set<Integer> rightTechnologies = rightMetric.getTechnologies();
		
		// Containment both ways compares the two as sets, so ordering and duplicates never cause a
		// report.
		boolean diff = !leftTechnologies.containsAll(rightTechnologies) || 
				       !rightTechnologies.containsAll(leftTechnologies);
		if (!diff) return;
		
		// write diff
		writer.changeTechnologies(rightMetric, leftTechnologies, rightTechnologies);
	}
	
	void compareThresholds(Metric leftMetric, Metric rightMetric) {
		Double[] leftThresholds = leftMetric.getThresholds();
		Double[] rightThresholds = rightMetric.getThresholds();

		boolean diff=false;
		// Exactly four threshold slots are compared, so both arrays need at least four entries;
		// the null-aware equals treats two null slots as equal.
		for (int i=0; i<4; i++) {
			if(!equals(leftThresholds[i], rightThresholds[i])) {diff=true;break;}
			
		}
		if (!diff) return;
		writer.changeThresholds(rightMetric, leftThresholds, rightThresholds);
	}
	
	void compareActivation(Metric leftMetric, Metric rightMetric) {
		Boolean leftActive   = leftMetric.isActive();
		Boolean leftDetached = leftMetric.isDetached();
		
		Boolean rightActive  = rightMetric.isActive();
		Boolean rightDetached= rightMetric.isDetached();

		// When neither side is active nothing is reported, so a change in the detached flag alone
		// between two inactive metrics stays silent.
		if (!leftActive && !rightActive) return;
		
		Boolean diff = leftActive != rightActive || leftDetached != rightDetached;
		if (!diff) return;
		writer.changeActivation(rightMetric, leftActive, rightActive, leftDetached, rightDetached);
	}
	
	private void compareContributor(Metric parent, Contributor leftChild, Contributor rightChild) {
		// A contributor missing on either side always counts as a change; otherwise only weight
		// and critical are compared.
		Boolean diff = leftChild == null || rightChild == null ||
				       leftChild.getWeight() != rightChild.getWeight() ||
				       leftChild.getCritical() != rightChild.getCritical();
		if (!diff) return;
		writer.changeContributor(parent, leftChild, rightChild);
	}
	
	void compareContributors(Metric leftMetric, Metric rightMetric) {
		Collection<Contributor> leftContributors = leftMetric.getAllContributors();
		Collection<Contributor> rightContributors = rightMetric.getAllContributors();

		// Despite its name, this flag is true when there is nothing to compare, and the method
		// then returns early.
		boolean diff = leftContributors.isEmpty() && rightContributors.isEmpty();
		if (diff) return;
		
		for(Contributor leftChild: leftContributors) {
			// Contributors are matched by the id of the metric they point to, and changes are
			// reported against the right-hand parent.
			Contributor rightChild = rightMetric.getContributorByMetricId(leftChild.getMetric().getId());		
			compareContributor(rightMetric, leftChild, rightChild);
		}
		for(Contributor rightContributor: rightContributors) {
			Contributor leftChild = leftMetric.getContributorByMetricId(rightContributor.getMetric().getId());
			// Only right contributors without a left match are passed on here, because matched
			// pairs were already handled in the first loop, so each pair is reported at most once.
			if (leftChild == null) compareContributor(rightMetric, leftChild, rightContributor);
		}
	}
	
	private void compareValues(Metric metric, Parameter parameter, Integer technology, ArrayList<Object> leftValues, ArrayList<Object> rightValues) {
		// A null list on either side counts as a change; otherwise the lists are compared as sets,
		// so [a, a, b] and [b, a] count as equal.
		boolean diff = leftValues == null || rightValues == null ||
				       !leftValues.containsAll(rightValues) ||
				       !rightValues.containsAll(leftValues);
		
		if (!diff) return;
		String technologyLabel = technologiesLabels.get(technology);
		if (technologyLabel == null) technologyLabel = technology.toString();
		writer.changeParameterValues(metric, parameter, technology, technologyLabel, leftValues, rightValues);
	}
	
	private static boolean equals(Object left, Object right) {
		// Null-safe equality: two nulls are equal, a single null is unequal, and everything else
		// goes to left.equals(right).
		if(left == null && right == null) return true;
		
		if (left == null) return false;
		return left.equals(right);
	}
	
	private void compareParameter(Metric metric, Parameter leftParameter, Parameter rightParameter) {
		 // Both flags are false when either parameter is missing, which routes that case straight
		 // to changeParameter below.
		 boolean sameName = leftParameter != null && rightParameter != null && equals(leftParameter.getName(), rightParameter.getName());
		 boolean sameType = leftParameter != null && rightParameter != null && equals(leftParameter.getType(), rightParameter.getType());

		// Filter values are compared only for parameters that still match by name and type; a
		// renamed or retyped parameter is reported only as a parameter change.
		if (sameName && sameType) {
			Map<Integer, ArrayList<Object>> leftFilters = leftParameter.getFilters();
			Map<Integer, ArrayList<Object>> rightFilters = rightParameter.getFilters();
			// Each technology key on the left is checked against the right, and a technology
			// missing on the right gives null right values.
			for (Entry<Integer, ArrayList<Object>> technologyEntry:leftFilters.entrySet() ){
				Integer technology = technologyEntry.getKey();
				ArrayList<Object> rightValues = rightFilters.get(technology);
				ArrayList<Object> leftValues = technologyEntry.getValue();
				compareValues(metric, leftParameter, technology, leftValues, rightValues);
			}
			for (Entry<Integer, ArrayList<Object>> technologyEntry:rightFilters.entrySet() ){
				Integer technology = technologyEntry.getKey();
				ArrayList<Object> leftValues = leftFilters.get(technology);
				ArrayList<Object> rightValues = technologyEntry.getValue();
				// Technologies already visited in the first loop are skipped, so only those new on
				// the right are reported here, with null left values.
				if(leftValues==null)
					compareValues(metric, leftParameter, technology, leftValues, rightValues);
			}
		}
		
		
		// Short-circuiting keeps hasDescription from being called when either parameter is null; a
		// value change alone does not trigger this report.
		Boolean diff = leftParameter == null || rightParameter == null ||
				       !sameName ||
				       !sameType ||
				       !leftParameter.hasDescription(rightParameter.getDescription());
		
		if (!diff) return;
		// The index comes from whichever side exists, so a parameter added or removed is still
		// reported at its position.
		Parameter parameter = (leftParameter != null)?leftParameter:rightParameter;
		writer.changeParameter(metric, parameter.getIndex(), leftParameter, rightParameter);
	}
	
	void compareParameters(Metric leftMetric, Metric rightMetric) {
		Collection<Parameter> leftParameters = leftMetric.getAllParameters();
		Collection<Parameter> rightParameters = rightMetric.getAllParameters();

		boolean diff = leftParameters.isEmpty() && rightParameters.isEmpty();
		if (diff) return;
		
		for(Parameter leftParameter: leftParameters) {
			// Parameters are paired by index, not by name, so reordering parameters shows up as
			// changes at each affected index.
			Parameter rightParameter = rightMetric.getParameterAt(leftParameter.getIndex());		
			compareParameter(rightMetric, leftParameter, rightParameter);
		}
		for(Parameter rightParameter: rightParameters) {
			Parameter leftParameter = leftMetric.getParameterAt(rightParameter.getIndex());
			if (leftParameter == null) compareParameter(rightMetric, leftParameter, rightParameter);
		}
	}
	
	
	private void compareDocumentationSection(Metric metric, String language, String sectionName, String leftText, String rightText) {
		// Null text is treated as empty, so a missing section and an empty one count as equal.
		leftText = leftText==null ?"":leftText;
		rightText = rightText==null?"":rightText;
		// Normalization makes layout-only edits invisible: "Line one\r\nLine two  " becomes "Line
		// one Line two", the same as "Line one\nLine two".
		String leftNormalizedText=leftText.trim().replace("\r", "").replace("\n", " ");
		String rightNormalizedText=rightText.trim().replace("\r", "").replace("\n", " ");
		
		boolean diff = !equals(leftNormalizedText, rightNormalizedText);
		if (!diff) return;
		// The writer receives the un-normalized texts (with nulls already turned into empty
		// strings), not the normalized ones used for the test.
		writer.changeDocumentationSection(metric, language, sectionName, leftText, rightText);
	}
	
	private void compareLocaleDocumentation(Metric metric, String language, Map<String, String> leftLocaleDocumentation, Map<String, String> rightLocaleDocumentation) {
		for(Entry<String, String> leftSection:leftLocaleDocumentation.entrySet()) {
			String sectionName = leftSection.getKey();			
			String leftText = leftSection.getValue();
			String rightText = rightLocaleDocumentation.get(sectionName);			
			compareDocumentationSection(metric, language, sectionName, leftText, rightText);
		}
		for(Entry<String, String> rightSection: rightLocaleDocumentation.entrySet()) {
			String sectionName = rightSection.getKey();			
			String rightText = rightSection.getValue();
			String leftText = leftLocaleDocumentation.get(sectionName);
			// Sections present only on the right are compared with a null left text, which becomes
			// empty in compareDocumentationSection.
			if (leftText == null) compareDocumentationSection(metric, language, sectionName, leftText, rightText);
		}
	}

	void compareDocumentation(Metric leftMetric, Metric rightMetric) {		
		Map<String, String> leftDocumentation = leftMetric.getEnglishDocumentation();
		Map<String, String> rightDocumentation = rightMetric.getEnglishDocumentation();
		
		// Only the English documentation map is compared; the language label is fixed to
		// "english".
		compareLocaleDocumentation(rightMetric, "english", leftDocumentation, rightDocumentation);
	}

	
	protected void compareOperation(Metric metric, String step, Operation leftOperation, Operation rightOperation) {
		// Only the operation names are compared, and a step present on just one side is always
		// reported.
		boolean diff = leftOperation == null || rightOperation == null ||
				       !equals(leftOperation.getName(), rightOperation.getName());
		if (!diff) return;
		writer.changeOperation(metric, step, leftOperation, rightOperation);
	}

	private void compareExecutionPrecedenceConstraints(Metric leftMetric, Metric rightMetric) {
		String leftExecutionPrecedences = (String) leftMetric.getAnyProperty("executionPrecedenceConstraint");
		String rightExecutionPrecedences = (String) rightMetric.getAnyProperty("executionPrecedenceConstraint");
		
		// The raw property strings decide whether anything is reported; the comma-split sets are
		// built only for the writer, and a missing side stays null.
		boolean diff = !equals(leftExecutionPrecedences, rightExecutionPrecedences);
		if (!diff) return;

		Set<String> leftPrecedences = (leftExecutionPrecedences == null)?null:new HashSet<String>(Arrays.asList(leftExecutionPrecedences.split(",")));
		Set<String> rightPrecedences = (rightExecutionPrecedences == null)?null:new HashSet<String>(Arrays.asList(rightExecutionPrecedences.split(",")));
		writer.changeExecutionPrecedenceConstraints(rightMetric, leftPrecedences, rightPrecedences);
	}

	private void compareDiagnosisValueType(Metric leftMetric, Metric rightMetric) {
		Metric leftDiagnosis  = leftMetric.getDiagnosis();
		Metric rightDiagnosis = rightMetric.getDiagnosis();
		
		// A missing diagnosis is replaced by a fixed label, so a diagnosis added or removed on one
		// side shows up as a change of value type.
		String leftValueType  = (leftDiagnosis==null)?"Missing Diagnosis Metric":leftDiagnosis.getResultType();
		String rightValueType = (rightDiagnosis==null)?"Missing Diagnosis Metric":rightDiagnosis.getResultType();

		boolean diff = !equals(leftValueType, rightValueType);
		if (!diff) return;
		
		writer.changeDiagnosisValueType(rightMetric, leftValueType, rightValueType);
	}

	protected void compareDiagnosisSettings(Metric leftMetric, Metric rightMetric) {
		// Missing properties are read with 0 as the fallback, so an absent scopeID and an explicit
		// 0 compare as equal.
		Integer leftScopeId = leftMetric.getIntegerProperty("scopeID",0);
		Integer leftPropertyId = leftMetric.getIntegerProperty("propertyID",0);

		Integer rightScopeId = rightMetric.getIntegerProperty("scopeID",0);
		Integer rightPropertyId = rightMetric.getIntegerProperty("propertyID",0);
		
		boolean diff = !equals(leftScopeId,rightScopeId) || !equals(leftPropertyId,rightPropertyId);
		if (!diff) return;
		
		writer.changeDiagnosisSettings(rightMetric, leftScopeId, leftPropertyId, rightScopeId,rightPropertyId);
	}

	protected void compareDiagnosisUnify(Metric leftMetric, Metric rightMetric) {
		// The raw property values are cast to Boolean, and a missing value on both sides counts as
		// equal.
		Boolean leftUnify = (Boolean) leftMetric.getAnyProperty("unify");
		Boolean rightUnify = (Boolean) rightMetric.getAnyProperty("unify");

		boolean diff = !equals(leftUnify,rightUnify);
		if (!diff) return;
		
		writer.changeDiagnosisUnify(rightMetric, leftUnify, rightUnify);
	}

	protected void compareDiagnosisXXL(Metric leftMetric, Metric rightMetric) {
		Boolean leftXXL = (Boolean) leftMetric.getAnyProperty("xxl");
		Boolean rightXXL = (Boolean) rightMetric.getAnyProperty("xxl");

		boolean diff = !equals(leftXXL,rightXXL);
		if (!diff) return;
		
		writer.changeDiagnosisXXL(rightMetric, leftXXL, rightXXL);
	}

	private void compareResultType(Metric leftMetric, Metric rightMetric) {
		// The branch is chosen from the left type alone, which is enough because diff only reaches
		// here when both sides have the same metric type.
		if (MetricType.QUALITY_RULE == leftMetric.getMetricType()) {
			// Quality rules compare their diagnosis metric's result type instead of their own.
			compareDiagnosisValueType(leftMetric, rightMetric);
			return;
		}

		// Background facts have no result type comparison at all.
		if (MetricType.BACKGROUND_FACT == leftMetric.getMetricType()) {
			return;
		}
		
		String leftValueType  = leftMetric.getResultType();
	    String rightValueType = rightMetric.getResultType();
		
		boolean diff = !equals(leftValueType, rightValueType);
		if (!diff) return;
		
		writer.changeResultType(rightMetric, leftValueType, rightValueType);
	}
	
	void compareOperations(Metric leftMetric, Metric rightMetric) throws Exception {
		Map<String, Operation> leftOperations = leftMetric.getOperations();
		Map<String, Operation> rightOperations = rightMetric.getOperations();

		for(Entry<String, Operation> operationEntry: leftOperations.entrySet()) {
			String step = operationEntry.getKey();
			Operation leftOperation = operationEntry.getValue();
			// Operations are matched by step name; a step missing on the right gives null and is
			// reported as a change.
			Operation rightOperation = rightMetric.getOperations().get(step);
			compareOperation(rightMetric, step, leftOperation, rightOperation);
		}
		for(Entry<String, Operation> operationEntry: rightOperations.entrySet()) {
			String step = operationEntry.getKey();
			Operation rightOperation = operationEntry.getValue();
			Operation leftOperation = leftMetric.getOperations().get(step);
			// Only steps new on the right are handled here, so a step present on both sides is
			// compared once.
			if (leftOperation == null) compareOperation(rightMetric, step, leftOperation, rightOperation);
		}
	}
}
