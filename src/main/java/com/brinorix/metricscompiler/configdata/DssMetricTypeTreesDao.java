/*
 * Maps the parent-child links of the metric tree between the DSS_METRIC_TYPE_TREES table, or its
 * XML form, and the in-memory Metrics model. Loading reads one row per link, fills the seven
 * fields and lets load() attach the child to its parent according to the metric type the model
 * reports. Saving walks every metric in the model, writes each qualifying link into one reused
 * instance and hands it to a RowAppender, which either writes an XML element or adds a JDBC batch
 * entry. The type cases in load() and save() mirror each other, so a change on one side usually
 * needs the matching change on the other.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Metric;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DssMetricTypeTreesDao extends DataAccessObject {

	//
	// Fields
	//
	private String id;
	/**
	 * Every column is kept as text and parsed to a number only when bound in saveDB, so a
	 * non-numeric id, parent, index, weight or critical value fails there with
	 * NumberFormatException rather than SQLException.
	 */
	private String parentId;
	private String index;
	private String weight;
	private String critical;
	private String procedure;
	private String procedure2;

	//
	// Constructors
	//
	public DssMetricTypeTreesDao() {
		;
	}

	public DssMetricTypeTreesDao(String id, String parentId, String index, String weight, String critical,
			String procedure, String procedure2) {
		this.id = id;
		this.parentId = parentId;
		this.index = index;
		this.weight = weight;
		this.critical = critical;
		this.procedure = procedure;
		this.procedure2 = procedure2;
	}

	@Override
	public void setColumn(XMLElementName name, String text) {
		// Elements not listed fall to the default branch and are ignored, leaving the matching
		// field unchanged.
		switch (name) {
		case METRIC_ID:
			id = text;
			break;
		case METRIC_PARENT_ID:
			parentId = text;
			break;
		case METRIC_INDEX:
			index = text;
			break;
		case AGGREGATE_WEIGHT:
			weight = text;
			break;
		case METRIC_CRITICAL:
			critical = text;
			break;
		case METRIC_SCOPE_PROCEDURE_NAME:
			procedure = text;
			break;
		case METRIC_SCOPE_PROCEDURE_NAME_2:
			procedure2 = text;
			break;
		default:
			break;
		}
	}

	@Override
	public void load(Metrics metrics) throws Exception {
		// The parent is looked up or added first with no type, and the switch then dispatches on
		// the type the model reports right after that lookup.
		metrics.findOrAddMetric(parentId, null);
		switch (metrics.getCurrentType()) {
		case QUALITY_RULE: {
			// For a quality rule the row's child id is not used: the procedure becomes the rule's
			// diagnosisScope implementation, matching the save side, which writes the rule with id
			// + 1 as its child.
			metrics.addImplementation("diagnosisScope", null, null, null, format(procedure),
					null, null, null);
			break;
		}
		case QUALITY_DISTRIBUTION: {
			// The child of a distribution is added with the category type, and its procedure is
			// stored as a scope implementation after the child id has been looked up.
			metrics.addChild(this.id, null, this.index);
			metrics.findOrAddMetric(this.id, "quality-distribution-category");
			metrics.addImplementation("scope", null, null, null, format(procedure), null, null,
					null);
			break;
		}
		case BUSINESS_CRITERION:
		case TECHNICAL_CRITERION: {
			// Criteria record the child as a contributor that carries weight and critical flag,
			// while the default branch uses addChild with only the index; both then pass the local
			// and second procedure to checkOrAddImplementation.
			metrics.addContributor(this.id, null, this.weight, this.critical, this.index);
			metrics.findOrAddMetric(this.id, null);
			metrics.checkOrAddImplementation(parentId, id, format(procedure), format(procedure2));
			break;
		}
		default: {
			metrics.addChild(this.id, null, this.index);
			metrics.findOrAddMetric(this.id, null);
			metrics.checkOrAddImplementation(parentId, id, format(procedure), format(procedure2));
		}
		}
	}

	//
	//
	// DataBase LOADER
	//
	//
	static String getQuery() {
		// Order by 2,1,3 sorts by METRIC_PARENT_ID, then METRIC_ID, then METRIC_INDEX, so all
		// links of one parent arrive together.
		return "select " + " METRIC_ID, METRIC_PARENT_ID, METRIC_INDEX, AGGREGATE_WEIGHT, METRIC_CRITICAL, METRIC_SCOPE_PROCEDURE_NAME, METRIC_SCOPE_PROCEDURE_NAME_2"
				+ " from DSS_METRIC_TYPE_TREES order by 2,1,3";
	}

	public static void loadDB(Connection connection, Metrics metrics) throws Exception {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet results = statement.executeQuery(getQuery());

			// One instance is reused for every row, and all seven fields are overwritten before
			// each load, so no value carries over from the previous row.
			final DssMetricTypeTreesDao dao = new DssMetricTypeTreesDao();

			while (results.next()) {
				dao.id = results.getString(1);
				dao.parentId = results.getString(2);
				dao.index = results.getString(3);
				dao.weight = results.getString(4);
				dao.critical = results.getString(5);

				dao.procedure = results.getString(6);
				dao.procedure2 = results.getString(7);

				dao.load(metrics);

			}
		} catch (SQLException ex) {
			// Only SQLException is wrapped with the query text; exceptions thrown by load pass
			// through unchanged.
			throw new Exception("SQL Query error:\n" + getQuery(), ex);
		} finally {
			// Closing the statement also closes its ResultSet under JDBC rules, so the result set
			// needs no close of its own.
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
		return "DSS_METRIC_TYPE_TREES";
	}

	static String getInsertStatement() {
		return "insert into " + getTableName()
				+ " ( METRIC_ID, METRIC_PARENT_ID, METRIC_INDEX, AGGREGATE_WEIGHT, METRIC_CRITICAL, METRIC_SCOPE_PROCEDURE_NAME, METRIC_SCOPE_PROCEDURE_NAME_2) values (?,?,?,?,?,?,?)";
	}

	private interface RowAppender {
		void addRow(DssMetricTypeTreesDao dao) throws SQLException, XMLStreamException;
	}

	/**
	 * Writes the single row for a quality rule: the parent is the rule id and the child is id + 1,
	 * the id DssMetricTypesDao gives the rule's diagnosis. Example: rule 1200 yields parent 1200,
	 * child 1201, index 1, weight 1, critical 0, with the procedure taken from its diagnosisScope
	 * implementation.
	 */
	final private static void save(int id, Metric metric, DssMetricTypeTreesDao record, RowAppender appender)
			throws Exception {
		record.parentId = Integer.toString(id);
		record.id = Integer.toString(id + 1);
		record.index = "1";
		record.weight = "1";
		record.procedure = formatText(metric.getSqlLocalProcedureOrNull("diagnosisScope"));
		record.procedure2 = getNullText();
		record.critical = "0";
		appender.addRow(record);

	}

	final private static void save(Metrics metrics, RowAppender appender) throws Exception {
		// The single record is rewritten for each row and passed to the appender, so an appender
		// must use its values before returning.
		final DssMetricTypeTreesDao record = new DssMetricTypeTreesDao();

		for (Map.Entry<Integer, Metric> metricDict : metrics.getMap().entrySet()) {
			int id = metricDict.getKey().intValue();
			Metric metric = metricDict.getValue();

			switch (metric.getMetricType()) {
			case QUALITY_RULE: {
				// Rules and distributions that are disabled, extern or ignored produce no rows;
				// continue moves on to the next metric in the map.
				if (!metric.isEnabledAsNotExternNotIgnored()) {
					continue;
				}

				save(id, metric, record, appender);
				break;

			}
			case QUALITY_DISTRIBUTION: {
				if (!metric.isEnabledAsNotExternNotIgnored()) {
					continue;
				}

				final Collection<Metric> children = metric.getAllChildren();

				for (Metric child : children) {
					if (!child.isEnabledAsNotExternNotIgnored()) {
						continue;
					}

					record.parentId = Integer.toString(id);
					record.id = Integer.toString(child.getId());
					record.index = Integer.toString(child.getIntegerProperty("index", 0));
					record.weight = Integer.toString(child.getIntegerProperty("index", 0));
					record.procedure = formatText(child.getSqlLocalProcedureOrNull("scope"));
					record.procedure2 = formatText(null);
					record.critical = "0";
					appender.addRow(record);
				}
				break;
			}
			case BUSINESS_CRITERION:
			case TECHNICAL_CRITERION: {

				// Criteria are skipped when ignored or detached but, unlike the other cases, are
				// not filtered on extern; each contributor's metric then goes through the same two
				// checks.
				if (!metric.isEnabledAsNotIgnored() || metric.isDetached() == Boolean.TRUE) {
					continue;
				}

				final Collection<Contributor> contributors = metric.getAllContributors();
				for (Contributor contributor : contributors) {

					if (contributor.getMetric().isDetached() == Boolean.TRUE
							|| false == contributor.getMetric().isEnabledAsNotIgnored()) {
						continue;
					}

					int intIndex = contributor.getIndex();

					record.parentId = Integer.toString(id);
					record.id = Integer.toString(contributor.getMetric().getId());
					record.index = Integer.toString(intIndex);
					record.weight = Integer.toString(contributor.getWeight());
					record.procedure = formatText(
							contributor.getMetric().getSqlLocalProcedureOrNull("scope"));
					record.procedure2 = formatText(
							contributor.getMetric().getSqlCentralProcedureOrNull("scope"));
					// The boolean critical flag is stored as 1 or 0 so saveDB can bind it as an
					// integer.
					record.critical = contributor.getCritical() ? "1" : "0";
					appender.addRow(record);
				}
				break;
			}
			default: {

				// Other types only require that the parent is not ignored; each child must itself
				// be enabled, not extern and not ignored.
				if (metric.isIgnored()) {
					continue;
				}

				final Collection<Metric> children = metric.getAllChildren();

				for (Metric child : children) {

					if (!child.isEnabledAsNotExternNotIgnored()) {
						continue;
					}

					record.parentId = Integer.toString(id);
					record.id = Integer.toString(child.getId());
					record.index = Integer.toString(child.getIntegerProperty("index", 0));
					record.weight = "1";
					record.procedure = formatText(child.getSqlLocalProcedureOrNull("scope"));
					record.procedure2 = formatText(child.getSqlCentralProcedureOrNull("scope"));
					record.critical = "0";
					appender.addRow(record);
				}
				break;

			}
			}
		}

	}

	public static void saveXML(Metrics metrics, XMLStreamWriter xmlsw) throws Exception {

		// Each row becomes one DSS_METRIC_TYPE_TREES element with one child element per column;
		// the element order differs from the insert statement, and the element names carry the
		// mapping.
		save(metrics, new RowAppender() {
			@Override
			public void addRow(DssMetricTypeTreesDao dao) throws SQLException, XMLStreamException {
				xmlsw.writeStartElement(getTableName());

				xmlsw.writeInnerElement("METRIC_PARENT_ID", dao.parentId);
				xmlsw.writeInnerElement("METRIC_ID", dao.id);
				xmlsw.writeInnerElement("METRIC_INDEX", dao.index);
				xmlsw.writeInnerElement("AGGREGATE_WEIGHT", dao.weight);
				xmlsw.writeInnerElement("METRIC_SCOPE_PROCEDURE_NAME", dao.procedure);
				xmlsw.writeInnerElement("METRIC_SCOPE_PROCEDURE_NAME_2", dao.procedure2);
				xmlsw.writeInnerElement("METRIC_CRITICAL", dao.critical);
				xmlsw.writeEndElement();
			}
		});

	}

	public static void saveDB(Connection connection, Metrics metrics) throws Exception {

		String tableName = getTableName();
		// Truncation and all inserts use the same connection; addRow only batches, and
		// executeBatch sends every row once save has walked the whole model.
		try (PreparedStatement ps = connection.prepareStatement(getInsertStatement())) {
			try (Statement statement = connection.createStatement()) {
				// remove the existing content
				statement.execute("truncate " + tableName);

				// create a specialized appender
				RowAppender appender = new RowAppender() {
					@Override
					public void addRow(DssMetricTypeTreesDao dao) throws SQLException {
						ps.setInt(1, Integer.valueOf(dao.id));
						ps.setInt(2, Integer.valueOf(dao.parentId));
						ps.setInt(3, Integer.valueOf(dao.index));
						// Weight is the only column bound as a double, so a fractional weight such
						// as 0.5 is accepted here.
						ps.setDouble(4, Double.valueOf(dao.weight));
						ps.setInt(5, Integer.valueOf(dao.critical));
						ps.setString(6, dao.procedure);
						ps.setString(7, dao.procedure2);
						ps.addBatch();
					}
				};

				// run the appender
				save(metrics, appender);
				ps.executeBatch();
			}

		} catch (SQLException ex) {
			// When the driver chains a next exception, it becomes the cause, otherwise the
			// original exception does; the message always comes from the outer exception.
			throw new Exception(ex.getMessage(), ex.getNextException() != null ? ex.getNextException() : ex);
		}
	}

}
