/*
 * Maps tag names met in configuration data XML to constants: the DATA element, the DSS_METRIC_*
 * table names that LegacyConfigStorage loads and saves, and their column names. enumOf looks a tag
 * up in a static map filled once at class initialization and returns ANY for null or for any name
 * without an entry.
 */
package com.brinorix.metricscompiler.configdata;

import java.util.HashMap;
import java.util.Map;

/** XML Element Names found in config data xml file */

public enum XMLElementName {

	/**
	 * Each constant except ANY has a map entry keyed by its own name; a new constant needs its own
	 * put below, or enumOf returns ANY for its tag.
	 */
	DATA,
	DESCRIPTION_TYPE_ID,
	DSS_METRIC_TYPE_TREES,
	DSS_METRIC_DESCRIPTIONS,
	DSS_METRIC_PARAM_TYPES,
	DSS_METRIC_PARAM_VALUES,
	DSS_METRIC_TYPES,
	DSS_METRIC_VALUE_TYPES,
	DSS_METRIC_STATUS_THRESHOLDS,
	LANGUAGE,
	METRIC_ID,
	METRIC_DESCRIPTION,
	METRIC_INDEX,
	PARAM_INDEX,
	OBJECT_TYPE_ID,
	PARAM_TYPE,
	PARAM_CHAR_VALUE,
	PARAM_NUM_VALUE,
	PARAM_NAME,
	PARAM_DESCRIPTION,
	PARAM_ORDER,
	METRIC_GROUP,
	METRIC_NAME,
	METRIC_TYPE,
	METRIC_OPTIONS,
	METRIC_SCOPE_PROCEDURE_NAME,
	METRIC_SCOPE_PROCEDURE_NAME_2,
	METRIC_VALUE_NAME,
	METRIC_VALUE_DESCRIPTION,
	METRIC_VALUE_PROCEDURE_NAME,
	METRIC_VALUE_PROCEDURE_NAME_2,
	SCOPE_ID,
	PROPERTY_ID,
	METRIC_PARENT_ID,
	AGGREGATE_WEIGHT,
	METRIC_CRITICAL,
	METRIC_VALUE_INDEX,
	METRIC_AGGREGATE_OPERATOR,
	METRIC_AGGREGATE_OPERATOR_2,
	METRIC_VALUE_TYPE,
	STATUS,
	METRIC_DEPENDS_ON,
	THRESHOLD_1,
	THRESHOLD_2,
	THRESHOLD_3,
	THRESHOLD_4,
	/**
	 * Fallback returned by enumOf; it has no map entry, so even a tag spelled ANY reaches it only
	 * through the missing-key case.
	 */
	ANY;

	private static Map<String,XMLElementName> string2enum = new HashMap<String,XMLElementName>();
	
	static {
		// Keys are exact and case-sensitive: DATA maps to DATA but data returns ANY; the order of
		// the puts has no effect on lookups.
		string2enum = new HashMap<String,XMLElementName>();
		string2enum.put("AGGREGATE_WEIGHT", AGGREGATE_WEIGHT);
		string2enum.put("DATA", DATA);
		string2enum.put("DESCRIPTION_TYPE_ID", DESCRIPTION_TYPE_ID);
		string2enum.put("DSS_METRIC_TYPE_TREES",DSS_METRIC_TYPE_TREES);
		string2enum.put("DSS_METRIC_DESCRIPTIONS", DSS_METRIC_DESCRIPTIONS);
		string2enum.put("DSS_METRIC_PARAM_TYPES", DSS_METRIC_PARAM_TYPES);
		string2enum.put("DSS_METRIC_PARAM_VALUES", DSS_METRIC_PARAM_VALUES);
		string2enum.put("DSS_METRIC_TYPES", DSS_METRIC_TYPES);
		string2enum.put("DSS_METRIC_VALUE_TYPES", DSS_METRIC_VALUE_TYPES);
		string2enum.put("DSS_METRIC_STATUS_THRESHOLDS", DSS_METRIC_STATUS_THRESHOLDS);
		string2enum.put("LANGUAGE", LANGUAGE);
		string2enum.put("METRIC_ID", METRIC_ID);
		string2enum.put("METRIC_DESCRIPTION", METRIC_DESCRIPTION);
		string2enum.put("METRIC_INDEX", METRIC_INDEX);
		string2enum.put("METRIC_NAME", METRIC_NAME);
		string2enum.put("METRIC_GROUP", METRIC_GROUP);
		string2enum.put("METRIC_TYPE", METRIC_TYPE);
		string2enum.put("METRIC_OPTIONS", METRIC_OPTIONS);
		string2enum.put("PARAM_INDEX", PARAM_INDEX);
		string2enum.put("PARAM_NAME", PARAM_NAME);
		string2enum.put("PARAM_DESCRIPTION", PARAM_DESCRIPTION);
		string2enum.put("OBJECT_TYPE_ID", OBJECT_TYPE_ID);
		string2enum.put("PARAM_TYPE", PARAM_TYPE);
		string2enum.put("PARAM_CHAR_VALUE", PARAM_CHAR_VALUE);
		string2enum.put("PARAM_NUM_VALUE", PARAM_NUM_VALUE);
		string2enum.put("PARAM_ORDER", PARAM_ORDER);
		string2enum.put("METRIC_SCOPE_PROCEDURE_NAME", METRIC_SCOPE_PROCEDURE_NAME);
		string2enum.put("METRIC_SCOPE_PROCEDURE_NAME_2", METRIC_SCOPE_PROCEDURE_NAME_2);
		string2enum.put("SCOPE_ID", SCOPE_ID);
		string2enum.put("PROPERTY_ID", PROPERTY_ID);
		string2enum.put("METRIC_PARENT_ID", METRIC_PARENT_ID);
		// A second key with a trailing space also maps to AGGREGATE_WEIGHT, so both spellings
		// resolve to the same constant as the entry at the top.
		string2enum.put("AGGREGATE_WEIGHT " , AGGREGATE_WEIGHT);
		string2enum.put("METRIC_CRITICAL", METRIC_CRITICAL);
		string2enum.put("METRIC_VALUE_INDEX", METRIC_VALUE_INDEX);
		string2enum.put("METRIC_AGGREGATE_OPERATOR", METRIC_AGGREGATE_OPERATOR);
		string2enum.put("METRIC_AGGREGATE_OPERATOR_2", METRIC_AGGREGATE_OPERATOR_2);
		string2enum.put("METRIC_VALUE_TYPE", METRIC_VALUE_TYPE);
		string2enum.put("METRIC_VALUE_NAME", METRIC_VALUE_NAME);
		string2enum.put("METRIC_VALUE_DESCRIPTION", METRIC_VALUE_DESCRIPTION);
		string2enum.put("METRIC_VALUE_PROCEDURE_NAME", METRIC_VALUE_PROCEDURE_NAME);
		string2enum.put("METRIC_VALUE_PROCEDURE_NAME_2", METRIC_VALUE_PROCEDURE_NAME_2);
		string2enum.put("STATUS", STATUS);
		string2enum.put("METRIC_DEPENDS_ON", METRIC_DEPENDS_ON);
		string2enum.put("THRESHOLD_1", THRESHOLD_1);
		string2enum.put("THRESHOLD_2", THRESHOLD_2);
		string2enum.put("THRESHOLD_3", THRESHOLD_3);
		string2enum.put("THRESHOLD_4", THRESHOLD_4);
	}

	/**
	 * For example enumOf("METRIC_ID") returns METRIC_ID, while enumOf("METRIC_ID2") and
	 * enumOf(null) both return ANY, so callers can switch on the result without a null check.
	 */
	public static XMLElementName enumOf(String tagName) {
		if(tagName==null) {
			return ANY;
		}
		XMLElementName element = string2enum.get(tagName);
		if(element==null) {
			return ANY;
		}
		return element;
	}
}
