/*
 * Writes an XML configuration that describes a set of metric tables and a FULL_CONTENT scope. The
 * scope gives each table a filter that selects the rows for the metrics held in a Metrics object.
 * build opens the output with the inherited open, writes the config header and a version comment,
 * emits seven fixed table schemas, then runs appendScopes, and finally closes the output in a
 * finally block. appendScopes calls buildFilters, which turns the metric map into three SQL-like
 * filter expressions. Those filters split metric ids at 1000000: ids at or above it must fall in
 * BETWEEN ranges, while lower ids are listed explicitly.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.ExpectedException;
import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.MarkupBuilder;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLStreamException;

public class ConfigDataModelBuilder extends MarkupBuilder {

	/**
	 * Call order matters here: open comes before any write, the table schemas come before the
	 * scope element, and the closing config tag is written last. close still runs when a later
	 * step throws, for example the ExpectedException from checkIdWithinRanges.
	 */
	public void build(String longName, Metrics metrics) throws FileNotFoundException, UnsupportedEncodingException, XMLStreamException, IOException, ExpectedException {
		Logger logger = metrics.getLogger();
		open(longName, logger);
		try {
		// The config root is opened and closed as literal strings rather than through
		// writeStartElement, so the only element the stream writer opens and ends itself is the
		// scope in appendScopes.
		bw.write("<config name='Central Model' version='1.0.0.20'>\r\n");
		xmlsw.writeComment("File generated with " + INI.getVersion());
		xmlsw.writeCharacters("\r\n");
		
		append_DSS_METRIC_TYPES();
		append_DSS_MERIC_TYPE_TREES();
		append_DSS_METRIC_VALUE_TYPES();
		append_DSS_METRIC_PARAM_VALUES();
		append_DSS_METRIC_PARAM_TYPES();
		append_DSS_METRIC_DESCRIPTIONS();
		append_DSS_METRIC_STATUS_THRESHOLDS();
		appendScopes(metrics);
		
		bw.write("</config>\r\n");
		
		} finally {
		close();
		}
	}

	/**
	 * Produces a minimal file with the same root and version comment as build, one empty
	 * FULL_CONTENT scope, and no tables or filters. Because no filters are built, no metric id is
	 * checked against ranges.
	 */
	public void safeBuild(String longName, Metrics metrics) throws FileNotFoundException, UnsupportedEncodingException, XMLStreamException, IOException, ExpectedException {
		Logger logger = metrics.getLogger();
		open(longName, logger);
		bw.write("<config name='Central Model' version='1.0.0.20'>\r\n");
		xmlsw.writeComment("File generated with " + INI.getVersion());
		xmlsw.writeCharacters("\r\n");

		bw.write("  <scope name=\"FULL_CONTENT\"></scope>\r\n");		

		bw.write("</config>\r\n");
		
		close();
	}

	
	/**
	 * Writes a fixed schema that does not depend on the metrics. The integer codes for metric type
	 * and group exist only as text inside the description attributes.
	 */
	void append_DSS_METRIC_TYPES() throws IOException {
		bw.write("<table name='DSS_METRIC_TYPES' description='Definition of metrics'>\r\n");

		bw.write("  <column name='METRIC_ID' type='int' nullable='false' description=' ' />\r\n");
		bw.write("  <column name='METRIC_NAME' type='string' nullable='true' length='255' description=' ' />\r\n");
		bw.write("  <column name='METRIC_DESCRIPTION' type='string' nullable='true' length='1500' description=' ' />\r\n");
		// The ampersand is pre-escaped as &amp; inside the literal so that the output stays
		// well-formed XML.
		bw.write("  <column name='METRIC_TYPE' type='int' nullable='false' description='0: not executed, 1: executed in central, 2: executed in local, 3: executed both in central &amp; local' />\r\n");

		bw.write("  <column name='METRIC_GROUP' type='int' nullable='false' description='0: standard, 1: diagnostic summary, 2: diagnostic detail, 3: folder, 4: category, 5: distribution, 6: user metric, 7: APM Summary, 8: Diag Aggregate, 9999: internal' />\r\n");
		bw.write("  <column name='METRIC_DEPENDS_ON' type='string' nullable='true' length='255' description='List of metrics whose results are needed to compute this one (comma separated list of metric IDs).' />\r\n");
		bw.write("  <column name='METRIC_OPTIONS' type='int' nullable='false' description='flag for XXL diags, or eventually other meaning' />\r\n");
		bw.write("  <column name='SCOPE_ID' type='int' nullable='false' default='0' description='When non zero, the scope dataset id' />\r\n");
		bw.write("  <column name='PROPERTY_ID' type='int' nullable='false' default='0' description='When non zero, the property id used to filter scope' />\r\n");

		bw.write("</table>\r\n");
	}
		
	/**
	 * Writes a fixed schema for the hierarchy, keyed by the (METRIC_PARENT_ID, METRIC_ID) pair
	 * that both scope procedure columns refer to. appendScopes selects its rows with the same
	 * filter as DSS_METRIC_TYPES.
	 */
	void append_DSS_MERIC_TYPE_TREES() throws IOException {
		bw.write("<table name='DSS_METRIC_TYPE_TREES' description='Definition of the Metrics hierarchy'>\r\n");
		bw.write("  <column name='METRIC_PARENT_ID' type='int' nullable='false' description=' ' />\r\n");
		bw.write("  <column name='METRIC_ID' type='int' nullable='false' description=' ' />\r\n");
		bw.write("  <column name='METRIC_INDEX' type='int' nullable='false' default='1' description='Default Execution order. if the metric are independant, all values can be set to 1.' />\r\n");
		bw.write("  <column name='AGGREGATE_WEIGHT' type='num' nullable='false' precision='126' description='Weight of the current metric in order to compute the parent value.' />\r\n");
		bw.write("  <column name='METRIC_SCOPE_PROCEDURE_NAME' type='string' nullable='true' length='255' description='Scope procedure executed for the current (METRIC_PARENT_ID, METRIC_ID)' />\r\n");
		bw.write("  <column name='METRIC_SCOPE_PROCEDURE_NAME_2' type='string' nullable='true' length='255' description='Scope procedure executed for the current (METRIC_PARENT_ID, METRIC_ID)' />\r\n");
		bw.write("  <column name='METRIC_CRITICAL' type='int' nullable='false' default='0' description='1 when metric is a critical contribution for its parent' />\r\n");
		bw.write("</table>\r\n");
	}

	/**
	 * Each value row carries two procedure/operator pairs, and both operator columns share the
	 * code list written in their descriptions. appendScopes scopes this table with the same filter
	 * as DSS_METRIC_TYPES.
	 */
	void append_DSS_METRIC_VALUE_TYPES() throws IOException {
		bw.write("<table name='DSS_METRIC_VALUE_TYPES' description='Definition of the values for Metrics'>\r\n");
		bw.write("<column name='METRIC_ID' type='int' nullable='false' description=' ' />\r\n");
		bw.write("<column name='METRIC_VALUE_INDEX' type='int' nullable='false' description=' ' />\r\n");
		bw.write("<column name='METRIC_VALUE_NAME' type='string' nullable='true' length='255' description=' ' />\r\n");
		bw.write("<column name='METRIC_VALUE_DESCRIPTION' type='string' nullable='true' length='1000' description=' ' />\r\n");
		bw.write("<column name='METRIC_VALUE_PROCEDURE_NAME' type='string' nullable='true' length='255' description='procedure used to compute the current value' />\r\n");
		bw.write("<column name='METRIC_AGGREGATE_OPERATOR' type='int' nullable='true' default='0' description='operator used to compute the current value. 0: none, 1: COUNT, 2: SUM, 3: AVG, 4: MIN, 5: MAX, 11: COUNT DISTINCT, ... ' />\r\n");
		bw.write("<column name='METRIC_VALUE_PROCEDURE_NAME_2' type='string' nullable='true' length='255' description='procedure used to compute the current value' />\r\n");
		bw.write("<column name='METRIC_AGGREGATE_OPERATOR_2' type='int' nullable='true' default='0' description='operator used to compute the current value. 0: none, 1: COUNT, 2: SUM, 3: AVG, 4: MIN, 5: MAX, 11: COUNT DISTINCT, ... ' />\r\n");
		bw.write("<column name='METRIC_VALUE_TYPE' type='int' nullable='false' default='0' description='type of the value. 0: numeric, 1: numeric percentage, 2: character, 3: object, 4: character date, 5: numeric as integer, 6: no value' />\r\n");
		bw.write("</table>\r\n");
	}

	/**
	 * Rows are keyed by METRIC_ID and a PARAM_INDEX that starts at 1, while PARAM_ORDER starts at
	 * 0. OBJECT_TYPE_ID is the column that the filter from filterAppendParameters tests against
	 * the technologies list.
	 */
	void append_DSS_METRIC_PARAM_VALUES() throws IOException {
		bw.write("<table name='DSS_METRIC_PARAM_VALUES' description='Values for User parameters'>\r\n");
		bw.write("  <column name='METRIC_ID' type='int' nullable='false' description='METRIC_ID of the parametrized metric' />\r\n");
		bw.write("  <column name='PARAM_INDEX' type='int' nullable='false' description='Parameter index. First parameter index is 1' />\r\n");
		bw.write("  <column name='OBJECT_TYPE_ID' type='int' nullable='true' description='OBJECT_TYPE implied for the parameter. 0 if ignored' />\r\n");
		bw.write("  <column name='PARAM_NUM_VALUE' type='num' nullable='true' precision='126' description='When the parameter type is numeric, this field contains the numeric value' />\r\n");
		bw.write("  <column name='PARAM_CHAR_VALUE' type='string' nullable='true' length='1000' description='When the parameter type is string, this field contains the string' />\r\n");
		bw.write("  <column name='PARAM_ORDER' type='int' nullable='false' default='0' description='Parameter order for list of values, first value equal to 0' />\r\n");
		bw.write("</table>\r\n");
	}

	/**
	 * Shares the METRIC_ID, PARAM_INDEX and OBJECT_TYPE_ID key with DSS_METRIC_PARAM_VALUES. That
	 * shared key is why appendScopes gives both tables the same parameters filter.
	 */
	void append_DSS_METRIC_PARAM_TYPES() throws IOException {
		bw.write("<table name='DSS_METRIC_PARAM_TYPES' description='Definition of User parameters'>\r\n");
		bw.write("  <column name='METRIC_ID' type='int' nullable='false' description='NoDescription' />\r\n");
		bw.write("  <column name='PARAM_INDEX' type='int' nullable='false' description='NoDescription' />\r\n");
		bw.write("  <column name='OBJECT_TYPE_ID' type='int' nullable='true' description='NoDescription' />\r\n");
		bw.write("  <column name='PARAM_TYPE' type='int' nullable='false' description='NoDescription' />\r\n");
		bw.write("  <column name='PARAM_NAME' type='string' nullable='true' length='255' description='NoDescription' />\r\n");
		bw.write("  <column name='PARAM_DESCRIPTION' type='string' nullable='true' length='1000' description='NoDescription' />\r\n");
		bw.write("</table>\r\n");
	}

	/**
	 * Holds text rows per metric, description type and language. appendScopes scopes it with the
	 * filter that lists every low id explicitly, rather than the one that rounds rule ids to even.
	 */
	void append_DSS_METRIC_DESCRIPTIONS() throws IOException {
		bw.write("<table name='DSS_METRIC_DESCRIPTIONS' description='Description of metrics, injected from JIRA'>\r\n");
		bw.write("  <column name='METRIC_ID' type='int' nullable='false' description=' ' />\r\n");
		bw.write("  <column name='DESCRIPTION_TYPE_ID' type='int' nullable='false' description='0: name, 1: rationale, 2: description, 3: remediation, 4: reference, 5: sample, 6: remediation sample, 7: output, 8: total' />\r\n");
		bw.write("  <column name='LANGUAGE' type='string' nullable='false' length='200' description='ENGLISH, FRENCH, DEUTCH, ITALIAN' />\r\n");
		bw.write("  <column name='METRIC_DESCRIPTION' type='string' nullable='true' length='3000' description='Description' />\r\n");
		bw.write("</table>\r\n");
	}

	/**
	 * Holds one row per metric and status, with four percentage thresholds. appendScopes scopes it
	 * the same way as DSS_METRIC_DESCRIPTIONS.
	 */
	void append_DSS_METRIC_STATUS_THRESHOLDS() throws IOException {
		bw.write("<table name='DSS_METRIC_STATUS_THRESHOLDS' description='This table stores percentage thresholds for grade computing from status distribution'>\r\n");
		bw.write("  <column name='METRIC_ID' type='int' nullable='false' description='Metric identifier for status distribution threshold' />\r\n");
		bw.write("  <column name='STATUS' type='int' nullable='false' description='Status (1-4 for metrics with full distributions, 0 for binary diagnostics)' />\r\n");
		bw.write("  <column name='THRESHOLD_1' type='num' nullable='false' precision='126' description='Percentage threshold between grades 1 and 2' />\r\n");
		bw.write("  <column name='THRESHOLD_2' type='num' nullable='false' precision='126' description='Percentage threshold between grades 2 and 3' />\r\n");
		bw.write("  <column name='THRESHOLD_3' type='num' nullable='false' precision='126' description='Percentage threshold between grades 3 and 4' />\r\n");
		bw.write("  <column name='THRESHOLD_4' type='num' nullable='false' precision='126' description='Percentage threshold after grade 4' />\r\n");
		bw.write("</table>\r\n");
	}


	/**
	 * Appends one BETWEEN clause per [min, max] pair, joined with OR onto whatever the builder
	 * already holds. A pair whose first value is Integer.MAX_VALUE is the sentinel that
	 * addMetricsRange leaves when no metric qualified, and it is skipped so that no impossible
	 * range is written. Example: pairs [1000000,1000099] and [2000000,2000010] give (METRIC_ID
	 * BETWEEN 1000000 AND 1000099) OR (METRIC_ID BETWEEN 2000000 AND 2000010).
	 */
	void filterAppendMetricsRanges(StringBuilder filterBuilder, List<List<Integer>> ranges) {
		for (List<Integer> pair : ranges) {
			if (pair.get(0) == Integer.MAX_VALUE) continue;
			if (filterBuilder.length() > 0) filterBuilder.append(" OR ");
			filterBuilder.append("(METRIC_ID BETWEEN "); 
			filterBuilder.append(pair.get(0));
			filterBuilder.append(" AND ");
			filterBuilder.append(pair.get(1));
			filterBuilder.append(")");
		}			
	}

	/**
	 * Adds an IN clause only when the comma-joined id list is non-empty, so an empty list never
	 * produces IN ().
	 */
	void filterAppendMetrics(StringBuilder filterBuilder, String metricsSetString) {
		if (!metricsSetString.isEmpty()) {
			if (filterBuilder.length() > 0) filterBuilder.append(" OR ");
			filterBuilder.append("(METRIC_ID IN (");
			filterBuilder.append(metricsSetString);
			filterBuilder.append("))");				
		}			
	}

	/**
	 * Builds the filter for the two parameter tables: the ranges first, then one clause for ids
	 * below 1000000 restricted by object type. If there are low rule ids or parameterized ids but
	 * no technologies, the early return drops that low-id clause entirely. Example: range
	 * [1000000,1000500], technologies 1,2, rules 10 and parameterized 20 give (METRIC_ID BETWEEN
	 * 1000000 AND 1000500) OR (OBJECT_TYPE_ID IN (1,2) AND (METRIC_ID IN (10) OR METRIC_ID IN
	 * (20))).
	 */
	void filterAppendParameters(StringBuilder filterBuilder, String technologiesString, List<List<Integer>> ranges, String rulesOutOfRangeString, String parameterizedMetricsOutOfRangeString) {
		filterAppendMetricsRanges(filterBuilder, ranges);

		if (!rulesOutOfRangeString.isEmpty() || !parameterizedMetricsOutOfRangeString.isEmpty()) {
			if (technologiesString.isEmpty()) return;
			if (filterBuilder.length() > 0) filterBuilder.append(" OR ");
			filterBuilder.append("(OBJECT_TYPE_ID IN (");
			filterBuilder.append(technologiesString);
			filterBuilder.append(")");

			filterBuilder.append(" AND (");
			// op stays empty when there is no rule list, so the parameterized IN clause is not
			// preceded by a dangling OR.
			String op = "";
			if (!rulesOutOfRangeString.isEmpty()) {
				filterBuilder.append("METRIC_ID IN (");
				filterBuilder.append(rulesOutOfRangeString);
				filterBuilder.append(")");				
				op = " OR ";
			}
			if (!parameterizedMetricsOutOfRangeString.isEmpty()) {
				filterBuilder.append(op);
				filterBuilder.append("METRIC_ID IN (");
				filterBuilder.append(parameterizedMetricsOutOfRangeString);
				filterBuilder.append(")");				
			}			
			filterBuilder.append("))");
		}				
		
	}

	/**
	 * Rounds each row's id down to an even number before testing it, so a listed id 8 matches rows
	 * 8 and 9. This pairs with the id + 1 that addMetricsRange and buildFilters use for quality
	 * rules.
	 */
	void filterAppendRulesAndDiagnosis(StringBuilder filterBuilder, String rulesSetString) {
		if (!rulesSetString.isEmpty()) {
			if (filterBuilder.length() > 0) filterBuilder.append(" OR ");
			filterBuilder.append("((METRIC_ID - METRIC_ID % 2) IN ("); 
			filterBuilder.append(rulesSetString);
			filterBuilder.append("))");				
		}			
	}

	
	/**
	 * Computes one [min, max] pair over metrics that are neither ignored nor extern and have an id
	 * of at least 1000000, then appends that pair. A QUALITY_RULE that raises the maximum pushes
	 * it to id + 1. Example: a rule 1000010 and a metric 1000004 give [1000004, 1000011]. When no
	 * metric qualifies, the pair stays [Integer.MAX_VALUE, Integer.MIN_VALUE], which
	 * filterAppendMetricsRanges skips.
	 */
	public void addMetricsRange(List<List<Integer>> adgMetricsRange, Metrics metrics) {
		Integer idMin = Integer.MAX_VALUE;
		Integer idMax = Integer.MIN_VALUE;

		Iterator<Entry<Integer, Metric>> it = metrics.getMap().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Metric> entry = it.next();
			Metric metric = entry.getValue();
			if (metric.isIgnored()) continue;
			if (metric.isExtern()) continue;
			Integer id = metric.getId();
			if (id < 1000000) continue;
			if (id < idMin) idMin = id;
			if (id > idMax) idMax = metric.getMetricType() == MetricType.QUALITY_RULE ? id + 1 : id;
		}

		List<Integer> pair = new ArrayList<Integer>();
		pair.add(idMin);
		pair.add(idMax);
		adgMetricsRange.add(pair);
	}

	/**
	 * Throws an ExpectedException naming the id when an id of at least 1000000 lies in no pair.
	 * Both bounds of each pair are inclusive.
	 */
	private void checkIdWithinRanges(int id, List<List<Integer>> adgMetricsRanges) throws ExpectedException {
		// quick way out for literal metrics		
		if (id < 1000000) return;
		// true search
		for (List<Integer> pair : adgMetricsRanges) {
			if (id >= pair.get(0) && id <= pair.get(1)) return;
		}

		throw new ExpectedException("ERROR: Metric " + id + ": this metric id is outside expected ranges");
	}

	
	/**
	 * Fills three builders in one pass over the metric map. appendScopes passes new empty
	 * builders; any text already in a builder would be joined to the new clauses with OR. If the
	 * metrics carry no ranges, addMetricsRange derives one first, so that checkIdWithinRanges has
	 * something to test against. Ignored metrics contribute nothing.
	 */
	public void buildFilters(Metrics metrics, StringBuilder metricsPlusLiteralRulesAndDiagnosisFilterBuilder, StringBuilder metricsPlusLiteralRulesFilterBuilder, StringBuilder metricParamTypesFilterBuilder) throws ExpectedException {
		
		List<Object> rulesOutOfRange = new LinkedList<Object>();
		List<Object> metricsOutOfRange = new LinkedList<Object>();
		List<Object> technologies = new LinkedList<Object>();
		List<Object> parameterizedMetricsOutOfRange = new LinkedList<Object>();

		List<List<Integer>> metricsRanges = metrics.getMetricsRanges();
		if (metricsRanges.isEmpty()) {
			addMetricsRange(metricsRanges, metrics);
		}

		Iterator<Entry<Integer, Metric>> it = metrics.getMap().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Metric> entry = it.next();
			Metric metric = entry.getValue();
			if (metric.isIgnored()) continue;
			// Technologies are deduplicated and kept in first-seen order. A core component drops
			// technology 0, and a plugin drops any technology below 1000000.
			for (Integer technology : metric.getTechnologies()) {
				if (metrics.isCoreComponent() && technology == 0) continue;
				if (metrics.isPlugin() && technology < 1000000) continue;
				if (technologies.contains(technology)) continue;
				technologies.add(technology);
			}

			Integer id = metric.getId();
			// Parameterized low ids are recorded before the extern skip, so extern metrics still
			// contribute them. Quality rules are recorded as id + 1.
			if (id < 1000000 && metric.getAllParameters().size() > 0) {
				if (metric.getMetricType() == MetricType.QUALITY_RULE) {
					parameterizedMetricsOutOfRange.add(id + 1);
				}	else {
					parameterizedMetricsOutOfRange.add(id);
				}
			}

			if (metric.isExtern()) continue;
			
			// Every non-extern id of at least 1000000 must fall in a range, or the whole build
			// stops here. Such ids need no explicit listing, because the BETWEEN clauses already
			// cover them.
			checkIdWithinRanges(id, metricsRanges);
			if (id >= 1000000) continue;
			if (metric.getMetricType() == MetricType.QUALITY_RULE) {
				rulesOutOfRange.add(id);
			}	else {
				metricsOutOfRange.add(id);
			}
			
		}
		
		String metricsOutOfRangeString = join(metricsOutOfRange, ",");
		String rulesOutOfRangeString = join(rulesOutOfRange, ",");
		String technologiesString = join(technologies, ",");
		String parameterizedMetricsOutOfRangeString = join(parameterizedMetricsOutOfRange, ",");
		
		// The first filter is built from the ranges, then the rule ids in the even-rounding form,
		// then the other low metric ids.
		filterAppendMetricsRanges(metricsPlusLiteralRulesAndDiagnosisFilterBuilder, metrics.getMetricsRanges());
		filterAppendRulesAndDiagnosis(metricsPlusLiteralRulesAndDiagnosisFilterBuilder, rulesOutOfRangeString);
		filterAppendMetrics(metricsPlusLiteralRulesAndDiagnosisFilterBuilder, metricsOutOfRangeString);
		
		// Appending the rules after the other low metrics gives the second filter one plain IN
		// list covering both, without the rule pair expansion. Because this mutates
		// metricsOutOfRange, fullSetString must be joined after metricsOutOfRangeString has
		// already been taken.
		metricsOutOfRange.addAll(rulesOutOfRange);
		String fullSetString = join(metricsOutOfRange, ",");
		filterAppendMetricsRanges(metricsPlusLiteralRulesFilterBuilder, metrics.getMetricsRanges());
		filterAppendMetrics(metricsPlusLiteralRulesFilterBuilder, fullSetString);
		
		filterAppendParameters(metricParamTypesFilterBuilder, technologiesString, metrics.getMetricsRanges(), rulesOutOfRangeString, parameterizedMetricsOutOfRangeString);
	}

	/**
	 * Builds the three filters, then writes one FULL_CONTENT scope with a scopetable and its
	 * filter for each table. An empty filter is written as an empty filter attribute. The mapping
	 * of filters to tables here is the only link between the schemas above and buildFilters.
	 */
	void appendScopes(Metrics metrics) throws XMLStreamException, IOException, ExpectedException {
		StringBuilder metricsPlusLiteralRulesAndDiagnosisFilterBuilder = new StringBuilder();
		StringBuilder metricsPlusLiteralRulesFilterBuilder = new StringBuilder();
		StringBuilder metricParamTypesFilterBuilder = new StringBuilder();

		buildFilters(metrics, metricsPlusLiteralRulesAndDiagnosisFilterBuilder, metricsPlusLiteralRulesFilterBuilder, metricParamTypesFilterBuilder);

		String metricsPlusLiteralRulesAndDiagnosisFilter = metricsPlusLiteralRulesAndDiagnosisFilterBuilder.toString();
		String metricsPlusLiteralRulesFilter = metricsPlusLiteralRulesFilterBuilder.toString();
		String metricParamTypesFilter = metricParamTypesFilterBuilder.toString();
		
		
		// The scope element stays open until the final writeEndElement. Each scopetable is started
		// and ended straight away, so it has no children.
		xmlsw.writeStartElement("scope");
		xmlsw.writeAttribute("name", "FULL_CONTENT");
		
		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_TYPES");
		xmlsw.writeAttribute("filter", metricsPlusLiteralRulesAndDiagnosisFilter);
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_VALUE_TYPES");
		xmlsw.writeAttribute("filter", metricsPlusLiteralRulesAndDiagnosisFilter);
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_TYPE_TREES");
		xmlsw.writeAttribute("filter", metricsPlusLiteralRulesAndDiagnosisFilter);
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_PARAM_VALUES");
		xmlsw.writeAttribute("filter", metricParamTypesFilter);
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_PARAM_TYPES");
		xmlsw.writeAttribute("filter", metricParamTypesFilter);
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_DESCRIPTIONS");
		xmlsw.writeAttribute("filter", metricsPlusLiteralRulesFilter);
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n  "); writeSpace(); xmlsw.writeStartElement("scopetable");
		xmlsw.writeAttribute("name", "DSS_METRIC_STATUS_THRESHOLDS");
		xmlsw.writeAttribute("filter", metricsPlusLiteralRulesFilter);
		xmlsw.writeEndElement();

		// The line break is written before writeEndElement so that the closing scope tag starts on
		// its own line.
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();

		xmlsw.writeCharacters("\r\n");
	}



}
