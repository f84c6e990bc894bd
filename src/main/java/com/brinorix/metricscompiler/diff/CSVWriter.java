/*
 * Turns each change event of a metric comparison into one semicolon-separated row of a CSV report
 * printed to a PrintStream. The constructor writes a separator hint line and then a header row, so
 * it must run before any row is printed. Each public change method builds the left and right cell
 * texts with a matching serialize helper and passes them to write. write prints the metric's ID,
 * type and name, the topic plus a detail, the left text, a change keyword and the right text. Text
 * cells pass through toCSV so that separators, quotes, tabs and line breaks do not split cells or
 * rows.
 */
package com.brinorix.metricscompiler.diff;

import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.Operation;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Write a diff report in .csv format.
 *
 */
public class CSVWriter extends Writer {
	
	
	/**
	 * Used for the hint line, the header row and the quoting test in toCSV; write joins row cells
	 * with its own literal ';'.
	 */
	private static String CSV_SEPARATOR = ";";
	
	/**
	 * Output stream for the diff report.
	 */
	private final PrintStream out;
	
	/**
	 *  Technologies IDs and labels.
	 */
	private final Map<Integer, String> technologiesLabels;
	
	/**
	 * Values for the TOPIC column; toString gives the label, and write appends a detail to it, so
	 * a parameter row reads for example "Parameter #2".
	 */
	enum ChangeTopic {

		Definition("Definition"),
		Technologies("Technologies"),
		Thresholds("Thresholds"),
		Activation("Activation"),
		Operation("Operation"),
		Precedence("Execution Precedences"),
		Diagnosis("Diagnosis"),
		Parameter("Parameter"),
		Documentation("Documentation"),
		Contribution("Quality Contribution");

		String label;

		private ChangeTopic(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * The titles of the different columns of the diff report.
	 */
	private final String[] titles = { "METRIC", "TYPE", "NAME", "TOPIC", "LEFT", "CHANGE", "RIGHT" };
	
	/**
	 * alternativeTitles maps a default title such as "METRIC" to a replacement; titles with no
	 * entry, or all titles when the map is null, keep their defaults.
	 */
	public CSVWriter(PrintStream out, Map<Integer, String> technologies, Map<String, String> alternativeTitles) {
		
		this.out = out;
		this.technologiesLabels = technologies;
		
		if (alternativeTitles != null) {
			for (int i = 0; i < titles.length; i++) {
				
				String title = titles[i];
				String newTitle = alternativeTitles.get(title);
				
				if (newTitle != null) {
					titles[i] = newTitle;
				}
			}
		}
		
		// The "sep=;" line tells Excel which separator to use when opening the file.
		out.println("sep="+CSV_SEPARATOR); // instruct Excel to use this separator
		
		StringBuilder builder = new StringBuilder();
		// The separator is added before every title but the first, giving
		// "METRIC;TYPE;NAME;TOPIC;LEFT;CHANGE;RIGHT" with default titles.
		String comma = "";
		for (String title : titles) {
			
			builder.append(comma);
			builder.append(title);
			
			comma = CSV_SEPARATOR;
		}
		
		out.println(builder.toString());
	}

	@Override
	public void addMetric(Metric metric) {
		
		// An added metric has no left state, so the left cell reads "Missing" and the right cell
		// shows its activation flags.
		write(metric, ChangeTopic.Definition, "", "Missing", "Added", serializeActivation(metric.isActive(), metric.isDetached()));
	}

	@Override
	public void removeMetric(Metric metric) {
		
		write(metric, ChangeTopic.Definition, "", serializeActivation(metric.isActive(), metric.isDetached()), "Removed", "Missing");
	}

	@Override
	public void changeActivation(Metric metric, Boolean beforeIsActive, Boolean afterIsActive, Boolean beforeIsDetached,
			Boolean afterIsDetached) {
		
		write(metric, ChangeTopic.Activation, "", serializeActivation(beforeIsActive, beforeIsDetached), "Updated", serializeActivationChanges(beforeIsActive, afterIsActive, beforeIsDetached, afterIsDetached));
	}
	
	/**
	 * The active flag is unboxed; a null detached flag, as for a metric that is not an attachment
	 * metric, reads N/A.
	 */
	private static String serializeActivation(Boolean isActive, Boolean isDetached) {
		
		// Example: active true and detached null give "active = true, detached = N/A".
		StringBuilder sb = new StringBuilder();
		sb.append("active = ");
		sb.append((isActive ? "true" : "false"));
		sb.append(", detached = ");
		sb.append((isDetached == null ? "N/A" : isDetached ? "true" : "false"));
		
		return sb.toString();
	}
	
	/**
	 * The right cell holds the after value of each flag whose before and after arguments fail the
	 * != test; ", " is written only when the active part came first.
	 */
	private static String serializeActivationChanges(Boolean beforeIsActive, Boolean afterIsActive, Boolean beforeIsDetached,
			Boolean afterIsDetached) {
		
		StringBuilder sb = new StringBuilder();
		
		String comma = "";
		if (afterIsActive != beforeIsActive) {
			sb.append("active = ");
			sb.append((afterIsActive ? "true" : "false"));
			comma = ", ";
		}
		
		if (afterIsDetached != beforeIsDetached) {
			sb.append(comma);
			sb.append("detached = ");
			sb.append((afterIsDetached ? "true" : "false"));
		}
		
		return sb.toString();
	}

	@Override
	public void changeThresholds(Metric metric, Double[] beforeThresholds, Double[] afterThresholds) {
		
		write(metric, ChangeTopic.Thresholds, "", serializeThresholds(beforeThresholds), "Updated", serializeThresholds(afterThresholds));
	}
	
	/**
	 * Reads exactly indices 0 to 3, so the array needs at least four entries; null entries print
	 * as "null", giving for example "[1.0, null, 3.5, 4.0]".
	 */
	private static String serializeThresholds(Double[] thresholds) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		String comma = "";
		for (int i = 0; i < 4; i++) {
			
			sb.append(comma);
			
			if (thresholds[i] == null) {
				sb.append("null");
			}
			else {
				sb.append(thresholds[i].toString());
			}
			
			comma = ", ";
		}
		
		sb.append("]");
		
		return sb.toString();
	}

	@Override
	public void changeTechnologies(Metric metric, Set<Integer> beforeTechnologies, Set<Integer> afterTechnologies) {
		
		// An empty set stands for all technologies; in these two branches the other set is printed
		// with no label map, so it shows raw IDs, while the last branch uses the technology
		// labels.
		if (beforeTechnologies.isEmpty()) {
			String rightTechnologiesString = serializeSet(afterTechnologies, null);
			write(metric, ChangeTopic.Technologies, "", "All Technologies", "Updated", rightTechnologiesString);
		}
		else if (afterTechnologies.isEmpty()) {
			String leftTechnologiesString = serializeSet(beforeTechnologies, null);
			write(metric, ChangeTopic.Technologies, "", leftTechnologiesString, "Updated", "All Technologies");
		}
		else {
			String leftTechnologiesString = serializeSet(beforeTechnologies, technologiesLabels);
			String rightTechnologiesString = serializeSetChanges(beforeTechnologies, afterTechnologies, technologiesLabels);
			write(metric, ChangeTopic.Technologies, "", leftTechnologiesString, "Updated", rightTechnologiesString);
		}
	}

	@Override
	public void changeContributor(Metric parent, Contributor beforeContributor, Contributor afterContributor) {

		// The row is filed under the contributing metric rather than the parent, so at least one
		// contributor must be non-null; the detail names the parent, as in " to 'Name' (12)".
		Metric indicator = (beforeContributor != null ? beforeContributor.getMetric() : afterContributor.getMetric());
		String property = " to '" + parent.getName() + "' (" + parent.getId() + ")";
		
		// The keyword is "Added" when there is no before contributor, "Removed" when there is no
		// after contributor, and "Updated" otherwise.
		write(indicator, ChangeTopic.Contribution, property, serializeContributor(beforeContributor), (beforeContributor == null ? "Added" : (afterContributor == null ? "Removed" : "Updated")), serializeContributorChanges(beforeContributor, afterContributor));
	}
	
	private static String serializeContributor(Contributor contributor) {
		
		if (contributor == null) {
			return "Missing contribution";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("critical = ");
		sb.append(contributor.getCritical());
		sb.append(", weight = ");
		sb.append(contributor.getWeight());
		
		return sb.toString();
	}
	
	/**
	 * When the contribution is added, both fields are listed, because a null before contributor
	 * passes both tests; when it is updated, only the fields that fail the != test are listed.
	 */
	private static String serializeContributorChanges(Contributor beforeContributor, Contributor afterContributor) {
		
		if (afterContributor == null) {
			return "Missing contribution";
		}
		
		StringBuilder sb = new StringBuilder();
		
		String comma = "";
		if (beforeContributor == null || beforeContributor.getCritical() != afterContributor.getCritical()) {
			sb.append("critical = ");
			sb.append(afterContributor.getCritical());
			comma = ", ";
		}
		if (beforeContributor == null || beforeContributor.getWeight() != afterContributor.getWeight()) {
			sb.append(comma);
			sb.append("weight = ");
			sb.append(afterContributor.getWeight());
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null value are not, and otherwise
	 * the result comes from left.equals(right).
	 */
	private static boolean equals(Object left, Object right) {
    	
         if (left == null && right == null) {
                 return true;
         }

         if (left == null) { // from here: left != null
                 return false;
         }

         return left.equals(right);
	}
	
	private static String serializeValues(String prefix, ArrayList<Object> values) {
		
		// A null or empty list reads "No default values" after the prefix; otherwise the list's
		// toString is used, for example "values(X) = [1, 2]".
		if (values == null || values.isEmpty()) {
			return prefix + "No default values";
		}
		
		return prefix + values.toString();
	}
	
	private static String serializeParameter(Parameter parameter) {
		
		if (parameter == null) {
			return "Missing";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("name = ");
		sb.append(parameter.getName());
		sb.append(", type = ");
		sb.append(parameter.getType());
		sb.append(", description = ");
		sb.append(parameter.getDescription());
		
		return sb.toString();
	}
	
	/**
	 * An added parameter is described in full, and a removed one reads "Missing"; otherwise only
	 * the name, type or description that differ under the null-safe equals are listed, with their
	 * right-hand values.
	 */
	private static String serializeParameterChanges(Parameter leftParameter, Parameter rightParameter) {
		
		if (leftParameter == null) {
			return serializeParameter(rightParameter);
		}
		
		if (rightParameter == null) {
			return "Missing";
		}
		
		StringBuilder sb = new StringBuilder();
		String comma = "";
		if (!equals(leftParameter.getName(), rightParameter.getName())) {
			sb.append("name = ");
			sb.append(rightParameter.getName());
			comma = ", ";
		}
		if (!equals(leftParameter.getType(), rightParameter.getType())) {
			sb.append(comma);
			sb.append("type = ");
			sb.append(rightParameter.getType());
			comma = ", ";
		}
		if (!equals(leftParameter.getDescription(), rightParameter.getDescription())) {
			sb.append(comma);
			sb.append("description = ");
			sb.append(rightParameter.getDescription());
		}
		
		return sb.toString();
	}
	
	@Override
	public void changeParameter(Metric metric, int index, Parameter beforeValue, Parameter afterValue) {
		
		// The parameter's position goes into the TOPIC detail, as in "Parameter #3".
		write(metric, ChangeTopic.Parameter, " #" + index, serializeParameter(beforeValue), (beforeValue == null ? "Added" : (afterValue == null ? "Removed" : "Updated")), serializeParameterChanges(beforeValue, afterValue));
	}
	
	@Override
	public void changeParameterValues(Metric metric, Parameter parameter, int technologyId, String technologyLabel, ArrayList<Object> beforeValues, ArrayList<Object> afterValues) {
		
		// The detail carries the parameter index and name, and both cells name the technology
		// label, so each technology's default values get a row of their own.
		write(metric, ChangeTopic.Parameter, " #" + parameter.getIndex() + ": " + parameter.getName(), serializeValues("values(" + technologyLabel + ") = ", beforeValues), "Updated", serializeValues("values(" + technologyLabel + ") = ", afterValues));
	}
	
	@Override
	public void changeResultType(Metric metric, String beforeResultType, String afterResultType) {
		
		write(metric, ChangeTopic.Operation, "", "resultType = " + beforeResultType, "Updated", "resultType = " + afterResultType);
	}

	@Override
	public void changeDiagnosisValueType(Metric metric, String beforeValueType, String afterValueType) {
		
		write(metric, ChangeTopic.Diagnosis, "", "diagnosisValueType = " + beforeValueType, "Updated", "diagnosisValueType = " + afterValueType);
	}

	@Override
	public void changeDiagnosisXXL(Metric metric, Boolean beforeXXL, Boolean afterXXL) {
		
		// A null flag reads "Not Applicable" rather than true or false.
		write(metric, ChangeTopic.Diagnosis, "", "xxl = " + (beforeXXL == null ? "Not Applicable" : beforeXXL.toString()), "Updated", "xxl = " + (afterXXL == null ? "Not Applicable" : afterXXL.toString()));
	}
	
	@Override
	public void changeDiagnosisUnify(Metric metric, Boolean beforeUnify, Boolean afterUnify) {
		
		write(metric, ChangeTopic.Diagnosis, "", "unify = " + (beforeUnify == null ? "Not Applicable" : beforeUnify.toString()), "Updated", "unify = " + (afterUnify == null ? "Not Applicable" : afterUnify.toString()));
	}
	
	/**
	 * A changed ID that becomes null prints as "null".
	 */
	@Override
	public void changeDiagnosisSettings(Metric metric, Integer beforeScopeID, Integer beforePropertyID, Integer afterScopeID, Integer afterPropertyID) {
		
		// The left cell always shows both IDs, while the right cell lists only the IDs that differ
		// under the null-safe equals.
		StringBuilder sb = new StringBuilder();
		
		String comma = "";
		
		if (!equals(beforeScopeID, afterScopeID)) {
			sb.append("scopeID = ");
			sb.append(afterScopeID);
			comma = ", ";
		}
		
		if (!equals(beforePropertyID, afterPropertyID)) {
			sb.append(comma);
			sb.append("propertyID = ");
			sb.append(afterPropertyID);
		}
		
		write(metric, ChangeTopic.Diagnosis, "", "scopeID = " + beforeScopeID + ", propertyID = " + beforePropertyID, "Updated", sb.toString());
	}
	
	/**
	 * Sorts a copy by natural order so output is stable regardless of set iteration; a label from
	 * the map is used when present, else toString, so {3, 1} with 1 mapped to "A" gives "[A, 3]".
	 */
	private static <T extends Comparable<? super T>> String serializeSet(Set<T> items, Map<T, String> toStringMap) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		String comma = "";
		
		ArrayList<T> orderedItems = new ArrayList<>(items);
		Collections.sort(orderedItems);
		for (T item : orderedItems) {
			
			sb.append(comma);
			
			String itemLabel = (toStringMap != null ? toStringMap.get(item) : null);
			if (itemLabel == null) {
				itemLabel = item.toString();
			}
			
			sb.append(itemLabel);
			
			comma = ", ";
		}
		
		sb.append("]");
		
		return sb.toString();
	}

	@Override
	public void changeExecutionPrecedenceConstraints(Metric metric, Set<String> beforePrecedences, Set<String> afterPrecedences) {
		
		// A null or empty before set counts as an addition and a null or empty after set as a
		// removal; only when both hold items is a removed and added listing written.
		if (beforePrecedences == null || beforePrecedences.isEmpty()) {
			String rightString = serializeSet(afterPrecedences, null);
			write(metric, ChangeTopic.Precedence, "", "Missing", "Added", rightString);
		}
		else if (afterPrecedences == null || afterPrecedences.isEmpty()) {
			String leftString = serializeSet(beforePrecedences, null);
			write(metric, ChangeTopic.Precedence, "", leftString, "Removed", "Missing");
		}
		else {
			String leftString = serializeSet(beforePrecedences, null);
			String rightString = serializeSetChanges(beforePrecedences, afterPrecedences, null);
			write(metric, ChangeTopic.Precedence, "", leftString, "Updated", rightString);
		}
	}
	

	@Override
	public void changeOperation(Metric metric, String step, Operation beforeOperation, Operation afterOperation) {
		
		// The left cell reads "step = name" of the before operation, or "step = Missing" when
		// there is none.
		write(metric, ChangeTopic.Operation, "", step + " = " + (beforeOperation == null ? "Missing" : beforeOperation.getName()), (beforeOperation == null ? "Added" : (afterOperation == null ? "Removed" : "Updated")), serializeOperationChanges(step, afterOperation));
	}
	
	private static String serializeOperationChanges(String step, Operation rightOperation) {
		
		if (rightOperation == null) {
			return "Missing";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(step);
		sb.append(" = ");
		sb.append(rightOperation.getName());
		
		return sb.toString();
	}
	
	@Override
	public void changeDocumentationSection(Metric metric, String language, String sectionName, String beforeText, String afterText) {
		
		// A null or empty text counts as an absent section; for an update, both cells are cut from
		// near the first differing character so the change is visible.
		if (beforeText == null || "".equals(beforeText)) {
			write(metric, ChangeTopic.Documentation, " " + language, "Missing", "Added", sectionName + " = " + extractText(0, afterText));
		}
		else if (afterText == null || "".equals(afterText)) {
			write(metric, ChangeTopic.Documentation, " " + language, sectionName + " = " + extractText(0, beforeText), "Removed", "Missing");
		}
		else {
			int pos = getDiffPos(beforeText, afterText);
			write(metric, ChangeTopic.Documentation, " " + language, sectionName + " = " + extractText(pos, beforeText), "Updated", sectionName + " = " + extractText(pos, afterText));
		}
	}
	
	/**
	 * Returns the index of the first differing character, so "abcX" against "abcY" gives 3.
	 */
	private static int getDiffPos(String leftText, String rightText) {
		
		int len = Math.min(leftText.length(), rightText.length());
		
		for (int i = 0; i < len; i++) {
			if (leftText.charAt(i) != rightText.charAt(i)) {
				return i;
			}
		}
		
		// When one text is a prefix of the other, the position backs up 20 characters from the end
		// of the shorter one: for lengths 50 and 60 this returns 30.
		return len > 20 ? len - 20 : 0;
	}
	
	/**
	 * The extract starts 10 characters before pos and keeps at most 80 characters, adding "..." on
	 * each cut side: pos 35 starts at 25, and a 100-character remainder is cut to 80 and followed
	 * by "...".
	 */
	private static String extractText(int pos, String text) {
		
		pos = pos > 10 ? pos - 10 : 0;
		String beginEllipsis = pos > 0 ? "..." : "";
		
		// pos never exceeds the text length, because getDiffPos returns at most the shorter length
		// and the other callers pass 0.
		String line = text.substring(pos);
		
		int maxLength = 80;
		String endEllipsis = line.length() > maxLength ? "..." : "";
		
		return beginEllipsis + line.substring(0, line.length() > maxLength ? maxLength : line.length()) + endEllipsis;
	}
	
	/**
	 * Both value arguments are cast to String, so any other type throws ClassCastException; the
	 * name, topic and value cells are escaped, while the ID, type and change keyword are printed
	 * as they are.
	 */
	private void write(Metric metric, ChangeTopic scope, String detail, Object beforeValue, String change, Object afterValue) {
		
		out.println(metric.getId() + ";" + metric.getMetricType() + ";" + toCSV(metric.getName()) + ";" + toCSV(scope + detail) + ";" + toCSV((String)beforeValue) + ";" + change + ";" + toCSV((String)afterValue));
	}
	
	private static String toCSV(String text) {
		
		// A null return is concatenated by write as the text "null".
		if (text == null) {
			return null;
		}
		
		// A tab becomes the two characters backslash and t.
		text = text.replace("\t", "\\t"); // tabs are not parsed correctly and always start a new cell
		
		boolean linefeed = text.contains("\n") || text.contains("\r");
		boolean escape = text.contains(CSV_SEPARATOR) 
							|| text.contains("\"");
		
		if ( ! linefeed && ! escape) {
			return text;
		}
		
		if (linefeed) {
			// A line feed becomes the two characters backslash and n, and carriage returns are
			// dropped, so each record stays on one line.
			text = text.replace("\n", "\\n").replace("\r", ""); // line feeds are not parsed correctly and always start a new line
		}
		
		if ( ! escape) {
			return text;
		}
		
		// Quoting applies only when a separator or quote is present, and inner quotes are doubled:
		// a;b "c" becomes "a;b ""c""".
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Computes left minus right and right minus left; {1, 2} against {2, 3} gives "Removed: [1],
	 * Added: [3]", and equal sets give an empty string. A null left set is treated as empty, but
	 * the right set must not be null.
	 */
	private static <T extends Comparable<? super T>> String serializeSetChanges(Set<T> leftSet, Set<T> rightSet, Map<T, String> toStringMap) {
		
		Set<T> removedItems = new HashSet<>();
		if (leftSet != null) {
			removedItems.addAll(leftSet);
		}
		removedItems.removeAll(rightSet);
		
		Set<T> addedItems = new HashSet<>();
		addedItems.addAll(rightSet);
		if (leftSet != null) {
			addedItems.removeAll(leftSet);
		}
		
		StringBuilder sb = new StringBuilder();
		String comma = "";
		if ( ! removedItems.isEmpty()) {
			sb.append("Removed: ");
			sb.append(serializeSet(removedItems, toStringMap));
			comma = ", ";
		}
		if ( ! addedItems.isEmpty()) {
			sb.append(comma);
			sb.append("Added: ");
			sb.append(serializeSet(addedItems, toStringMap));
		}
		
		return sb.toString();
	}
}
