/*
 * Builds an in-memory model of metric definitions, keyed by integer id, from a sequence of
 * parser-style calls, and validates it. Most calls act on a cursor, currentMetric. addMetric,
 * findOrAddMetric, findMetric and findChild move it, and the property, documentation, threshold,
 * implementation, contributor, child, technology and parameter calls then update that metric.
 * Parameter values use a second cursor: findOrAddParameter or setParameter selects a parameter,
 * addParameterFilter or findFilter selects one value list, and addParameterValue writes into that
 * list. Severity sets the reporting policy: error throws ExpectedException in STRICT mode and only
 * logs otherwise, fatal always throws, and the whole-map checks report through warning.
 */
package com.brinorix.metricscompiler;

import com.brinorix.metricscompiler.cost.CostSettings;
import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Implementation;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Operation;
import com.brinorix.metricscompiler.pivot.Parameter;
import com.brinorix.metricscompiler.pivot.ParameterType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Metrics {
	/**
	 * Registry of all metrics by id. A TreeMap makes every whole-map scan below visit metrics in
	 * ascending id order, so their warnings come out sorted by id.
	 */
	private Map<Integer, Metric> map = new TreeMap<Integer, Metric>();
	private Map<Integer, CostSettings> costs = new TreeMap<Integer, CostSettings>();
	/**
	 * True only when severity is ANALYSIS. It gates checkExecutionLocation.
	 */
	private boolean checkMode = false;
	private ModelType modelType;
	private List<List<Integer>> metricsRanges = new ArrayList<>();
	
	public Map<Integer, CostSettings> getCosts() {
		return costs;
	}

	public boolean isCheckMode() { return checkMode; }

	public List<List<Integer>> getMetricsRanges() { return metricsRanges; }

	/**
	 * Cursor used by nearly every mutator. One of the find/add methods must run first; until then
	 * the field is null.
	 */
	private Metric currentMetric;

	/**
	 * Set by findOrAddParameter, setParameter and findFilter. Read by addParameterFilter,
	 * addParameterValue and checkParameterRequiredValues.
	 */
	private Parameter currentParameter;

	/**
	 * The same list object that is stored in the current parameter's filter map, so values added
	 * here appear directly in the model.
	 */
	private ArrayList<Object> currentValues;

	/**
	 * True only for STRICT severity. It makes error throw, and it turns index problems in
	 * addParameterValue into errors instead of warnings.
	 */
	private boolean strictMode = true;

	private Logger logger = new ConsoleLogger();

	private final ParserSeverity severity;

	/**
	 * Maps a metric type keyword, matched against MetricType.toString(), to the documentation
	 * section names allowed for it. The "diagnosis" set is left empty, so every documentation
	 * section on a diagnosis is reported as invalid.
	 */
	static Map<String, Set<String>> validDocumentationSections = null;
	static {
		validDocumentationSections = new TreeMap<String, Set<String>>();
		Set<String> sections = new HashSet<String>();
		validDocumentationSections.put("business-criterion", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");
		sections.add("rationale");

		sections = new HashSet<String>();
		validDocumentationSections.put("technical-criterion", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");
		sections.add("rationale");

		sections = new HashSet<String>();
		validDocumentationSections.put("quality-rule", sections);
		sections.add("associatedValueName");
		sections.add("description");
		sections.add("name");
		sections.add("output");
		sections.add("rationale");
		sections.add("remediation");
		sections.add("total");
		sections.add("remediationSample");
		sections.add("reference");
		sections.add("sample");

		sections = new HashSet<String>();
		validDocumentationSections.put("diagnosis", sections);

		sections = new HashSet<String>();
		validDocumentationSections.put("quality-distribution", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");
		sections.add("rationale");

		sections = new HashSet<String>();
		validDocumentationSections.put("quality-distribution-category", sections);
		sections.add("description");
		sections.add("name");

		sections = new HashSet<String>();
		validDocumentationSections.put("quality-measure", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");
		sections.add("output");
		sections.add("rationale");
		sections.add("total");

		sections = new HashSet<String>();
		validDocumentationSections.put("sizing-measure", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");

		sections = new HashSet<String>();
		validDocumentationSections.put("background-fact", sections);
		sections.add("description");
		sections.add("name");

		sections = new HashSet<String>();
		validDocumentationSections.put("cost", sections);
		sections.add("description");
		sections.add("name");
		sections.add("rationale");
		sections.add("reference");

		sections = new HashSet<String>();
		validDocumentationSections.put("user", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");

		sections = new HashSet<String>();
		validDocumentationSections.put("delta", sections);
		sections.add("description");
		sections.add("name");
		sections.add("shortName");

		sections = new HashSet<String>();
		validDocumentationSections.put("folder", sections);
		sections.add("description");
		sections.add("name");
	}
	
	/**
	 * Maps a property name to its allowed values. checkValidProperty turns a null value into
	 * "null", so the "null" entries let a null executionLocation or type pass. parameterType has
	 * no such entry, so a null parameter type is rejected.
	 */
	static Map<String, Set<String>> validPropertyKeywords = null;
	static {
		validPropertyKeywords = new TreeMap<String, Set<String>>();
		Set<String> keywords = new TreeSet<String>();
		validPropertyKeywords.put("executionLocation", keywords);
		keywords.add("local");
		keywords.add("central");
		keywords.add("local-central");
		keywords.add("disabled");
		keywords.add("null");
		
		keywords = new TreeSet<String>();
		validPropertyKeywords.put("parameterType", keywords);
		keywords.add("float");
		keywords.add("text");
		keywords.add("integer");
		keywords.add("float-list");
		keywords.add("text-list");
		keywords.add("integer-list");
		
		keywords = new TreeSet<String>();
		validPropertyKeywords.put("type", keywords);
		keywords.add("business-criterion");
		keywords.add("technical-criterion");
		keywords.add("quality-rule");
		keywords.add("quality-distribution");
		keywords.add("quality-distribution-category");
		keywords.add("quality-measure");
		keywords.add("background-fact");
		keywords.add("sizing-measure");
		keywords.add("folder");
		keywords.add("delta");
		keywords.add("cost");
		keywords.add("user");
		keywords.add("diagnosis");
		keywords.add("null");
	}
		
	/**
	 * Copies only the model type, severity and logger. The map, costs and both cursors start
	 * empty, so the new instance holds no metrics.
	 */
	public Metrics(Metrics metrics) {
		this(metrics.modelType, metrics.severity);
		setLogger(metrics.getLogger());
	}

	/**
	 * strictMode and checkMode are derived from the single severity value, so at most one of them
	 * is true. Any other severity leaves both false: errors are only logged and the
	 * execution-location check is skipped.
	 */
	public Metrics(ModelType modelType, ParserSeverity severity) {
		this.modelType = modelType;
		this.severity = severity;
		this.strictMode = (severity == ParserSeverity.STRICT);
		this.checkMode = (severity == ParserSeverity.ANALYSIS);
	}

	public Metrics(ModelType modelType, ParserSeverity severity, Logger logger) {
		this.modelType = modelType;
		this.severity = severity;
		this.strictMode = (severity == ParserSeverity.STRICT);
		this.checkMode = (severity == ParserSeverity.ANALYSIS);
		this.logger = logger;
	}

	/**
	 * Uses the FULL model type.
	 */
	public Metrics(ParserSeverity severity) {
		this(ModelType.FULL, severity);
	}

	@Override
	public String toString() {
		return "modelType: " + this.modelType
				+ ", severity: " + this.severity
				+ ", checkMode: " + this.checkMode
				+ ", logger:" + this.logger;
	}

	public void setLogger(Logger externalLogger) {
		this.logger = externalLogger;
	}

	public Logger getLogger() {
		return this.logger;
	}

	public boolean isPlugin() {
		return (modelType == ModelType.FRAGMENT);
	}

	public boolean isBase() {
		return (modelType == ModelType.BASE);
	}

	public boolean isCoreComponent() {
		return (modelType == ModelType.CORE);
	}

	public void setModelType(ModelType modelType) {
		this.modelType = modelType;
	}

	/**
	 * Integer.valueOf throws NumberFormatException on a non-numeric id. If the id already has the
	 * same type, the existing metric becomes current and false is returned. A different type
	 * raises an error; in non-strict mode execution continues into addMetric2, which puts a fresh
	 * Metric under that id in place of the old one. Returns true whenever a new Metric was
	 * created.
	 */
	public boolean addMetric(String sid, String type) throws Exception {
		int id = Integer.valueOf(sid);
		Metric metric = map.get(id);
		if (metric != null) {
			//consistency check
			currentMetric = metric;
			if (metric.getType() == type) {
				return false;
			}
			if (type.equals(metric.getType())) {
				return false;
			}
			error("Metric " + id + " is already defined with type '"
					+ metric.getMetricType() + "', attempting to redefine it with type '" + type + "'");			
		}
		addMetric2(id, type);
		return true;
	}
	
	/**
	 * The metric is put in the map and made current before validation. It therefore stays
	 * registered even when the odd-id check or the type check throws. Example: quality-rule 1001
	 * gives 1001 % 2 = 1, which is an error.
	 */
	private void addMetric2(int id, String type) throws Exception {
		Metric metric = new Metric(id);
		map.put(id, metric);
		metric.setType(type);
		if ("quality-rule".equals(type)) {
			if ((id % 2) != 0) {
				error("A Quality Rule ID must be an even number: " + id + "");
			}
			// Gives each quality rule its diagnosis, which findDiagnosis later resolves through
			// the id one above the rule.
			metric.setDiagnosis();
		}
		currentMetric = metric;
		// Must come after currentMetric is assigned, because checkValidProperty reports and skips
		// using the current metric's id.
		checkValidProperty("type", type);	
	}

	/**
	 * Returns true when the metric already existed or resolved to a diagnosis, and false when it
	 * was created. The type keyword is validated in every case; a null type checks as "null",
	 * which is allowed for "type".
	 */
	public boolean findOrAddMetric(String id, String type) throws Exception {
		boolean status = findOrAddMetric2(Integer.valueOf(id), type);
		checkValidProperty("type", type);
		return status;
	}

	/**
	 * Diagnoses are not map entries; they are reached through the quality rule stored at id - 1.
	 * Example: id 2001 looks up 2000; if that metric has a diagnosis, the rule (not the diagnosis)
	 * is enabled and the diagnosis is returned.
	 */
	private Metric findDiagnosis(int id) {
		Metric qualityRule = this.map.get(id - 1);
		if (qualityRule != null) {
			Metric diagnosis = qualityRule.getDiagnosis();
			if (diagnosis != null) {
				qualityRule.setEnabled(true);
				return diagnosis;
			}
		}
		return null;
	}

	/**
	 * Lookup order is map, then diagnosis, then creation. An existing metric is always enabled. A
	 * null type leaves its type alone, a missing type is filled in, and a different type only
	 * warns and is replaced, even in strict mode.
	 */
	private boolean findOrAddMetric2(int id, String type) throws Exception {
		Metric metric = map.get(id);
		if (metric != null) {
			currentMetric = metric;
			this.currentMetric.setEnabled(true);
			String currentType = metric.getType();
			if (type == null) {
				return true;
			}
			if (currentType == null) {
				currentMetric.setType(type);
			} else if (!currentType.equals(type)) {
				warning("Metric " + id + ": type '" + currentType + "' is overridden with '" + type + "'");
				metric.setType(type);
			}
			return true;
		}
		metric = this.findDiagnosis(id);
		if (metric != null) {
			currentMetric = metric;
			return true;
		}
		addMetric2(id, type);
		return false;
	}

	public void findMetric(String id, String type) throws Exception {
		findMetric2(Integer.valueOf(id), type);
	}
	
	/**
	 * Unlike findOrAddMetric, this never creates a metric. An unknown id that is not a diagnosis
	 * id is fatal and always throws.
	 */
	private void findMetric2(Integer id, String type) throws Exception {
		Metric metric = map.get(id);
		if (metric == null) {
			metric = this.findDiagnosis(id);
			if (metric != null) {
				currentMetric = metric;
				return;
			}
			fatal("Unknown metric " + id);
		}
		String currentType = metric.getType();
		// id -1 is exempt from the undefined-type error, matching the -1 skips in the validity
		// checks below. The type comparison uses the null-aware equals defined further down.
		if (currentType == null && id != -1) {
			error("Metric " + id + ": undefined metric");
		} else if (type != null && (!equals(currentType, type))) {
			error("Metric " + id + ": type '" + type + "' does not match '" + currentType + "'");
		}
		// Reached in non-strict mode after a logged error, so a metric with a wrong or missing
		// type still becomes current and enabled.
		metric.setEnabled(true);
		currentMetric = metric;
	}
	
	/**
	 * Only executionLocation is checked against a keyword set; every other property is stored
	 * without validation.
	 */
	public void setMetricProperty(String prop, Object val) throws Exception {
		if ("executionLocation".equals(prop)) {
			currentMetric.setAnyProperty(prop, val);
			checkValidProperty(prop, val);
			return;
		}
		// For a quality rule, "ignored" and "active" are also written to its diagnosis, so the
		// pair stays in step.
		if ( ("ignored".equals(prop) || "active".equals(prop)) && (MetricType.QUALITY_RULE == currentMetric.getMetricType())) {
			currentMetric.getDiagnosis().setAnyProperty(prop,val);
		}
		currentMetric.setAnyProperty(prop, val);
	}

	public MetricType getCurrentType() {
		return currentMetric.getMetricType();
	}
	
	/**
	 * The text is stored before it is validated, so an invalid section is kept even when the check
	 * logs or throws. Metrics of type UNKNOWN skip validation.
	 */
	public void setMetricDocumentation(String language, String section, String val) throws Exception {
		currentMetric.setMetricDocumentation(language, section, val);
		MetricType type = currentMetric.getMetricType();
		if (type == MetricType.UNKNOWN) {
			return;
		}
		checkValidDocumentationSection(type, section, val);
	}
	
	/**
	 * Expands each tab to the next column that is a multiple of 4, and resets the column at every
	 * newline. Example: "ab\tc" has column 2 at the tab, which adds 4 - 2 = 2 spaces, giving "ab
	 * c". A tab at column 0 adds 4 spaces. Text with no tab is returned unchanged.
	 */
	String replaceTabsWithSpaces(String text) {
		if (!text.contains("\t")) {
			return text;
		}
		StringBuffer s = new StringBuffer();
		int len = text.length();
		int i;
		char c;
		int pos = 0;

		for (i = 0; i < len; i++) {
			c = text.charAt(i);
			switch (c) {
			case '\t':
				int j = 0;
				int nb = 4 - (pos % 4);
				for (j = 0; j < nb; j++) {
					s.append(" ");
				}
				pos = pos + nb;
				break;
			case '\n':
				pos = 0;
				s.append(c);
				break;
			default:
				pos = pos + 1;
				s.append(c);
				break;
			}
		}
		return s.toString();
	}

	public void resetMetricDocumentation() {
		currentMetric.resetMetricDocumentation();
	}

	/**
	 * Always builds a four-slot array. A null argument leaves its slot null, and a non-numeric
	 * argument throws NumberFormatException from Double.valueOf.
	 */
	public void setMetricThresholds(String t1, String t2, String t3, String t4) {
		Double[] thresholds = new Double[4];
		thresholds[0] = t1 != null ? Double.valueOf(t1) : null;
		thresholds[1] = t2 != null ? Double.valueOf(t2) : null;
		thresholds[2] = t3 != null ? Double.valueOf(t3) : null;
		thresholds[3] = t4 != null ? Double.valueOf(t4) : null;
		currentMetric.setThresholds(thresholds);
	}

	public void addOperation(String step, String operationName) {
		currentMetric.addOperation(step, operationName);
	}

	public void setResultType(String resultType) {
		currentMetric.setResultType(resultType);	
	}

	/**
	 * Any implementation already stored under this name is replaced by a new one. Every field is
	 * set, including null arguments.
	 */
	public void addImplementation(String implementationName, String resultName, String resultDescription, String resultType, String sqlLocalProcedure, String sqlCentralProcedure, String operator1, String operator2) throws Exception {
		Implementation implementation = new Implementation();
		currentMetric.putImplementation(implementationName, implementation);
		implementation.setResultName(resultName);
		implementation.setResultDescription(resultDescription);
		implementation.setResultType(resultType);
		implementation.setSqlLocalProcedure(sqlLocalProcedure);
		implementation.setSqlCentralProcedure(sqlCentralProcedure);
		implementation.setOperator1(operator1);
		implementation.setOperator2(operator2);
	}

	/**
	 * Merges into an existing implementation or creates one. Only non-null arguments overwrite, so
	 * passing null keeps the stored value.
	 */
	public void setImplementation(String implementationName, String resultType, String sqlLocalProcedure, String sqlCentralProcedure, String operator1) {
		Implementation implementation = currentMetric.getImplementation(implementationName);
		if (implementation == null) {
			implementation = new Implementation();
			currentMetric.putImplementation(implementationName, implementation);
		}
		if (resultType != null) {
			implementation.setResultType(resultType);
		}
		if (sqlLocalProcedure != null) {
			implementation.setSqlLocalProcedure(sqlLocalProcedure);
		}
		if (sqlCentralProcedure != null) {
			implementation.setSqlCentralProcedure(sqlCentralProcedure);
		}
		if (operator1 != null) {
			implementation.setOperator1(operator1);
		}
	}

	/**
	 * Null-aware comparison: two nulls are equal, a null left side against a non-null right side
	 * is unequal, and otherwise String.equals decides.
	 */
	private static boolean equals(String left, String right) {
		if (left == null && right == null) {
			return true;
		}
		if (left == null) {
			return false;
		}
		return left.equals(right);
	}
	
	/**
	 * Works on the implementation named "scope". The first call creates it with both procedures.
	 * Later calls fill only procedures that are still null; a different non-null value triggers a
	 * warning and the stored value is kept. parentId and id are used only in the warning text.
	 */
	public void checkOrAddImplementation(String parentId, String id, String sqlLocalProcedure, String sqlCentralProcedure) throws Exception {
		Implementation implementation = currentMetric.getImplementation("scope");
		if (implementation == null) {
			addImplementation("scope", null, null, null, sqlLocalProcedure, sqlCentralProcedure, null, null);
			return;
		} 
		String currentSqlLocalProcedure = implementation.getSqlLocalProcedure();
		String currentSqlCentralProcedure = implementation.getSqlCentralProcedure();
		if (sqlLocalProcedure != null) {
			if ((currentSqlLocalProcedure != null) && (!sqlLocalProcedure.equals(currentSqlLocalProcedure))) {
				warning("Unexpected DSS_METRIC_TYPE_TREES (parent id: " + parentId + ", metric id: " + id + "):"
						+ " , METRIC_SCOPE_PROCEDURE_NAME:" + implementation.getSqlLocalProcedure()
						+ " overwrites " + sqlLocalProcedure);				
			} else {
				implementation.setSqlLocalProcedure(sqlLocalProcedure);
			}	
		}
		if (sqlCentralProcedure != null) {
			if ((currentSqlCentralProcedure != null) && (!sqlCentralProcedure.equals(currentSqlCentralProcedure))) {
				warning("Unexpected DSS_METRIC_TYPE_TREES (parent id: " + parentId + ", metric id: " + id + "):"
						+ " , METRIC_SCOPE_PROCEDURE_NAME_2:" + implementation.getSqlCentralProcedure()
						+ " overwrites " + sqlCentralProcedure);				
			} else {
				implementation.setSqlCentralProcedure(sqlCentralProcedure);
			}	
		}
	}

	public void addContributor(String id, String type, String weight, String critical, String index) throws Exception {
		// "N/A" places the contributor at the current contributor count plus 2; for example, 3
		// contributors give index 5. Weight goes through Integer.valueOf, and critical is true
		// only for "true" or "1".
		int intIndex = "N/A".equals(index) ? currentMetric.getAllContributors().size()+2 : Integer.valueOf(index);
		// findOrAddMetric moves the cursor to the contributor, so the parent is saved here and
		// restored at the end. Later calls then keep working on the parent.
		Metric parentMetric = currentMetric;
		parentMetric.setDetachedIfNotSet(false);
		this.findOrAddMetric(id, type);
		currentMetric.setDetachedIfNotSet(false);
		parentMetric.putContributor(intIndex, Integer.valueOf(weight), ("true".equals(critical) || "1".equals(critical)), currentMetric);
		currentMetric = parentMetric;
	}

	public void resetContributors() {
		currentMetric.resetContributors();
	}

	/**
	 * For a quality rule, distribution or measure, removes it from the contributors of every
	 * technical criterion whose id is at most 1000000. Criteria with larger ids keep it, and all
	 * other metric types are left untouched.
	 */
	public void removeAttachmentsToTechnicalCriteria() {
		MetricType type = currentMetric.getMetricType();
		switch (type) {
		case QUALITY_RULE:
		case QUALITY_DISTRIBUTION:
		case QUALITY_MEASURE:
			int id = currentMetric.getId();
			for(Map.Entry<Integer, Metric> dict: map.entrySet()) {
				Metric metric = dict.getValue();
				if (metric.getMetricType() != MetricType.TECHNICAL_CRITERION) {
					continue;
				}
				if (metric.getId() > 1000000) {
					continue;
				}
				metric.removeContributorByMetricId(id);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Updates the existing contributor entry for that metric id. If there is none, one is created
	 * with weight 0 and non-critical, at contributor count plus 1 for "N/A", and the given weight
	 * and critical flag then overwrite these placeholders.
	 */
	public void setContributor(String id, String type, String weight, String critical, String index) throws Exception {
		Metric parentMetric = currentMetric;	
		parentMetric.setDetachedIfNotSet(false);
		this.findOrAddMetric(id, type);
		currentMetric.setDetachedIfNotSet(false);
		Integer intId = Integer.valueOf(id);
		Contributor contributor = parentMetric.getContributorByMetricId(intId);
		if (contributor == null) {
			int intIndex = "N/A".equals(index) ? parentMetric.getAllContributors().size()+1 : Integer.valueOf(index);
			contributor = parentMetric.putContributor(intIndex, 0, false, currentMetric);		
		}
		contributor.setWeight(Integer.valueOf(weight));
		contributor.setCritical(("true".equals(critical) || "1".equals(critical)));
		currentMetric = parentMetric;
	}

	public void findChild(String index) throws Exception {
		findChild2(Integer.valueOf(index));
	}
	
	/**
	 * Moves the cursor to the child stored at the given index of the current metric. A missing
	 * child raises an error.
	 */
	private void findChild2(int index) throws Exception {
		Metric childMetric = currentMetric.getChildAt(index);
		if (childMetric == null) {
			error("Metric " + currentMetric.getId() + " has no child #" + index + "");
		}
		currentMetric = childMetric;
	}

	/**
	 * "N/A" uses the parent's highest child index plus 1; for example, a maximum of 3 gives 4.
	 * setMetricProperty runs while the cursor is still on the child, so the "index" property is
	 * stored on the child. The cursor returns to the parent afterwards.
	 */
	public void addChild(String childId, String childType, String childIndex)
			throws Exception {
		Metric currentParentMetric = currentMetric;
		this.findOrAddMetric(childId, childType);
		Integer freeChildIndex = currentParentMetric.getMaxChildIndex() + 1;
		Integer intChildIndex;
		if ("N/A".equals(childIndex)) {
			intChildIndex = freeChildIndex;
		} else {
			intChildIndex = Integer.valueOf(childIndex);
		}
		currentParentMetric.setChildAt(intChildIndex, currentMetric);
		this.setMetricProperty("index", intChildIndex);
    	currentMetric.setParent(currentParentMetric);
		currentMetric = currentParentMetric;
	}

	@Deprecated
	public void shiftToQualityRule() throws Exception {
		Integer id = currentMetric.getId();
		if (MetricType.DIAGNOSIS == currentMetric.getMetricType()) {
			this.findOrAddMetric2(id - 1, "quality-rule");
		}
	}

	@Deprecated
	public void shiftToViolation() throws Exception {
		Integer id = currentMetric.getId();
		if (MetricType.QUALITY_RULE == currentMetric.getMetricType()) {
			this.findOrAddMetric2(id + 1, "diagnosis");
		}
	}

	public void addTechnology(String technoID) throws Exception {
		Integer id = Integer.valueOf(technoID);
		addTechnology(id);
	}
	
	/**
	 * Technology filters live on the quality rule, so a diagnosis forwards to its parent, and any
	 * other holder type is fatal. Duplicates are ignored. 0 means all technologies and must stand
	 * alone. Example: an empty set accepts 0, giving {0}; adding 5 afterwards raises an error and
	 * 5 is not added.
	 */
	public void addTechnology(Integer id) throws Exception {
		Metric holder = this.currentMetric;
		if (MetricType.DIAGNOSIS == currentMetric.getMetricType()) {
			holder = currentMetric.getParent();
		}
		if (holder.getMetricType() != MetricType.QUALITY_RULE) {
			fatal("Metric " + holder.getId()
					+ ", unexpected technology filter for a " + holder.getType());
		}
		Set<Integer> technologies = holder.getTechnologies();
		if (technologies.contains(id)) {
			return;
		}
		if (id == 0) {
			if (technologies.size() == 0) {
				technologies.add(id);
				return;
			} else {
				error("Metric " + holder.getId()
						+ ", unexpected technology filter='0' (ALL TECHNOLOGIES), as other filters are specified");
				return;
			}
		}
		if (technologies.contains(0)) {
			error("Metric " + holder.getId()
					+ ", unexpected technology filter='" + id
					+ "', as technology filter='0' (ALL TECHNOLOGIES) is specified");
			return;
		}
		holder.addTechnology(id);
	}
	
	/**
	 * Parameters live on the quality rule, so a diagnosis forwards to its parent. "N/A" uses the
	 * current parameter count as the next slot; for example, 2 parameters give index 2. An
	 * existing parameter at that index is kept, and any mismatched name, description or type is
	 * reported. Otherwise, reusing a name that already sits at another index is reported before
	 * the parameter is created.
	 */
	public void findOrAddParameter(String type, String name, String description, String index) throws Exception {
		Metric holder = this.currentMetric;
		if (MetricType.DIAGNOSIS == currentMetric.getMetricType()) {
			holder = currentMetric.getParent();
		}	
		int intIndex;
		if ("N/A".equals(index)) {
			intIndex = holder.getAllParameters().size();
		} else {
			intIndex = Integer.valueOf(index);
		}
		this.currentParameter = holder.getParameterAt(intIndex);
		if (currentParameter != null) {
			if (!equals(name, currentParameter.getName())) {
				error("Metric " + holder.getId()
					+ ", inconsistent name for parameter #" + index
					+ ", name '" + name + "' does not match '" + currentParameter.getName() + "'");
			}
			if (!equals(description, currentParameter.getDescription())) {
				error("Metric " + holder.getId()
					+ ", inconsistent description for parameter #" + index
					+ ", description '" + description + "' does not match '" + currentParameter.getDescription() + "'");
			}
			if (!equals(type, currentParameter.getType())) {
				error("Metric " + holder.getId()
					+ ", inconsistent type for parameter #" + index
					+ ", type '" + type + "' does not match '" + currentParameter.getType() + "'");
			}
			return;
		}
		for (Parameter sibling : holder.getAllParameters()) {
			if (equals(name, sibling.getName())
					&& (intIndex != sibling.getIndex())) {
				error("Metric " + holder.getId()
						+ ", inconsistent index for parameter '" + name
						+ "', index #" + index + " does not match index #"
						+ sibling.getIndex());
			}
		}
		this.currentParameter = holder.setParameter(intIndex, name, type, description);
		checkValidProperty("parameterType", type);
	}

	/**
	 * Unlike findOrAddParameter, this does not forward from a diagnosis and does no consistency
	 * checks; it writes the parameter at the index directly.
	 */
	public void setParameter(String type, String name, String description, String index) throws Exception {
		int intIndex;
		if ("N/A".equals(index)) {
			intIndex = currentMetric.getAllParameters().size();
		} else {
			intIndex = Integer.valueOf(index);
		}	
		this.currentParameter = currentMetric.setParameter(intIndex, name, type, description);
		checkValidProperty("parameterType", type);
	}

	/**
	 * Starts an empty value list under the filter key, replacing any list already stored for that
	 * key. Later addParameterValue calls fill it.
	 */
	public void addParameterFilter(String filter) {
		this.currentValues = new ArrayList<Object>();
		this.currentParameter.getFilters().put(Integer.valueOf(filter), this.currentValues);
	}

	/**
	 * Reopens the value list of an existing filter so that more values can be added or checked.
	 */
	public void findFilter(String index, String filter) throws Exception {
		Metric holder = this.currentMetric;
		if (MetricType.DIAGNOSIS == currentMetric.getMetricType()) {
			holder = currentMetric.getParent();
		}	
		this.currentParameter = holder.getParameterAt(Integer.valueOf(index));
		if (currentParameter == null) {
			error("Metric " + holder.getId() + " has no parameter #" + index + "");
		}
		this.currentValues = currentParameter.getFilters().get(Integer.valueOf(filter));
		if (currentValues == null) {
			error("Metric " + holder.getId() + ", parameter #" + index + " has no filter " + filter + "");
		}
	}

	public void addParameterValue(String value, String valueIndex) throws Exception {
		addParameterValue(value, value, valueIndex);
	}

	/**
	 * Converts the input by parameter type. Float types become Double and integer types become
	 * Integer, both read from numValue; any other type keeps charValue. A null input becomes 0.0,
	 * 0 or "". A number that fails to parse is reported and replaced by the default; for example,
	 * an integer parameter given "abc" stores 0 in non-strict mode.
	 */
	public void addParameterValue(String charValue, String numValue, String valueIndex) throws Exception {
		ParameterType type = ParameterType.enumOf(this.currentParameter.getType());
		Object defaultValue = null;
		Object value = null;
		try {
			switch (type) {
			case FLOAT_LIST:
			case FLOAT:
				defaultValue = new Double(0.0);
				value = (numValue == null) ? defaultValue : Double.valueOf(numValue);
				break;
			case INTEGER_LIST:
			case INTEGER:
				defaultValue = new Integer(0);
				value = (numValue == null) ? defaultValue : Integer.valueOf(numValue);
				break;
			default:
				defaultValue = "";
				value = (charValue == null) ? defaultValue : charValue;
				break;
			}
		} catch(NumberFormatException e) {
			error("Metric " + currentMetric.getId() + ", Parameter [" + currentParameter.getName() 
					+ "]: wrong value format for '" + value + "' of type '" + type + "'");
			value = defaultValue;
		}
		// Scalar types expect one value at index "N/A" or "0". In non-strict mode a second value
		// or another index is only logged, and the value is still appended.
		switch (type) {
		case FLOAT:
		case INTEGER:
		case TEXT:
			if (currentValues.size() != 0) {
				error("Metric " + currentMetric.getId() + ", parameter [" + currentParameter.getName() 
						+ "]: Multiple values (" + currentValues + ", " + value + ") for type '" + type + "'");	
			}
			if (!"N/A".equals(valueIndex) && !"0".equals(valueIndex)
					&& strictMode) {
				error("Metric " + currentMetric.getId()
						+ ", Parameter [" + currentParameter.getName() + "]: wrong index value #"
						+ valueIndex + ", for value '" + value + "'");
			}
			currentValues.add(value);
			return;
		default:
			break;
		}
		// List types: a missing index is an error in strict mode and a warning otherwise, and the
		// value is appended in both cases.
		if (valueIndex == null) {
			if (strictMode) {
				error("Metric " + currentMetric.getId() + ", Parameter [" + currentParameter.getName() 
						+ "]: missing index for value '" + value + "'");
			} else {
				warning("Metric " + currentMetric.getId() + ", Parameter [" + currentParameter.getName() 
						+ "]: missing index, append value '" + value + "'");	
			}
			currentValues.add(value);
		} else if (!"N/A".equals(valueIndex)) {
			Integer intIndex = Integer.valueOf(valueIndex);
			// Float and integer lists ignore the numeric index and append. Other list types insert
			// at that position.
			switch (type) {
			case FLOAT_LIST:
			case INTEGER_LIST:
				currentValues.add(value);
				break;
			default:
				// In strict mode a taken index is an error. Otherwise the index moves forward past
				// non-null slots; for example, with 3 stored values and index 1, it advances to 3.
				if (intIndex < currentValues.size()) {
					if (strictMode) {
						error("Metric " + currentMetric.getId()
								+ ", Parameter [" + currentParameter.getName() + "]: index #" + valueIndex
								+ " already used for value " + value + "");
					} else {
						while (intIndex < currentValues.size() && currentValues.get(intIndex) != null) {
							intIndex = intIndex + 1;
						}
						warning("Metric " + currentMetric.getId() 
								+ ", Parameter [" + currentParameter.getName() + "]: shift index to #"
								+ intIndex
								+ ", for value '" + value + "'");
					}
				}
				// An index past the end is clamped to the list size; for example, size 2 with
				// index 5 becomes 2. add(index, value) then shifts any later values right.
				if (intIndex > currentValues.size()) {
					intIndex = currentValues.size();
					if (strictMode) {
						error("Metric "	+ currentMetric.getId() 
								+ ", Parameter [" + currentParameter.getName() + "]: wrong value index #"
								+ valueIndex + ", for value '" + value + "'");
					} else {
						warning("Metric "	+ currentMetric.getId() 
								+ ", Parameter [" + currentParameter.getName() + "]: set value index to #"
								+ intIndex + ", for value '" + value + "'");
					}
				}
				currentValues.add(intIndex, value);
				break;
			} 
		} else {
			currentValues.add(value);
		}
	}

	/**
	 * Runs after a filter's values are loaded. Scalar parameter types must hold exactly one value;
	 * an empty list or more than one value only produces a warning, even in strict mode.
	 */
	public void checkParameterRequiredValues() throws Exception {
		int size = currentValues.size();
		ParameterType type = ParameterType.enumOf(this.currentParameter.getType());
		switch (type) {
		case FLOAT:
		case INTEGER:
		case TEXT:
			if (currentValues.isEmpty()) {
				warning("Metric " + currentMetric.getId() 
				+ ", Parameter [" + currentParameter.getName() + "]: missing value");
			} else if (size != 1) {
				warning("Metric " + currentMetric.getId() 
				+ ", Parameter [" + currentParameter.getName() + "]: a single value was expected for type '" + type + "'");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The keys of the current metric's operations map name the required properties. Any key mapped
	 * to null is reported as missing.
	 */
	public void checkQualityRuleRequiredProperties() throws Exception {
		Metric metric = currentMetric;
		Map<String, Operation> operations = metric.getOperations();
		for (Map.Entry<String, Operation> op : operations.entrySet()) {
			String propertyName = op.getKey();
			Object propertyValue = op.getValue();
			if (propertyValue == null) {
				error("Metric "  + currentMetric.getId() + ": missing required property '" + propertyName + "'");
			}
		}
	}
	
	/**
	 * Metric id -1 is exempt. An allowed section must be non-empty, and tabs in it only produce a
	 * warning. Example: "remediation" passes for a quality-rule, while "shortName" is not in that
	 * set and raises an error listing the allowed names.
	 */
	public void checkValidDocumentationSection(MetricType type, String propertyName, String text) throws Exception {
		if (currentMetric.getId() == -1) {
			return;
		}
		
		if (validDocumentationSections.get(type.toString()).contains(propertyName)) {
			if (text == null || text.isEmpty()) {
				error("Metric "  + currentMetric.getId() + ": Documentation section '" + propertyName + "', has been left empty. Remove this section");
				return;
			}
			if (text.contains("\t")) {
				warning("Metric "  + currentMetric.getId() + ": Documentation section '" + propertyName + "' contains tabulation characters. Remove these characters.");
			}	
			return;
		}
		error("Metric "  + currentMetric.getId() + ": Invalid documentation section '" + propertyName + "' for a '" + type + "', expected " + validDocumentationSections.get(type.toString()));
	}

	/**
	 * Metric id -1 is exempt. The value must be one of the keywords for that property name.
	 * Example: parameterType null becomes "null", which is not in that set, so an error is raised.
	 */
	public void checkValidProperty(String propertyName, Object propertyValue) throws Exception {
		if (currentMetric.getId() == -1) {
			return;
		}
		
		Set<String> keywords = validPropertyKeywords.get(propertyName);
		if (keywords == null) {
			error("Metric "  + currentMetric.getId() + ": unknown property '" + propertyName + "'");
		}
		if (propertyValue == null) {
			propertyValue = "null";
		}
		if (!keywords.contains(propertyValue)) {
			error("Metric "  + currentMetric.getId() + ": invalid value '" + propertyValue + "' for property '" + propertyName + "'");
		}
	}

	public void warning(String msg) {
    	logger.warning(msg);
    }
    
    /**
     * Strict mode throws here and aborts the calling method. In other modes the method that called
     * error carries on after the message is logged.
     */
    public void error(String msg) throws Exception {
    	if (strictMode) {
    		throw new ExpectedException(msg);
    	} else {
    		logger.error(msg);
    	}
    }
    
    /**
     * Throws regardless of severity.
     */
    public void fatal(String msg) throws Exception {
    	throw new ExpectedException(msg);
    }

	public Map<Integer, Metric> getMap() {
		return map;
	}

	/**
	 * Replaces the whole registry. The cursors are not reset.
	 */
	public void setMap(Map<Integer, Metric> map) {
		this.map = map;
	}

	/**
	 * Recursively enables or disables a metric and its descendants. Each child is looked up again
	 * by id in the map, so the map's instance is the one that gets flagged. Ids missing from the
	 * map end the descent at the null check.
	 */
	private void filter(Metric metric, Boolean enabled) {
		if (metric == null) {
			return;
		}
		metric.setEnabled(enabled);
		for (Metric child: metric.getAllChildren()) {
			Integer childId = child.getId();
			child = this.map.get(childId);
			filter(child, enabled);
		}
	}

	/**
	 * Every metric is first set to the opposite of switchOn, then the tree rooted at 10250 is set
	 * to switchOn. Example: true disables everything except 10250 and its descendants. If 10250 is
	 * absent, only the first step takes effect.
	 */
	public void toggleEFPMetrics(boolean switchOn) {
		for (Map.Entry<Integer, Metric> dict: map.entrySet()) {
			Metric metric = dict.getValue();
			metric.setEnabled(!switchOn);
		}
		this.filter(this.map.get(10250), switchOn);
	}

	public void setExtern() {
		currentMetric.setExtern(true);
	}

	public void setExtern(boolean flag) {
		currentMetric.setExtern(flag);
	}

	public void setEnabled(boolean flag) {
		currentMetric.setEnabled(flag);
	}

	/**
	 * Warns for each quality rule that is not ignored, not extern and not detached (a null
	 * detached flag counts as attached) and has no technology filter.
	 */
	public void checkQualityRuleTechnologies() {
		for (Map.Entry<Integer, Metric> dict: map.entrySet()) {
			Metric metric = dict.getValue();
			if (metric.isIgnored() || metric.isExtern()) {
				continue;
			}
			Boolean detached = metric.isDetached();
			if ((detached != null) && detached) {
				continue;
			}
			if (MetricType.QUALITY_RULE != metric.getMetricType()) {
				continue;
			}
			if (!metric.getTechnologies().isEmpty()) {
				continue;
			}
			Integer id = dict.getKey();
			warning("Metric " + id + ", expecting a technology filter, use set filter='0' for 'ALL TECHNOLOGIES'");
		}
	}

	/**
	 * Runs only in check mode. Each non-ignored metric's declared executionLocation is compared
	 * with the location computed by scanOperationsLocation. "disabled" or null warns only for an
	 * active metric, and matching values pass. The two values are joined as "declared:scanned",
	 * for example "central:local", to choose the message. Any pairing not listed falls through to
	 * the final "unexpected case" warning.
	 */
	public void checkExecutionLocation() {
		if (!this.checkMode) {
			return;
		}
		for (Map.Entry<Integer, Metric> dict: map.entrySet()) {
			Metric metric = dict.getValue();
			if (metric.isIgnored()) {
				continue;
			}
			String executionLocation = metric.getStringProperty("executionLocation");
			if ("disabled".equals(executionLocation) || (executionLocation == null)) {
				if (metric.isActive()) {
					warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation is '" + executionLocation + "' whereas this metric is active");
				}
				continue;
			}
			String operationsSiteLocation = metric.scanOperationsLocation();
			if (executionLocation.equals(operationsSiteLocation)) {
				continue;
			}
			if ("disabled".equals(operationsSiteLocation)) {
				warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation is '"
						+ executionLocation + "' whereas no SQL Operations are defined on '" + operationsSiteLocation + "' site");
					continue;
			}
			String versus = executionLocation + ":" + operationsSiteLocation;
			if ("central:local".equals(versus) || "central:local-central".equals(versus)) {
				warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation is 'central' whereas some SQL Operations are defined on 'local' site");
				continue;
			} 
			if ("local:central".equals(versus) || "local:local-central".equals(versus)) {
				warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation is 'local' whereas some SQL Operations are defined on 'central' site");
				continue;
			}
			if ("local-central:local".equals(versus)) {
				warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation is 'local-central' whereas no SQL Operation is defined on 'central' site");
				continue;
			}
			if ("local-central:central".equals(versus)) {
				warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation is 'local-central' whereas no SQL Operation is defined on 'local' site");
				continue;
			}
			warning("Metric " + metric.getMetricType() + " " + metric.getId() + ": executionLocation unexpected case: " + executionLocation + ":" + operationsSiteLocation);
		}
	}

	/**
	 * First pass: collects each non-ignored metric that contributes to a non-ignored technical
	 * criterion. Detached contributors get a warning and are left out of the set. Second pass: a
	 * quality rule, distribution or measure explicitly marked not detached must be in that set.
	 * Criteria, sizing and delta metrics must have the flag set, and every other type must leave
	 * it null.
	 */
	public void checkAttachments() throws Exception {
		Set<Metric> attachedMetrics = new HashSet<Metric>();
		for (Map.Entry<Integer, Metric> dict: map.entrySet()) {
			Metric metric = dict.getValue();
			if (metric.isIgnored()) {
				continue;
			}
			Integer id = metric.getId();
			switch(metric.getMetricType()) {
			case TECHNICAL_CRITERION:
				for (Contributor contributor: metric.getAllContributors()) {
					Metric contributionMetric = contributor.getMetric();
					if (contributionMetric.isIgnored()) {
						continue;
					}
					Integer contributorId = contributionMetric.getId();
					if (contributionMetric.isDetached()) {
						warning("Metric " + contributorId + " is set as 'detached' whereas it contributes to " + id);
						continue;
					}
					attachedMetrics.add(contributionMetric);
				}
				break;
			default:
				break;
			}
		}
		
		for (Map.Entry<Integer, Metric> dict: map.entrySet()) {
			Metric metric = dict.getValue();
			Integer id = metric.getId();
			if (metric.isIgnored()) {
				continue;
			}
			switch(metric.getMetricType()) {
			case QUALITY_RULE:
			case QUALITY_DISTRIBUTION:
			case QUALITY_MEASURE:
				if (metric.isDetached() == Boolean.FALSE) {
					if (!attachedMetrics.contains(metric)) {
						warning("Metric " + id + " is not set as 'detached' whereas it does not contribute to any criterion");
					}
				}
				break;
			case TECHNICAL_CRITERION:
			case SIZING_MEASURE:
			case DELTA:
			case BUSINESS_CRITERION:
				if (metric.isDetached() == null) {
					warning("Metric " + id + ": This metric 'detached' flag should be set to TRUE or FALSE");
				}
				break;
			default:
				if (metric.isDetached() != null) {
					warning("Metric " + id + " should set 'detached' as 'N/A'");
				}
				break;
			}
		}
	}

}
