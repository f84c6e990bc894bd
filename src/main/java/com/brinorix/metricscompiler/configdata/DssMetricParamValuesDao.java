/*
 * Moves the default parameter values of metrics between the DSS_METRIC_PARAM_VALUES table, or its
 * XML form, and the in-memory Metrics model. Rows come in through loadDB from a query, or column
 * by column through setColumn. Each complete row is applied by load, which looks up the metric and
 * then the parameter filter before adding the value. For writing, save walks each metric that
 * passes isEnabledAsNotIgnored and flattens every parameter value into one row. It hands each row
 * to a RowAppender, which either writes an XML element or adds an insert to a JDBC batch.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Definition of one metric parameter
 */
public class DssMetricParamValuesDao extends DataAccessObject {
    /**
     * Every column is held as text, exactly as read from XML or the result set; saveDB parses the
     * numeric ones back when binding the insert.
     */
    private String  id; // METRIC_ID
    private String  paramIndex; // PARAM_INDEX
    private String paramCharValue; // PARAM_CHAR_VALUE
    private String  paramNumValue; // PARAM_NUM_VALUE
    private String paramOrder; // PARAM_ORDER
    private String objectTypeId; // OBJECT_TYPE_ID

    public DssMetricParamValuesDao() {}

    public DssMetricParamValuesDao(String id, String paramIndex, String paramCharValue, String paramNumValue, String paramOrder, String objectTypeId) {
        this.id = id;
        this.paramIndex = paramIndex;
        this.paramCharValue = paramCharValue;
        this.paramNumValue  = paramNumValue;
        this.paramOrder = paramOrder;
        this.objectTypeId = objectTypeId;
    }

    /**
     * Stores one XML column value into the matching field. Element names not listed here are
     * ignored, so a row that lacks a column keeps whatever value that field already had.
     */
    public void setColumn(XMLElementName name, String text) {
        switch (name) {
            case METRIC_ID:
                this.id = text;
                break;
            case PARAM_INDEX:
                this.paramIndex = text;
                break;
            case PARAM_CHAR_VALUE:
                this.paramCharValue = text;
                break;
            case PARAM_NUM_VALUE:
                this.paramNumValue = text;
                break;
            case PARAM_ORDER:
                this.paramOrder = text;
                break;
            case OBJECT_TYPE_ID:
                this.objectTypeId = text;
                break;
        }
    }

    /**
     * Applies the current row to the model. The metric lookup comes first, then the filter lookup,
     * and addParameterValue is reached only when both succeed; it takes no metric or index itself.
     * A failed lookup logs an error and drops only this row instead of aborting the whole load.
     */
    public void load(Metrics metrics) throws Exception {
        try {
            metrics.findMetric(this.id, null);
        } catch (Exception ex) {
            metrics.error("Metric " + this.id + " is undefined, default value for parameter index #" + this.paramIndex + " is skipped");
            return;
        }
        try {
            metrics.findFilter(this.paramIndex, this.objectTypeId);
        } catch (Exception ex) {
            metrics.error("Metric " + this.id + ", undefined parameter at index #" + this.paramIndex + ", default value is skipped");
            return;
        }
        metrics.addParameterValue(this.paramCharValue, this.paramNumValue, this.paramOrder);
    }

    /**
     * Sorting by metric id, parameter index and order makes the rows of one parameter arrive
     * together, with list entries in their stored order, which is the order in which load adds
     * them.
     */
    static String getQuery() {
        return "select  METRIC_ID, PARAM_INDEX, PARAM_CHAR_VALUE, PARAM_NUM_VALUE, PARAM_ORDER, OBJECT_TYPE_ID"
                + " from DSS_METRIC_PARAM_VALUES"
                + " order by 1,2,5";
    }

    public static void loadDB(Connection connection, Metrics metrics) throws Exception {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet results = statement.executeQuery(getQuery());
            // One instance is reused for every row. All six fields are overwritten before each
            // call to load, so no value carries over from the previous row.
            DssMetricParamValuesDao dao = new DssMetricParamValuesDao();
            while (results.next()) {
                dao.id = results.getString(1);
                dao.paramIndex = results.getString(2);
                dao.paramCharValue = results.getString(3);
                dao.paramNumValue = results.getString(4);
                dao.paramOrder = results.getString(5);
                dao.objectTypeId = results.getString(6);
                dao.load(metrics);
            }
        } catch (SQLException ex) {
            // Wraps the failure with the query text so the failing SQL appears in the message.
            throw new Exception("SQL Query error:\n" + getQuery(), ex);
        } finally {
            if (null != statement)
                statement.close();
        }
    }

    /**
     * Emits one row per stored value: for each enabled metric, each parameter, each object-type
     * key of the parameter's filters, and each value in that key's list. The single record is
     * refilled before every addRow, so an appender must use its fields at once and keep no
     * reference to it.
     */
    private static void save(Metrics metrics, RowAppender appender) throws Exception {
        DssMetricParamValuesDao record = new DssMetricParamValuesDao();
        for (Map.Entry<Integer, Metric> e : metrics.getMap().entrySet()) {
            int id = e.getKey();
            Metric metric = e.getValue();
            if (!metric.isEnabledAsNotIgnored())
                continue;
            // Quality rules are written under their map key plus one; all other metric types keep
            // the key as it is.
            if (MetricType.QUALITY_RULE == metric.getMetricType())
                id += 1;

            for (Parameter param : metric.getAllParameters()) {
                Map<Integer, ArrayList<Object>> filters = param.getFilters();
                for (Map.Entry<Integer, ArrayList<Object>> filterVals : filters.entrySet()) {
                    ArrayList<Object> vals = filterVals.getValue();
                    int maxVal = vals.size();
                    for (int i = 0; i < maxVal; ++i) {
                        // Types other than the numeric and text kinds tested here produce no row.
                        // Each value is cast to Number or String according to its type.
                        String type = param.getType();
                        if ("float".equals(type) || "float-list".equals(type) || "integer".equals(type) || "integer-list".equals(type)) {
                            Number d = (Number) vals.get(i);
                            int di = d.intValue();
                            record.id = Integer.toString(id);
                            record.paramIndex = Integer.toString(param.getIndex());
                            record.objectTypeId = Integer.toString(filterVals.getKey());
                            // Whole numbers are written without a fraction. For 3.0, di is 3 and
                            // Double 3.0 equals 3.0, so the result is "3". For 2.5, di is 2, which
                            // differs, so the result is "2.5".
                            record.paramNumValue = Double.valueOf(di).equals(d.doubleValue()) ? Integer.toString(di) : Double.toString(d.doubleValue());
                            record.paramCharValue = getNullText();
                            record.paramOrder = "0"; // not used for single number
                            appender.addRow(record);
                        } else if ("text".equals(type) || "text-list".equals(type)) {
                            String s = (String) vals.get(i);
                            record.id = Integer.toString(id);
                            record.paramIndex = Integer.toString(param.getIndex());
                            record.objectTypeId = Integer.toString(filterVals.getKey());
                            record.paramNumValue = "0"; // not used for text value
                            // Only text lists record a position. The third entry of a text-list
                            // gets order "2", while a single text value gets "0".
                            record.paramOrder = "text-list".equals(type) ? Integer.toString(i) : "0";
                            record.paramCharValue = s;
                            appender.addRow(record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes each row as one element named after the table, with the six columns as child elements
     * in this order.
     */
    public static void saveXML(Metrics metrics, XMLStreamWriter xmlsw) throws Exception {
        save(metrics, new RowAppender() {
            @Override
            public void addRow(DssMetricParamValuesDao dao) throws SQLException, XMLStreamException {
                xmlsw.writeStartElement(getTableName());
                xmlsw.writeInnerElement("METRIC_ID", dao.id);
                xmlsw.writeInnerElement("PARAM_INDEX", dao.paramIndex);
                xmlsw.writeInnerElement("OBJECT_TYPE_ID", dao.objectTypeId);
                xmlsw.writeInnerElement("PARAM_NUM_VALUE", dao.paramNumValue);
                xmlsw.writeInnerElement("PARAM_CHAR_VALUE", dao.paramCharValue);
                xmlsw.writeInnerElement("PARAM_ORDER", dao.paramOrder);
                xmlsw.writeEndElement();
            }
        });
    }

    static String getTableName() {
        return "DSS_METRIC_PARAM_VALUES";
    }

    static String getInsertStatement() {
        return "insert into DSS_METRIC_PARAM_VALUES ( METRIC_ID, PARAM_INDEX, PARAM_CHAR_VALUE, PARAM_NUM_VALUE, PARAM_ORDER, OBJECT_TYPE_ID)"
                + " values (?,?,?,?,?,?)";
    }

    /**
     * Replaces the table's content: the table is truncated first, then every row from save is
     * batched and sent in one executeBatch. Text fields are parsed back to numbers here, so a
     * non-numeric id, index, order or type makes Integer.valueOf throw NumberFormatException.
     */
    public static void saveDB(Connection connection, Metrics metrics) throws Exception {
        PreparedStatement ps = connection.prepareStatement(getInsertStatement());
        String tableName = getTableName();
        try {
            Statement statement = connection.createStatement();
            statement.execute("truncate " + tableName);
            statement.close();
            save(metrics, new RowAppender() {
                @Override
                public void addRow(DssMetricParamValuesDao dao) throws SQLException {
                    ps.setInt(1, Integer.valueOf(dao.id));
                    ps.setInt(2, Integer.valueOf(dao.paramIndex));
                    ps.setString(3, dao.paramCharValue);
                    ps.setDouble(4, Double.valueOf(dao.paramNumValue));
                    ps.setInt(5, Integer.valueOf(dao.paramOrder));
                    ps.setInt(6, Integer.valueOf(dao.objectTypeId));
                    ps.addBatch();
                }
            });
            ps.executeBatch();
        } catch (SQLException ex) {
            // If the driver chained a next exception, that one becomes the cause; otherwise the
            // SQLException itself does.
            throw new Exception(ex.getMessage(), ex.getNextException() != null ? ex.getNextException() : ex);
        } finally {
            ps.close();
        }
    }

    /**
     * Receives each filled record from save, so the same walk can feed either XML output or a JDBC
     * batch.
     */
    private interface RowAppender {
        void addRow(DssMetricParamValuesDao dao) throws Exception;
    }
}
