/*
 * Models one node of a metric tree: its type, a free-form property map, links to parent, children,
 * contributors and parameters, documentation per language, and a set of named implementations.
 * Several flags (active, ignored, detached, uuid, executionLocation) are not fields but entries in
 * the property map, and each accessor picks its own default when a flag is absent. addOperation
 * takes a processing step name and writes its procedure into the implementation for scope "scope",
 * "detail", "total", "grade" or "diagnosisScope". getOperations reads those same slots back for
 * each metric type, so the two must be changed together. A quality rule gets a diagnosis metric,
 * created on first request, whose id is its own plus one, and the result accessors defer to that
 * diagnosis once it exists.
 */
package com.brinorix.metricscompiler.pivot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Most collections here are TreeMaps or TreeSets, so iteration follows ascending key order: child
 * index, contributor metric id, parameter index, or alphabetical scope and property name.
 */
public class Metric implements Comparable<Metric> {

	// -----------------------------------------------------------------------------------------------------------------
	// tree metric codes
	// -----------------------------------------------------------------------------------------------------------------
	private static Map<String, String> METRIC_TREE_CODES = new HashMap<String, String>();
	static {
		// general properties
		METRIC_TREE_CODES.put("dssLocalProcedure", "DSS_METRIC_VALUE_SCOPE");
		METRIC_TREE_CODES.put("adgLocalProcedure", "ADG_METRIC_VALUE_SCOPE");

		// quality rules
		METRIC_TREE_CODES.put("qualityRuleFailedChecksResultType", "integer");
		// addOperation reads the failed-checks and total-checks types for the
		// localSiteCountViolations and localSiteCountTotal steps; both give integer.
		METRIC_TREE_CODES.put("qualityRuleTotalChecksResultType", "integer");
		// Both grade steps in addOperation, local and central, read this type.
		METRIC_TREE_CODES.put("qualityRuleGradeResultType", "float");
		METRIC_TREE_CODES.put("qualityRuleGradeLocalProcedure", "ADG_RESULT_DIAG_STATUS");
		METRIC_TREE_CODES.put("qualityRuleGradeCentralProcedure", "ADG_CENTRAL_RESULT_DIAG");
		METRIC_TREE_CODES.put("qualityMeasureCentralProcedure", "ADG_CENTRAL_RESULT_MEAS");

		// background fact
		METRIC_TREE_CODES.put("backgroundFactResultType", "float");
		METRIC_TREE_CODES.put("backgroundFactExecutionLocation", "central");
		METRIC_TREE_CODES.put("backgroundFactCentralProcedure", "ADG_CENTRAL_RESULT_SUM_FUNC");

	}

	// -----------------------------------------------------------------------------------------------------------------
	// tree metric code accessors
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Return true if the metric is activated. Goals, composites and quality
	 * distribution categories are not published or displayed.
	 * 
	 * @param type
	 * 
	 * @return true if the metric is activated, false otherwise.
	 */
	public static boolean isActivatedMetric(String type) {
		return isActivatedMetric(MetricType.enumOf(type));
	}

	/**
	 * Differs from isAttachmentMetric only by also accepting FOLDER and COST; every other type
	 * falls to false.
	 */
	public static boolean isActivatedMetric(MetricType type) {
		switch (type) {
		case BUSINESS_CRITERION:
		case TECHNICAL_CRITERION:
		case QUALITY_RULE:
		case QUALITY_DISTRIBUTION:
		case QUALITY_MEASURE:
		case SIZING_MEASURE:
		case FOLDER:
		case COST:
		case DELTA:
			return true;
		default:
			return false;
		}
	}

	/*
	 * True for the metrics that can have contributions.
	 */
	public static boolean isAttachmentMetric(String type) {
		return isAttachmentMetric(MetricType.enumOf(type));
	}

	/**
	 * isDetached depends on this answer: types outside this list have no detached state and get
	 * null there.
	 */
	public static boolean isAttachmentMetric(MetricType type) {
		switch (type) {
		case BUSINESS_CRITERION:
		case TECHNICAL_CRITERION:
		case QUALITY_RULE:
		case QUALITY_DISTRIBUTION:
		case QUALITY_MEASURE:
		case SIZING_MEASURE:
		case DELTA:
			return true;
		default:
			return false;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// fields
	// -----------------------------------------------------------------------------------------------------------------
	private Integer id;

	/*
	 * Constructors
	 */

	public Metric(Integer id) {
		// A metric built from an id alone starts as UNKNOWN, which isExtern treats as extern until
		// setType gives it a real type.
		this(id, MetricType.UNKNOWN);
	}

	public Metric(Integer id, MetricType type) {
		// properties is declared further down, but its field initializer runs before this
		// constructor body, so the map already exists here. The id is kept both as a field and as
		// the "id" property, and setId updates only the field.
		properties.put("id", id);
		this.id = id;
		// Each of the four languages starts with its own empty sorted map, so
		// setMetricDocumentation works for english, french, german and italian without further
		// setup.
		this.documentation = new TreeMap<String, Map<String, String>>();
		this.documentation.put("english", new TreeMap<String, String>());
		this.documentation.put("french", new TreeMap<String, String>());
		this.documentation.put("german", new TreeMap<String, String>());
		this.documentation.put("italian", new TreeMap<String, String>());
		this.type = type;
	}

	/*
	 * Comparable support
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Metric metric) {
		// Ordering uses the id alone, so two metrics with the same id compare as equal whatever
		// their type or name.
		return this.id.compareTo(metric.id);
	}

	@Override
	public String toString() {
		// The detached part prints null for types outside isAttachmentMetric and for disabled
		// metrics, because isDetached returns null there.
		StringBuilder sb = new StringBuilder();
		sb.append("[id: ");
		sb.append(this.id);
		sb.append(", name: ");
		sb.append(this.getOriginalName());
		sb.append(", type: ");
		sb.append(this.getMetricType());
		sb.append(", detached: ");
		sb.append(this.isDetached());
		sb.append(", enabled: ");
		sb.append(this.enabled);
		sb.append(", extern: ");
		sb.append(this.extern);
		sb.append(", ignored: ");
		sb.append(this.isIgnored());
		sb.append("]");
		return sb.toString();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// metric properties
	// -----------------------------------------------------------------------------------------------------------------
	private MetricType type = MetricType.UNKNOWN;

	/**
	 * Holds most flags and named values. An absent key means the default chosen by each accessor,
	 * for example false for active and ignored.
	 */
	private Map<String, Object> properties = new TreeMap<String, Object>();
	private boolean enabled = true;
	private boolean extern = false;
	/**
	 * Starts as four null slots. setThresholds replaces the array, and getThresholds hands out
	 * that same array.
	 */
	private Double[] thresholds = new Double[4];
	private final Map<String, Map<String, String>> documentation;

	// -----------------------------------------------------------------------------------------------------------------
	// tree metric properties
	// -----------------------------------------------------------------------------------------------------------------
	private Metric parent;
	/**
	 * Children are keyed by position index, contributors by the contributing metric's id, and
	 * parameters by parameter index.
	 */
	private Map<Integer, Metric> children = new TreeMap<Integer, Metric>();
	private Map<Integer, Contributor> contributors = new TreeMap<Integer, Contributor>();
	private Map<Integer, Parameter> parameters = new TreeMap<Integer, Parameter>();
	private Set<Integer> technologies = new TreeSet<Integer>();
	private Map<String, Set<String>> qualityStandardTags = new TreeMap<String, Set<String>>();

	/**
	 * getDiagnosis creates this for quality rules when it is first requested. It is held here, not
	 * among the children.
	 */
	private Metric diagnosis;
	/**
	 * Keyed by scope name; addOperation uses "scope", "detail", "total", "grade" and
	 * "diagnosisScope".
	 */
	private Map<String, Implementation> implementations = new TreeMap<String, Implementation>();

	// -----------------------------------------------------------------------------------------------------------------
	// constructors and copy
	// -----------------------------------------------------------------------------------------------------------------
	public Metric(Metric metric) {
		// Shallow copy: every map, set and array, and the parent and diagnosis, is the same object
		// as in the source, so a change to their contents through either metric shows in both.
		// Methods that reassign a field, such as resetContributors or setParameters, end the
		// sharing for that field only.
		this.id = metric.id;
		this.type = metric.type;

		this.properties = metric.properties;
		this.enabled = metric.enabled;
		this.extern = metric.extern;
		this.thresholds = metric.thresholds;
		this.documentation = metric.documentation;

		this.parent = metric.parent;
		this.children = metric.children;
		this.contributors = metric.contributors;
		this.parameters = metric.parameters;
		this.technologies = metric.technologies;
		this.qualityStandardTags = metric.qualityStandardTags;

		this.diagnosis = metric.diagnosis;
		this.implementations = metric.implementations;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// name accessors
	// ----------------------------------------------------------------------------------------------------------------
	public Integer getId() {
		return id;
	}

	public void setId(Integer metricId) {
		this.id = metricId;
	}

	public String getName() {
		// An English "name" documentation section overrides the original name. Without one, the
		// originalName property is used, which may be null.
		String name = this.documentation.get("english").get("name");
		if (name != null) {
			return name;
		}
		return this.getOriginalName();
	}

	public String getOriginalName() {
		return (String) properties.get("originalName");
	}

	public String getOriginalDescription() {
		return (String) properties.get("originalDescription");
	}

	// ----------------------------------------------------------------------------------------------------------------
	// types accessors
	// ----------------------------------------------------------------------------------------------------------------
	public String getType() {
		return this.type.toString();
	}

	public MetricType getMetricType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = MetricType.enumOf(type);
	}

	public void setType(MetricType type) {
		// Null maps to UNKNOWN, which also makes isExtern return true.
		this.type = type == null ? MetricType.UNKNOWN : type;
	}

	/*
	 * Typing: with five parties (regular, dynamic, deleted, detached, coming from
	 * another clxx in another application, ...), the typing is essential for the
	 * application. It applies before any dispatching (active, ignored, detached,
	 * ...).
	 */
	public boolean isRegular() {
		// The checks run in order: id -1, ignored and extern (which includes UNKNOWN type) each
		// exclude the metric before its type is looked at.
		if (this.getId() == -1) {
			return false;
		}
		if (this.isIgnored()) {
			return false;
		}
		if (this.isExtern()) {
			return false;
		}

		switch (this.type) {
		case BUSINESS_CRITERION:
		case TECHNICAL_CRITERION:
		case QUALITY_RULE:
		case QUALITY_MEASURE:
		case BACKGROUND_FACT:
			return true;
		// A distribution is regular when it has no parent or its parent id is anything other than
		// 67000.
		case QUALITY_DISTRIBUTION:
			// regular distributions
			return parent == null || parent.getId() != 67000;
		// Sizing measures and deltas need a parent, and only parents 60003, 68000 and 69016 make
		// them regular. Under parent 60004 every one is regular except metric 10202: metric 10151
		// gives true there, 10202 gives false.
		case SIZING_MEASURE:
		case DELTA:
			if (parent == null) {
				return false;
			}
			switch (parent.getId()) {
			case 60003:
			case 68000:
			case 69016:
				// sizing measures for regular parts of technical criteria
				return true;
			case 60004:
				return this.getId() != 10202;
			default:
				return false;
			}
		// A category takes its regularity from its parent, recursively up the tree; with no parent
		// it is not regular.
		case QUALITY_DISTRIBUTION_CATEGORY:
			return parent != null && parent.isRegular();
		default:
			// goals, composites, ...
			return false;

		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// various flags
	// ----------------------------------------------------------------------------------------------------------------
	public Boolean isXXL() {
		// Returns null, not false, when xxl was never set; getUnifyFlag below behaves the same
		// way, so callers that unbox must handle null.
		return (Boolean) this.properties.get("xxl");
	}

	public Boolean getUnifyFlag() {
		return (Boolean) this.properties.get("unify");
	}

	// ----------------------------------------------------------------------------------------------------------------
	// active metrics are subjected to computation and publication
	// ----------------------------------------------------------------------------------------------------------------
	public Metric getDiagnosis() {
		// A diagnosis that is already set is returned for any type. Otherwise only a QUALITY_RULE
		// creates one, and every other type gets null.
		if (this.diagnosis != null) {
			return this.diagnosis;
		}
		if (MetricType.QUALITY_RULE != this.getMetricType()) {
			return null;
		}

		setDiagnosis();
		return this.diagnosis;
	}

	@Deprecated
	public Metric getViolation() {
		return this.getDiagnosis();
	}

	public void setDiagnosis() {
		// The diagnosis id is this id plus one, so rule 7132 gets diagnosis 7133. Calling this
		// again replaces any existing diagnosis, along with the implementations set on the old
		// one.
		this.diagnosis = new Metric(this.getId() + 1);
		this.diagnosis.setType(MetricType.DIAGNOSIS);
		this.diagnosis.setParent(this);
	}

	public boolean isActive() {
		// A missing active property reads as false, and so does setActive(null), which stores
		// null.
		Boolean active = (Boolean) properties.get("active");
		if (active == null) {
			return false;
		}
		return active;
	}

	public Metric setActive(Boolean flag) {
		properties.put("active", flag);
		return this;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// ignored metrics shall be left untouched when updating the local setup
	// ----------------------------------------------------------------------------------------------------------------
	public boolean isIgnored() {
		Boolean ignored = (Boolean) properties.get("ignored");
		if (ignored == null) {
			return false;
		}
		return ignored;
	}

	public void setIgnored(Boolean flag) {
		properties.put("ignored", flag);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// detached metrics are shown as standalone in the reports
	// ----------------------------------------------------------------------------------------------------------------
	/*
	 * Two different types for (deprecated) composite sizing measures and metrics
	 * used for computing contributions that should not be used by the final
	 * dashboards. They should be tagged as detached.
	 */
	public Boolean isDetached() {
		// Returns null, meaning no detached state, when the type cannot have contributions or the
		// metric is disabled.
		if (!Metric.isAttachmentMetric(this.type)) {
			return null;
		}
		if (!this.enabled) {
			return null;
		}
		Boolean detached = (Boolean) properties.get("detached");
		// The default for an unset flag depends on type: sizing measures and deltas default to
		// attached (false), the other attachment types to detached (true). A QUALITY_RULE with no
		// property therefore reports true.
		if (this.type == MetricType.SIZING_MEASURE ||  this.type == MetricType.DELTA) {
			return detached == null ? false : detached;
		}
		return detached == null ? true : detached;
	}

	public void setDetached(Boolean flag) {
		properties.put("detached", flag);
	}

	public void setDetachedIfNotSet(Boolean flag) {
		// Keeps an explicit earlier choice, including false, and only fills an absent or null
		// value.
		Boolean detached = (Boolean) properties.get("detached");
		if (detached == null) {
			this.setDetached(flag);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// extern metrics are used by detached metrics and contributor metric references,
	// when the metric tree is not fully described; rules are also not resolved yet
	// ----------------------------------------------------------------------------------------------------------------
	public Boolean isExtern() {
		// A metric whose type is still UNKNOWN counts as extern even when the flag is false.
		return this.extern || this.type == MetricType.UNKNOWN;
	}

	public void setExtern() {
		this.extern = true;
	}

	public void setExtern(boolean flag) {
		this.extern = flag;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// enabled metric are placed somewhere in the metric tree
	// ----------------------------------------------------------------------------------------------------------------
	public void setEnabled(boolean flag) {
		enabled = flag;
	}

	public Boolean isEnabled() {
		// The id -1 is never enabled, whatever the flag says.
		if (this.getId() == -1) {
			return false;
		}
		if (this.getType() == null) {
			return false;
		}
		return this.enabled;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// various mixed combinations
	// ----------------------------------------------------------------------------------------------------------------
	public boolean isEnabledAsNotExternNotIgnored() {
		// All three checks must pass. isEnabledAsNotIgnored and isEnabledAsNotExtern below each
		// drop one of the first two checks.
		if (this.isIgnored()) {
			return false;
		}
		if (this.isExtern()) {
			return false;
		}
		return this.isEnabled();
	}

	/**
	 * Same gate as isEnabledAsNotExternNotIgnored, plus detached. A null from isDetached counts as
	 * not detached.
	 */
	public boolean isEnabledAsNotExternNotIgnoredNotDetached() {
		if (this.isIgnored()) {
			return false;
		}
		if (this.isExtern()) {
			return false;
		}
		Boolean detached = this.isDetached();
		if (detached != null && detached) {
			return false;
		}
		return this.isEnabled();
	}

	public boolean isEnabledAsNotIgnored() {
		if (this.isIgnored()) {
			return false;
		}
		return this.isEnabled();
	}

	public boolean isEnabledAsNotExtern() {
		if (this.isExtern()) {
			return false;
		}
		return this.isEnabled();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// other metric properties
	// ----------------------------------------------------------------------------------------------------------------
	public Metric getParent() {
		return parent;
	}

	public void setParent(Metric parent) {
		this.parent = parent;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * The typed getters below cast the stored object, so a value of another class throws
	 * ClassCastException. getIntegerProperty falls back to the default only for an absent or null
	 * value.
	 */
	public Object getAnyProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public String getStringProperty(String propertyName) {
		return (String) properties.get(propertyName);
	}

	public Integer getIntegerProperty(String propertyName, Integer defaultValue) {
		Integer val = (Integer) properties.get(propertyName);
		return val != null ? val : defaultValue;
	}

	public void setAnyProperty(String propertyName, Object value) {
		properties.put(propertyName, value);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// navigation through the tree
	// -----------------------------------------------------------------------------------------------------------------
	public Collection<Metric> getAllChildren() {
		// Live view of the children map, in ascending index order.
		return children.values();
	}

	/**
	 * Returns 0 when there are no children, otherwise the largest index key; children at 1, 2 and
	 * 5 give 5.
	 */
	public Integer getMaxChildIndex() {
		Set<Integer> keys = children.keySet();
		if (keys.isEmpty()) {
			return 0;
		}
		return Collections.max(children.keySet());
	}

	public Metric getChildAt(int index) {
		return children.get(index);
	}

	public void setChildAt(int index, Metric child) {
		// Putting a child at an occupied index replaces the child there. The child's parent link
		// is not set here, so setParent must be called separately.
		children.put(index, child);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// navigation through contributors
	// -----------------------------------------------------------------------------------------------------------------
	public Collection<Contributor> getAllContributors() {
		return contributors.values();
	}

	public void resetContributors() {
		// Replaces the map instead of clearing it, so a metric copied with the copy constructor
		// keeps the old contributors.
		contributors = new TreeMap<Integer, Contributor>();
	}

	/**
	 * Looks up by the contributing metric's id, which is the key putContributor uses.
	 */
	public Contributor getContributorByMetricId(int metricId) {
		return contributors.get(metricId);
	}

	public void removeContributorByMetricId(int metricId) {
		contributors.remove(metricId);
	}

	/**
	 * The contributor is keyed by the contributing metric's id, so adding the same metric again
	 * replaces its earlier entry. The index argument is stored only inside the contributor and
	 * does not affect iteration order.
	 */
	public Contributor putContributor(int index, int weight, boolean critical, Metric contributingMetric) {
		Contributor contributor = new Contributor();
		contributor.setCritical(critical);
		contributor.setWeight(weight);
		contributor.setIndex(index);
		contributor.setMetric(contributingMetric);
		this.contributors.put(contributingMetric.getId(), contributor);
		return contributor;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// navigation through parameters
	// ----------------------------------------------------------------------------------------------------------------
	public Collection<Parameter> getAllParameters() {
		return this.parameters.values();
	}

	/**
	 * Unlike getAllParameters, returns a new map, so adding or removing entries in it leaves this
	 * metric's map alone. Each value is built with new Parameter from the stored one.
	 */
	public Map<Integer, Parameter> copyAllParameters() {
		Map<Integer, Parameter> copyParameters = new TreeMap<Integer, Parameter>();
		for (Map.Entry<Integer, Parameter> parameterEntry : this.parameters.entrySet()) {
			copyParameters.put(parameterEntry.getKey(), new Parameter(parameterEntry.getValue()));
		}
		return copyParameters;
	}

	public Parameter getParameterAt(int index) {
		return parameters.get(index);
	}

	public Parameter setParameter(int intIndex, String name, String type, String description) {
		// A parameter already at the index is updated in place; otherwise a new one is created.
		// Either way its index is set to the map key.
		Parameter currentParameter = this.getParameterAt(intIndex);
		if (currentParameter == null) {
			currentParameter = new Parameter();
		}
		currentParameter.setName(name);
		currentParameter.setType(type);
		currentParameter.setDescription(description);
		currentParameter.setIndex(intIndex);
		this.parameters.put(intIndex, currentParameter);
		return currentParameter;
	}

	public void setParameters(Map<Integer, Parameter> parameters) {
		this.parameters = parameters;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// navigation through thresholds
	// ----------------------------------------------------------------------------------------------------------------
	public Double[] getThresholds() {
		return this.thresholds;
	}

	public void setThresholds(Double[] thresholds) {
		this.thresholds = thresholds;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// navigation through documentations
	// ----------------------------------------------------------------------------------------------------------------
	public Map<String, Map<String, String>> getDocumentation() {
		return this.documentation;
	}

	public Map<String, String> getEnglishDocumentation() {
		return this.documentation.get("english");
	}

	public Map<String, String> getFrenchDocumentation() {
		return this.documentation.get("french");
	}

	public Map<String, String> getItalianDocumentation() {
		return this.documentation.get("italian");
	}

	public Map<String, String> getGermanDocumentation() {
		return this.documentation.get("german");
	}

	public void setEnglishDocumentation(Map<String, String> sections) {
		this.documentation.put("english", sections);
	}

	public void setFrenchDocumentation(Map<String, String> sections) {
		this.documentation.put("french", sections);
	}

	public void setItalianDocumentation(Map<String, String> sections) {
		this.documentation.put("italian", sections);
	}

	public void setGermanDocumentation(Map<String, String> sections) {
		this.documentation.put("german", sections);
	}

	/**
	 * The language must already be a key in the documentation map, such as one of the four the
	 * constructor creates; any other value finds no map.
	 */
	public void setMetricDocumentation(String language, String section, String text) {
		this.documentation.get(language).put(section, text);
	}

	public void resetMetricDocumentation() {
		// Only the English sections are cleared; the other languages keep theirs.
		this.documentation.put("english", new TreeMap<String, String>());
	}

	// ----------------------------------------------------------------------------------------------------------------
	// navigation through implementations
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Return the implementation registered for a scope.
	 * 
	 * @param scope
	 *            : the implementation scope.
	 * @return the implementation, or null if none is registered.
	 */
	public Implementation getImplementation(String scope) {
		return implementations.get(scope);
	}

	public void putImplementation(String scope, Implementation implementation) {
		implementations.put(scope, implementation);
	}

	public void setImplementationsFrom(Metric source) {
		// Shares the source's map rather than copying it, so a later putImplementation or
		// recoverImplementation on either metric is seen by both.
		this.implementations = source.implementations;
	}

	public Implementation recoverImplementation(String name) {
		// Get-or-create: a missing scope gets an empty Implementation, stored before it is
		// returned, so later calls get the same object.
		Implementation implementation = implementations.get(name);
		if (implementation != null) {
			return implementation;
		}

		implementation = new Implementation();
		implementations.put(name, implementation);
		return implementation;
	}

	/**
	 * This and the next two helpers return null both when the scope has no implementation and when
	 * its slot is unset.
	 */
	public String getSqlLocalProcedureOrNull(String scope) {
		Implementation implementation = this.getImplementation(scope);
		if (implementation == null) {
			return null;
		}
		return implementation.getSqlLocalProcedure();
	}

	public String getSqlCentralProcedureOrNull(String scope) {
		Implementation implementation = this.getImplementation(scope);
		if (implementation == null) {
			return null;
		}
		return implementation.getSqlCentralProcedure();
	}

	public String getOperator1OrNull(String scope) {
		Implementation implementation = this.getImplementation(scope);
		if (implementation == null) {
			return null;
		}
		return implementation.getOperator1();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// navigation through technologies
	// -----------------------------------------------------------------------------------------------------------------
	public Set<Integer> getTechnologies() {
		return technologies;
	}

	public void setTechnologies(Set<Integer> technologies) {
		this.technologies = technologies;
	}

	public void addTechnology(Integer technology) {
		this.technologies.add(technology);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// check methods
	// -----------------------------------------------------------------------------------------------------------------
	public String uuid() {
		// Generated once as "uuid:" plus a random UUID, then stored as a property. Later calls,
		// and copies sharing the property map, return the same value.
		String uuid = getStringProperty("uuid");
		if (uuid == null) {
			uuid = "uuid:" + UUID.randomUUID();
			properties.put("uuid", uuid);
		}
		return uuid;
	}

	public String getAggregationType() {
		// Uses only the central procedure of the "detail" implementation. A missing
		// implementation, or a procedure name not listed here, gives "specific".
		String proc = this.getSqlCentralProcedureOrNull("detail");
		if ("ADGC_DELTA_DEBT_ADDED".equals(proc)) {
			return "delta";
		} else if ("ADGC_DELTA_DEBT_REMOVED".equals(proc)) {
			return "delta";
		} else if ("APM_CENTRAL_RESULT_COUNT_D".equals(proc)) {
			return "count";
		} else if ("APM_CENTRAL_RESULT_SUM_D".equals(proc)) {
			return "sum";
		} else {
			return "specific";
		}
	}

	public boolean isTechnologySpecific() {
		// Only quality rules can be technology specific. A single technology makes the rule
		// specific unless that id is 0, so {0} gives false and {5} gives true; two or more
		// technologies always give true.
		if (MetricType.QUALITY_RULE != this.getMetricType()) {
			return false;
		} else if (technologies.size() > 1) {
			return true;
		} else if (technologies.isEmpty()) {
			return false;
		} else {
			return !technologies.contains(0);
		}
	}

	public String getResultName() {
		// Once a diagnosis exists, this metric's own detail implementation is ignored and the
		// diagnosis answers.
		if (this.diagnosis != null) {
			return diagnosis.getResultName();
		}
		Implementation implementation = implementations.get("detail");
		if (implementation == null) {
			return null;
		} else {
			return implementation.getResultName();
		}
	}

	public String getResultType() {
		if (this.diagnosis != null) {
			// the current metric is a Quality Rule
			return diagnosis.getResultType();
		} else {
			// A result type set on the detail implementation wins. The type-based fallback below
			// applies only when it is absent.
			String resultType = null;
			Implementation implementation = implementations.get("detail");
			if (implementation != null) {
				resultType = implementation.getResultType();
			}
			if (resultType != null) {
				return resultType;
			} else {
				switch (this.getMetricType()) {
				case BUSINESS_CRITERION:
				case TECHNICAL_CRITERION:
				case QUALITY_DISTRIBUTION:
				case QUALITY_MEASURE:
					// The comparison is strict: id 60017 gives float, while id 60000 or 1500 gives
					// integer.
					return getId() > 60000 ? "float" : "integer";
				case SIZING_MEASURE:
				case DELTA:
					// Sizing measures and deltas under parent 68000 give float; all others give
					// integer, including those without a parent.
					return parent != null && parent.getId() == 68000 ? "float" : "integer";
				case QUALITY_DISTRIBUTION_CATEGORY:
					return "integer";
				default:
					return "no-value";
				}
			}
		}
	}

	public void setResultType(String resultType) {
		if (this.diagnosis != null) {
			// the current metric is a Quality Rule
			diagnosis.setResultType(resultType);
		} else {
			// Without a diagnosis, recoverImplementation makes sure a detail implementation exists
			// to hold the type.
			recoverImplementation("detail").setResultType(resultType);
		}
	}

	public boolean addOperation(String step, String operationName) {
		// Each step name maps to one implementation scope and one slot, and getOperations reads
		// the same scope and slot back. An unknown step returns false and changes nothing. The
		// prepare and initialize steps both write the local procedure of "scope"; for COST,
		// getOperations decides which of the two names to report.
		if ("localSitePrepare".equals(step) || "localSiteInitialize".equals(step)) {
			Implementation implementation = this.recoverImplementation("scope");
			implementation.setSqlLocalProcedure(operationName);
		} else if ("centralSiteInitialize".equals(step)) {
			Implementation implementation = this.recoverImplementation("scope");
			implementation.setSqlCentralProcedure(operationName);
		} else if ("localSiteCalculate".equals(step)) {
			Implementation implementation = this.recoverImplementation("detail");
			implementation.setSqlLocalProcedure(operationName);
			// TODO: read the result name from the language
			implementation.setResultName(this.getOriginalName());
			switch (this.getMetricType()) {
			case BUSINESS_CRITERION:
			case TECHNICAL_CRITERION:
			case QUALITY_MEASURE:
			case COST:
				implementation.setResultDescription(this.getOriginalName());
				break;
			default:
				break;
			}
			// For a quality rule whose diagnosis already exists, getResultType answers from the
			// diagnosis rather than from this detail implementation.
			implementation.setResultType(this.getResultType());
			implementation.setOperator1("nop");
		} else if ("localSiteCountItems".equals(step)) {
			Implementation implementation = this.recoverImplementation("detail");
			implementation.setSqlLocalProcedure(operationName);
			// TODO: read the result name from the language
			implementation.setResultName(this.getOriginalName());
			implementation.setResultType(this.getResultType());
			implementation.setOperator1("nop");
		} else if ("centralSiteCalculate".equals(step)) {
			// For these four types the central step also fills the result name, description and
			// type and both operators. Other types get only the procedure and operator2.
			switch (this.getMetricType()) {
			case BACKGROUND_FACT:
			case DELTA:
			case USER:
			case QUALITY_MEASURE:
				Implementation implementation = this.recoverImplementation("detail");
				implementation.setSqlCentralProcedure(operationName);
				implementation.setResultName(this.getOriginalName());
				implementation.setResultDescription(this.getOriginalName());
				implementation.setResultType(this.getResultType());
				implementation.setOperator1("nop");
				implementation.setOperator2("nop");
				break;
			default:
				implementation = this.recoverImplementation("detail");
				implementation.setSqlCentralProcedure(operationName);
				implementation.setOperator2("nop");
				break;
			}
		} else if ("centralSiteCountItems".equals(step)) {
			Implementation implementation = this.recoverImplementation("detail");
			implementation.setSqlCentralProcedure(operationName);
			implementation.setOperator2("nop");
		} else if ("localSiteDiagnose".equals(step)) {
			Implementation implementation = this.recoverImplementation("diagnosisScope");
			implementation.setSqlLocalProcedure(operationName);
		} else if ("localSiteFinalize".equals(step)) {
			// This step needs a quality rule, or a metric whose diagnosis is already set, because
			// getDiagnosis returns null for other types. For a rule it creates the diagnosis if
			// missing.
			Implementation implementation = this.getDiagnosis().recoverImplementation("detail");
			implementation.setResultName("detail");
			implementation.setResultDescription("detail");
			// Since the diagnosis now exists, getResultType reads the type from the diagnosis
			// instead of this metric's detail implementation.
			implementation.setResultType(this.getResultType());
			implementation.setSqlLocalProcedure(operationName);
			implementation.setOperator1("nop");
		} else if ("localSiteCountViolations".equals(step)) {
			// The operation name is stored as operator1, not as a procedure. getOperations reads
			// it back with getOperator1OrNull and the kind "operator".
			Implementation implementation = this.recoverImplementation("detail");
			implementation.setOperator1(operationName);
			// TODO: read the result name from the language
			implementation.setResultName(this.getOriginalName());
			implementation.setResultType(METRIC_TREE_CODES.get("qualityRuleFailedChecksResultType"));
			implementation.setResultDescription("See Metric documentation");
		} else if ("localSiteCountTotal".equals(step)) {
			Implementation implementation = this.recoverImplementation("total");
			implementation.setSqlLocalProcedure(operationName);
			implementation.setResultType(METRIC_TREE_CODES.get("qualityRuleTotalChecksResultType"));
			implementation.setResultName("total");
			implementation.setResultDescription("total");
			implementation.setOperator1("nop");
		} else if ("localSiteCalculateRatioGrades".equals(step)) {
			// The local and central grade steps share the "grade" implementation; this one fills
			// the local procedure and the next one the central procedure.
			Implementation implementation = this.recoverImplementation("grade");
			implementation.setSqlLocalProcedure(operationName);
			implementation.setResultType(METRIC_TREE_CODES.get("qualityRuleGradeResultType"));
			// TODO: read the result name from the language
			implementation.setResultName("Grade and status distribution");
			implementation.setResultDescription("Generic grade and status distribution calculation for diagnostics");
			implementation.setOperator1("nop");
		} else if ("centralSiteCalculateRatioGrades".equals(step)) {
			Implementation implementation = this.recoverImplementation("grade");
			implementation.setSqlCentralProcedure(operationName);
			implementation.setResultType(METRIC_TREE_CODES.get("qualityRuleGradeResultType"));
			// TODO: read the result name from the language
			implementation.setResultName("Grade and status distribution");
			implementation.setResultDescription("Generic grade and status distribution calculation for diagnostics");
			implementation.setOperator2("nop");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Builds a fresh map from step name to Operation for this metric's type; the first argument of
	 * each Operation is "local" or "central". Most branches add entries even when the procedure is
	 * null, while FOLDER and the COST detail check test for null first. Types not listed give an
	 * empty map.
	 */
	public Map<String, Operation> getOperations() {
		Map<String, Operation> operations = new HashMap<String, Operation>();
		String procedure;
		switch (this.getMetricType()) {
		case BUSINESS_CRITERION:
		case TECHNICAL_CRITERION:
			operations.put("localSiteInitialize",
					new Operation("local", getSqlLocalProcedureOrNull("scope")));
			operations.put("localSiteCalculate",
					new Operation("local", getSqlLocalProcedureOrNull("detail")));
			operations.put("centralSiteInitialize",
					new Operation("central", getSqlCentralProcedureOrNull("scope")));
			operations.put("centralSiteCalculate",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		case QUALITY_RULE:
			operations.put("localSiteInitialize",
					new Operation("local", getSqlLocalProcedureOrNull("scope")));
			operations.put("localSiteDiagnose",
					new Operation("local", getSqlLocalProcedureOrNull("diagnosisScope")));
			// Reading the finalize step calls getDiagnosis, which creates a diagnosis for the rule
			// if none exists yet.
			operations.put("localSiteFinalize", new Operation("local",
					this.getDiagnosis().getSqlLocalProcedureOrNull("detail")));
			operations.put("localSiteCountViolations",
					new Operation("local", getOperator1OrNull("detail"), "operator"));
			operations.put("localSiteCountTotal",
					new Operation("local", getSqlLocalProcedureOrNull("total")));
			operations.put("localSiteCalculateRatioGrades",
					new Operation("local", getSqlLocalProcedureOrNull("grade")));
			operations.put("centralSiteInitialize",
					new Operation("central", getSqlCentralProcedureOrNull("scope")));
			operations.put("centralSiteCalculateRatioGrades",
					new Operation("central", getSqlCentralProcedureOrNull("grade")));
			break;
		case QUALITY_DISTRIBUTION:
			operations.put("localSiteInitialize",
					new Operation("local", getSqlLocalProcedureOrNull("scope")));
			operations.put("localSiteCalculate",
					new Operation("local", getSqlLocalProcedureOrNull("detail")));
			operations.put("centralSiteCalculate",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		case QUALITY_MEASURE:
			operations.put("localSiteInitialize",
					new Operation("local", getSqlLocalProcedureOrNull("scope")));
			operations.put("localSiteCalculate",
					new Operation("local", getSqlLocalProcedureOrNull("detail")));
			operations.put("centralSiteCalculate",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		case SIZING_MEASURE:
			// A central-only sizing measure (executionLocation "central", or parent 68000) reports
			// just the two central steps.
			if (this.isCentralSideOnly()) {
				operations.put("centralSiteInitialize",
						new Operation("central", getSqlCentralProcedureOrNull("scope")));
				operations.put("centralSiteCalculate",
						new Operation("central", getSqlCentralProcedureOrNull("detail")));
			} else {
				operations.put("localSiteInitialize",
						new Operation("local", getSqlLocalProcedureOrNull("scope")));
				operations.put("localSiteCalculate",
						new Operation("local", getSqlLocalProcedureOrNull("detail")));
				operations.put("centralSiteInitialize",
						new Operation("central", getSqlCentralProcedureOrNull("scope")));
				operations.put("centralSiteCalculate",
						new Operation("central", getSqlCentralProcedureOrNull("detail")));
			}
			break;
		case FOLDER:
			procedure = getSqlLocalProcedureOrNull("scope");
			if (procedure != null) {
				operations.put("localSiteInitialize", new Operation("local", procedure));
			}
			procedure = getSqlCentralProcedureOrNull("scope");
			if (procedure != null) {
				operations.put("centralSiteInitialize", new Operation("central", procedure));
			}
			break;
		case COST:
			// A COST metric with a local detail procedure reports its scope procedure as
			// localSiteInitialize. Without one, the same scope procedure is reported as
			// localSitePrepare.
			procedure = getSqlLocalProcedureOrNull("detail");
			if (procedure != null) {
				operations.put("localSiteInitialize",
						new Operation("local", getSqlLocalProcedureOrNull("scope")));
				operations.put("localSiteCalculate", new Operation("local", procedure));
			} else {
				operations.put("localSitePrepare",
						new Operation("local", getSqlLocalProcedureOrNull("scope")));
			}
			break;
		case DELTA:
			operations.put("localSiteInitialize",
					new Operation("local", getSqlLocalProcedureOrNull("scope")));
			operations.put("centralSiteCalculate",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		case QUALITY_DISTRIBUTION_CATEGORY:
			operations.put("localSiteInitialize",
					new Operation("local", getSqlLocalProcedureOrNull("scope")));
			operations.put("localSiteCountItems",
					new Operation("local", getSqlLocalProcedureOrNull("detail")));
			operations.put("centralSiteCountItems",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		case BACKGROUND_FACT:
			operations.put("centralSiteCalculate",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		case USER:
			operations.put("centralSiteCalculate",
					new Operation("central", getSqlCentralProcedureOrNull("detail")));
			break;
		default:
			break;
		}
		return operations;
	}

	/**
	 * Returns "local", "central", "local-central" or "disabled".
	 */
	public String scanOperationsLocation() {
		boolean central = false;
		boolean local = false;
		// A folder combines its children's answers recursively and stops as soon as both sides are
		// seen: one child local and another central give "local-central". Children that answer
		// "disabled" add nothing.
		if (MetricType.FOLDER == this.getMetricType()) {
			for (Metric child : this.getAllChildren()) {
				String location = child.scanOperationsLocation();
				if ("local".equals(location)) {
					local = true;
				}
				if ("central".equals(location)) {
					central = true;
				}
				// A single child that already mixes both sides ends the scan at once.
				if ("local-central".equals(location)) {
					return location;
				}
				if (local && central) {
					return "local-central";
				}

			}
			if (local) {
				return "local";
			} else if (central) {
				return "central";
			} else {
				return "disabled";
			}
		} else {
			// Other types look only at their own implementations. Any implementation with a
			// central procedure together with any with a local one, even two different
			// implementations, gives "local-central". A diagnosis keeps its own implementations,
			// so they are not counted here.
			for (Implementation impl: this.implementations.values()) {
				if (impl.getSqlCentralProcedure() != null) {
					central = true;
				}
				if (impl.getSqlLocalProcedure() != null) {
					local = true;
				}
				if (central && local) {
					return "local-central";
				}
			}

			if (local) {
				return "local";
			} else if (central) {
				return "central";
			} else {
				return "disabled";
			}
		} 
	}

	public boolean isCentralSideOnly() {
		// An executionLocation property of "central" wins for any type. Otherwise only sizing
		// measures and deltas under parent 68000 count as central-only.
		if ("central".equals(this.getAnyProperty("executionLocation"))) {
			return true;
		}
		switch (this.getMetricType()) {
		case SIZING_MEASURE:
		case DELTA:
			Metric parent = this.getParent();
			if (parent == null) {
				return false;
			} else if (parent.getId() == 68000) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;

	}

}
