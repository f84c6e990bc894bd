/*
 * Maps one metric definition per row between the DSS_METRIC_TYPES table, or its XML form, and the
 * Metrics model, translating the table's numeric codes into group names, execution locations and
 * option flags. Static lookup maps, built once at class load, convert group and location codes in
 * both directions. Loading reads rows ordered by id and stores name, location, activity, scope,
 * property and option flags as properties of the metric found or added for each row. Saving writes
 * a row for each enabled, non-extern, non-ignored metric plus a derived row for each quality
 * rule's diagnosis, through a RowAppender that emits either XML or a JDBC batch.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DssMetricTypesDao extends DataAccessObject {

	//
	// Fields
	//
	private String id;
	private String group;
	private String name;
	private String description;
	private String metricType;
	private String scope;
	private String property;
	private String options;
	private String dependsOn;

	//
	// Constructors
	//
	public DssMetricTypesDao() {
		;
	}

	public DssMetricTypesDao(String id, String group, String name, String description, String metricType, String scope, String property, String options, String dependsOn) {
		this.id = id;
		this.group = group;
		this.name = name;
		this.description = description;
		this.metricType = metricType;
		this.scope = scope;
		this.property = property;
		this.options = options;
		this.dependsOn = dependsOn;
	}

	/*
	 * Translate CAST group
	 */
	
	private static Map<String, String> code2metricGroup = new HashMap<>();
	
	static {

		// Keys are the column text and must match exactly, so a code written as "03" finds no
		// group; codes 7, 8, 9, 11 and 12 get placeholder names so those rows still load with a
		// group name.
		code2metricGroup.put("0", "sizing-measure");
		code2metricGroup.put("1", "quality-rule");

		code2metricGroup.put("2", "diagnosis");

		code2metricGroup.put("3", "folder");
		code2metricGroup.put("4", "quality-distribution-category");
		code2metricGroup.put("5", "quality-distribution");
		code2metricGroup.put("6", "background-fact");
		code2metricGroup.put("7", "7-UNKNOWN");
		code2metricGroup.put("8", "8-UNKNOWN");
		code2metricGroup.put("9", "9-UNKNOWN");
		code2metricGroup.put("11", "11-UNKNOWN");
		code2metricGroup.put("12", "12-UNKNOWN");
		code2metricGroup.put("10", "business-criterion");
		code2metricGroup.put("13", "technical-criterion");

		code2metricGroup.put("15", "quality-measure");
		code2metricGroup.put("99", "delta");
		code2metricGroup.put("9999", "cost");
	}

	private static Map<String, String> metricGroup2Code;

	static {
		// The reverse map works only because every group name above is distinct; "user" is added
		// afterwards under code 6, the same code as background-fact, so on reload only the id
		// checked in getMetricGroup comes back as user.
		metricGroup2Code = new HashMap<>();
		for (Map.Entry<String, String> dict : code2metricGroup.entrySet()) {
			metricGroup2Code.put(dict.getValue(), dict.getKey());
		}
		// add user needs
		metricGroup2Code.put("user", "6");
	}

	private static Map<String, String> code2MetricLocation;

	static {
		code2MetricLocation = new HashMap<>();
		code2MetricLocation.put("0", "disabled");
		code2MetricLocation.put("1", "central");
		code2MetricLocation.put("2", "local");
		code2MetricLocation.put("3", "local-central");

	}

	private static Map<String, String> metricLocation2Code;

	static {
		// Built from the forward map, so adding a location there is enough to make it saveable.
		metricLocation2Code = new HashMap<>();
		for (Map.Entry<String, String> dict : code2MetricLocation.entrySet()) {
			metricLocation2Code.put(dict.getValue(), dict.getKey());
		}
	}

	/**
	 * An unknown group code returns null, and load then passes that null type to findOrAddMetric.
	 */
	final static String getMetricGroup(String id, String groupCode) {
		// this metric id is always treated as a user metric
		if ("66061".equals(id))
			return "user";

		return code2metricGroup.get(groupCode);
	}

	final private static String metricGroup2Code(Metric metric) {
		String type = metric.getType();
		// A sizing measure with delta aggregation saves under the delta code 99; every other
		// metric uses its type name, and a type missing from the map yields null, which
		// Integer.valueOf in saveDB rejects.
		if ("sizing-measure".equals(type) && "delta".equals(metric.getAggregationType())) {
			return metricGroup2Code.get("delta");
		}
		return metricGroup2Code.get(type);
	}

	//
	//
	// Tools
	//
	//
	private static Boolean options2QualityRuleXXL(String options) {
		// The low two bits hold the xxl choice: 1 means true, 2 false, and 0 or 3 unset. Example:
		// options "10" is binary 1010, 10 & 3 = 2, so xxl is false. Non-numeric text throws
		// NumberFormatException.
		if (options == null)
			return null;
		int bits = Integer.parseInt(options);
		int xxlOption = bits & 3;
		switch (xxlOption) {
		case 0:
			return null;
		case 1:
			return true;
		case 2:
			return false;
		default:
			return null;
		}
	}

	private static Boolean options2QualityRuleUnify(String options) {
		if (options == null)
			return null;
		int bits = Integer.parseInt(options);
		// Bits 4 and 8 hold unify: with neither set it is unset, otherwise bit 8 decides, so 10
		// (bit 8 set) gives true and 12 (both set) also gives true.
		if ((bits & 12) == 0)
			return null;
		return ((bits & 8) == 8);
	}

	/**
	 * Inverse of the two decoders above, used only for quality rules; every other type saves 0.
	 * Example: xxl false and unify true give 2 | 8 = 10, which decodes back to false and true.
	 */
	static String getOptions(MetricType type, Boolean xxl, Boolean unify) {
		if (type != MetricType.QUALITY_RULE) {
			return "0";
		} else {
			Integer options = xxl != null ? (xxl == true ? 1 : 2) : 0;
			if (unify == null) {
				return Integer.toString(options);
			} else {
				options |= (unify == true ? 8 : 4);
				return Integer.toString(options);
			}
		}
	}

	//
	//
	// Implementation of interface SQLBackedObject
	//
	//
	@Override
	public void setColumn(XMLElementName name, String text) {
		switch (name) {
		case METRIC_ID:
			id = text;
			break;

		case METRIC_GROUP:
			group = text;
			break;

		case METRIC_NAME:
			this.name = text;
			break;

		case METRIC_DESCRIPTION:
			description = text;
			break;

		case METRIC_OPTIONS:
			options = text;
			break;

		case METRIC_TYPE:
			metricType = text;
			break;

		case SCOPE_ID:
			scope = text;
			break;

		case PROPERTY_ID:
			property = text;
			break;

		case METRIC_DEPENDS_ON:
			dependsOn = text;
			break;

		default:
			break;
		}

	}

	@Override
	public void load(Metrics metrics) throws Exception {

		String type = getMetricGroup(this.id, this.group);
		boolean metricInCache = metrics.findOrAddMetric(id, type);
		// When findOrAddMetric returns true, removeAttachmentsToTechnicalCriteria runs before the
		// properties below are written again.
		if (metricInCache) {
			metrics.removeAttachmentsToTechnicalCriteria();
		}

		metrics.setMetricProperty("originalName", format(this.name));
		metrics.setMetricProperty("originalDescription", format(this.description));

		// An unknown METRIC_TYPE code gives a null location, and active then becomes true, because
		// only "disabled" turns it off.
		String executionLocation = code2MetricLocation.get(this.metricType);
		metrics.setMetricProperty("executionLocation", executionLocation);
		if ("diagnosis".equals(type))
			return; // a diagnosis only needs the properties above
		if (Metric.isActivatedMetric(type)) {
			metrics.setMetricProperty("active", !("disabled".equals(executionLocation)));
		}
		// Each loaded non-diagnosis metric is reset to not ignored and not extern, so loading a
		// definition clears any earlier marking of either kind.
		metrics.setMetricProperty("ignored", false);
		metrics.setExtern(false);
		metrics.setMetricProperty("scopeID", decodeInteger(this.scope));
		metrics.setMetricProperty("propertyID", decodeInteger(this.property));
		metrics.setMetricProperty("xxl", options2QualityRuleXXL(this.options));
		metrics.setMetricProperty("unify", options2QualityRuleUnify(this.options));
		metrics.setMetricProperty("executionPrecedenceConstraint", format(this.dependsOn));
	}

	//
	//
	// DataBase LOADER
	//
	//
	static String getQuery() {
		return "select " + " METRIC_ID, METRIC_GROUP, METRIC_NAME, METRIC_DESCRIPTION, METRIC_TYPE, SCOPE_ID, PROPERTY_ID, METRIC_OPTIONS, METRIC_DEPENDS_ON from DSS_METRIC_TYPES ORDER BY 1";
	}

	public static void loadDB(Connection connection, Metrics metrics) throws Exception {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet results = statement.executeQuery(getQuery());

			// One instance is reused for every row, and all nine fields are overwritten before
			// each load.
			final DssMetricTypesDao dao = new DssMetricTypesDao();

			while (results.next()) {

				dao.id = results.getString(1);
				dao.group = results.getString(2);
				dao.name = results.getString(3);
				dao.description = results.getString(4);
				dao.metricType = results.getString(5);

				dao.scope = results.getString(6);
				dao.property = results.getString(7);
				dao.options = results.getString(8);
				dao.dependsOn = results.getString(9);

				dao.load(metrics);
			}
		} catch (SQLException ex) {
			throw new Exception("SQL Query error:\n" + getQuery(), ex);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

	}

	//
	//
	// DataBase SAVER
	//
	//

	static String getTableName() {
		return "DSS_METRIC_TYPES";
	}

	static String getInsertStatement() {
		return "insert into " + getTableName()
				+ " ( METRIC_ID, METRIC_GROUP, METRIC_NAME, METRIC_DESCRIPTION, METRIC_TYPE, SCOPE_ID, PROPERTY_ID, METRIC_OPTIONS, METRIC_DEPENDS_ON) values (?,?,?,?,?,?,?,?,?)";
	}

	private interface RowAppender {

		void addRow(DssMetricTypesDao dao) throws SQLException, XMLStreamException;
	}

	/**
	 * All nine fields are set here, so the shared record carries nothing over from the previous
	 * metric.
	 */
	final private static void save(int id, Metric metric, DssMetricTypesDao record, RowAppender appender) throws Exception {

		MetricType type = metric.getMetricType();

		record.id = Integer.toString(id);
		record.name = formatText(metric.getOriginalName());
		record.description = formatText(metric.getOriginalDescription());
		// Diagnoses always save code 2; other metrics map their location name back to a code, with
		// 3 when it is missing or unknown, and activated types that are inactive save 0, which
		// load turns back into disabled and active false.
		if (MetricType.DIAGNOSIS == type) {
			record.metricType = "2"; // Special case for diagnosis ...
		} else {
			String executionLocation = metricLocation2Code.get(metric.getAnyProperty("executionLocation"));
			if (executionLocation == null)
				executionLocation = "3"; // <<-- local-central
			if (Metric.isActivatedMetric(type)) {
				record.metricType = (metric.isActive()) ? executionLocation : "0"; // 0 ==> disabled
			} else {
				record.metricType = executionLocation;
			}
		}
		record.group = metricGroup2Code(metric);
		record.dependsOn = formatText((String) metric.getAnyProperty("executionPrecedenceConstraint"));
		record.options = getOptions(metric.getMetricType(), (Boolean) metric.getAnyProperty("xxl"),
				(Boolean) metric.getAnyProperty("unify"));
		// A missing scopeID or propertyID is saved as 0.
		record.scope = Integer.toString(metric.getIntegerProperty("scopeID", 0));
		record.property = Integer.toString(metric.getIntegerProperty("propertyID", 0));
		appender.addRow(record);
	}

	final private static void save(Metrics metrics, RowAppender appender) throws Exception {

		final DssMetricTypesDao record = new DssMetricTypesDao();

		for (HashMap.Entry<Integer, Metric> metricDict : metrics.getMap().entrySet()) {
			int id = metricDict.getKey().intValue();
			Metric metric = metricDict.getValue();

			// A metric keyed -1 is never written, whatever its state.
			if (!metric.isEnabledAsNotExternNotIgnored() || id == -1) {
				continue;
			}

			save(id, metric, record, appender);
			
			if (metric.getMetricType() == MetricType.QUALITY_RULE) {
				// save the diagnosis also
				Metric diagnosis = metric.getDiagnosis();
				diagnosis.setAnyProperty("originalDescription", "description details");
				diagnosis.setAnyProperty("originalName", metric.getAnyProperty("originalName"));
				diagnosis.setAnyProperty("executionLocation", "local");
				save(id + 1, diagnosis, record, appender);
			}
		}

	}

	/**
	 * Each row becomes one DSS_METRIC_TYPES element with one child element per column, named like
	 * the table columns.
	 */
	public static void saveXML(Metrics metrics, XMLStreamWriter xmlsw) throws Exception {

		save(metrics, new RowAppender() {
			@Override
			public void addRow(DssMetricTypesDao dao) throws SQLException, XMLStreamException {
				xmlsw.writeStartElement(getTableName());
				xmlsw.writeInnerElement("METRIC_ID", dao.id);
				xmlsw.writeInnerElement("METRIC_NAME", dao.name);
				xmlsw.writeInnerElement("METRIC_DESCRIPTION", dao.description);
				xmlsw.writeInnerElement("METRIC_TYPE", dao.metricType);
				xmlsw.writeInnerElement("METRIC_GROUP", dao.group);
				xmlsw.writeInnerElement("METRIC_DEPENDS_ON", dao.dependsOn);
				xmlsw.writeInnerElement("METRIC_OPTIONS", dao.options);
				xmlsw.writeInnerElement("SCOPE_ID", dao.scope);
				xmlsw.writeInnerElement("PROPERTY_ID", dao.property);
				xmlsw.writeEndElement();
			}
		});

	}

	public static void saveDB(Connection connection, Metrics metrics) throws Exception {

		String tableName = getTableName();
		// Truncation runs and its statement closes before the insert statement is prepared; rows
		// are batched by addRow and sent once by executeBatch.
		try (Statement statement = connection.createStatement()) {
			// remove the existing content
			statement.execute("truncate " + tableName);
		}

		try (PreparedStatement ps = connection.prepareStatement(getInsertStatement())) {

			// create a specialized appender
			RowAppender appender = new RowAppender() {
				@Override
				public void addRow(DssMetricTypesDao dao) throws SQLException {

					ps.setInt(1, Integer.valueOf(dao.id));
					ps.setInt(2, Integer.valueOf(dao.group));
					ps.setString(3, dao.name);
					ps.setString(4, dao.description);
					ps.setInt(5, Integer.valueOf(dao.metricType));
					ps.setInt(6, Integer.valueOf(dao.scope));
					ps.setInt(7, Integer.valueOf(dao.property));
					ps.setInt(8, Integer.valueOf(dao.options));
					ps.setString(9, dao.dependsOn);
					ps.addBatch();
				}
			};

			// run the appender
			save(metrics, appender);
			ps.executeBatch();

		} catch (SQLException ex) {
			// A chained next exception, when present, becomes the cause; an SQLException from the
			// truncation is not caught here and propagates as it is.
			throw new Exception(ex.getMessage(), ex.getNextException() != null ? ex.getNextException() : ex);
		}
	}

}
