/*
 * Moves the status thresholds of metrics between the DSS_METRIC_STATUS_THRESHOLDS table, or its
 * XML form, and the in-memory Metrics model. Rows come in through loadDB or setColumn and are
 * applied by load. In load, status 0 targets the metric itself, and any other status targets a
 * child of a quality-distribution metric. For writing, save turns quality rules, quality measures
 * and distributions into rows of four thresholds. It passes each row to a RowAppender, which
 * writes an XML element or batches an insert after the table is truncated.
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
import java.sql.Types;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Definition of one metric status thresholds
 * order of declarations in XML file :
 *  <METRIC_ID>2146</METRIC_ID>
 *  <STATUS></STATUS>
 *  <THRESHOLD_1></THRESHOLD_1>
 *  <THRESHOLD_2></THRESHOLD_2>
 *  <THRESHOLD_3></THRESHOLD_3>
 *  <THRESHOLD_4></THRESHOLD_4>
 */

public class DssMetricStatusThresholdsDao extends DataAccessObject {
    /**
     * All columns are kept as text; load passes each threshold through format before handing it to
     * the model.
     */
    private String id;              // METRIC_ID
    private String status;          // STATUS
    private String threshold1;      // THRESHOLD_1
    private String threshold2;      // THRESHOLD_2
    private String threshold3;      // THRESHOLD_3
    private String threshold4;      // THRESHOLD_4

    public DssMetricStatusThresholdsDao() {}

    public DssMetricStatusThresholdsDao(String id, String status, String threshold1, String threshold2, String threshold3, String threshold4) {
        this.id = id;
        this.status = status;
        this.threshold1 = threshold1;
        this.threshold2 = threshold2;
        this.threshold3 = threshold3;
        this.threshold4 = threshold4;
    }

    /**
     * Element names other than these six are ignored, and the field keeps its earlier value.
     */
    public void setColumn(XMLElementName name, String text) {
        switch (name) {
            case METRIC_ID:
                this.id = text;
                break;
            case STATUS:
                this.status = text;
                break;
            case THRESHOLD_1:
                this.threshold1 = text;
                break;
            case THRESHOLD_2:
                this.threshold2 = text;
                break;
            case THRESHOLD_3:
                this.threshold3 = text;
                break;
            case THRESHOLD_4:
                this.threshold4 = text;
                break;
        }
    }

    /**
     * Status "0" means the thresholds belong to the metric itself. Any other status means the
     * metric is found or created as a quality distribution, and the status selects the child that
     * receives them. setMetricThresholds names no target and is called only after these find
     * calls.
     */
    public void load(Metrics metrics) throws Exception {
        if ("0".equals(this.status)) {
            metrics.findOrAddMetric(this.id, null);
            metrics.setMetricThresholds(format(this.threshold1), format(this.threshold2), format(this.threshold3), format(this.threshold4));
        } else {
            metrics.findOrAddMetric(this.id, "quality-distribution");
            metrics.findChild(this.status);
            metrics.setMetricThresholds(format(this.threshold1), format(this.threshold2), format(this.threshold3), format(this.threshold4));
        }
    }

    /**
     * Ordered by metric id, so all statuses of one metric are applied together.
     */
    static String getQuery() {
        return "select  METRIC_ID, STATUS, THRESHOLD_1, THRESHOLD_2, THRESHOLD_3, THRESHOLD_4"
                + " from DSS_METRIC_STATUS_THRESHOLDS"
                + " order by 1";
    }

    public static void loadDB(Connection connection, Metrics metrics) throws Exception {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet results = statement.executeQuery(getQuery());
            // One instance is reused, and every field is overwritten for each row before load.
            DssMetricStatusThresholdsDao dao = new DssMetricStatusThresholdsDao();
            while (results.next()) {
                dao.id = results.getString( 1);
                dao.status = results.getString(2);
                dao.threshold1 = results.getString( 3);
                dao.threshold2 = results.getString( 4);
                dao.threshold3 = results.getString( 5);
                dao.threshold4 = results.getString( 6);
                dao.load( metrics);
            }
        } catch (SQLException ex) {
            throw new Exception("SQL Query error:\n" + getQuery(), ex);
        } finally {
            if (null != statement)
                statement.close();
        }
    }

    static String getTableName() {
        return "DSS_METRIC_STATUS_THRESHOLDS";
    }

    static String getInsertStatement() {
        return "insert into DSS_METRIC_STATUS_THRESHOLDS ( METRIC_ID, STATUS, THRESHOLD_1, THRESHOLD_2, THRESHOLD_3, THRESHOLD_4)"
                + " values (?,?,?,?,?,?)";
    }

    /**
     * Only metrics passing isEnabledAsNotExternNotIgnored are written, under their map key
     * unchanged. Rules and measures give one row with status 0. A distribution gives one row per
     * child, using the child's index property as the status. Other metric types write nothing.
     */
    private static void save(Metrics metrics, RowAppender appender) throws Exception {
        for (Map.Entry<Integer, Metric> e : metrics.getMap().entrySet()) {
            int id = e.getKey();
            Metric metric = e.getValue();

            if (!metric.isEnabledAsNotExternNotIgnored())
                continue;
            MetricType mt = metric.getMetricType();
            if (mt == MetricType.QUALITY_RULE || mt == MetricType.QUALITY_MEASURE) {
                // skip when the first threshold is not set
                if (null == metric.getThresholds()[0])
                    continue;
                appender.addRow(id, 0, metric.getThresholds());
            } else
            if (mt == MetricType.QUALITY_DISTRIBUTION) {
                for (Metric child : metric.getAllChildren()) {
                    // skip when the first threshold is not set
                    if (null == child.getThresholds()[0])
                        continue;
                    // The index property is cast to int, so it must be stored as an Integer.
                    appender.addRow(id, (int) child.getAnyProperty("index"), child.getThresholds());
                }
            }
        }
    }

    /**
     * Element order follows the class documentation: id, then status, then the four thresholds.
     */
    public static void saveXML(Metrics metrics, XMLStreamWriter xmlsw) throws Exception {
        save(metrics, new RowAppender() {
            @Override
            public void addRow(int metricId, int index, Double[] thresholds) throws SQLException, XMLStreamException {
                xmlsw.writeStartElement(getTableName());
                xmlsw.writeInnerElement("METRIC_ID", metricId);
                xmlsw.writeInnerElement("STATUS", index);
                xmlsw.writeInnerElement("THRESHOLD_1", thresholds[0]);
                xmlsw.writeInnerElement("THRESHOLD_2", thresholds[1]);
                xmlsw.writeInnerElement("THRESHOLD_3", thresholds[2]);
                xmlsw.writeInnerElement("THRESHOLD_4", thresholds[3]);
                xmlsw.writeEndElement();
            }
        });
    }

    /**
     * Truncates the table, then batches one insert per row from save and executes them together.
     * Try-with-resources closes both statements, even when a step fails.
     */
    public static void saveDB(Connection connection, Metrics metrics) throws Exception {
        String tableName = getTableName();
        try (PreparedStatement ps = connection.prepareStatement(getInsertStatement())) {
            try (Statement statement = connection.createStatement()) {
            statement.execute("truncate " + tableName);
            save(metrics, new RowAppender() {
                @Override
                public void addRow(int metricId, int index, Double[] thresholds) throws SQLException {
                    ps.setInt(1, metricId);
                    ps.setInt(2, index);
                    // A missing threshold is stored as SQL NULL rather than zero. Only rows whose
                    // first threshold is set reach this point, but the other three may still be
                    // null.
                    if (null != thresholds[0])
                        ps.setDouble(3, thresholds[0]);
                    else
                        ps.setNull(3, Types.DOUBLE);
                    if (null != thresholds[1])
                        ps.setDouble(4, thresholds[1]);
                    else
                        ps.setNull(4, Types.DOUBLE);
                    if (null != thresholds[2])
                        ps.setDouble(5, thresholds[2]);
                    else
                        ps.setNull(5, Types.DOUBLE);
                    if (null != thresholds[3])
                        ps.setDouble(6, thresholds[3]);
                    else
                        ps.setNull(6, Types.DOUBLE);
                    ps.addBatch();
                }
            });
            ps.executeBatch();
        }
        } catch (SQLException ex) {
            // If the driver chained a next exception, that one becomes the cause; otherwise the
            // SQLException itself does.
            throw new Exception(ex.getMessage(), ex.getNextException() != null ? ex.getNextException() : ex);
        }
    }

    /**
     * Receives the metric id, the status index and the threshold array for each row to write. The
     * array is read at indexes 0 to 3, so it must hold at least four entries.
     */
    private interface RowAppender {
        void addRow(int metricId, int index, Double[] thresholds) throws Exception;
    }
}
