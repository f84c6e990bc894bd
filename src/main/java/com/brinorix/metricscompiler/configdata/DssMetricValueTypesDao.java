/*
 * Reads and writes the rows of the DSS_METRIC_VALUE_TYPES table, which describe the result values
 * of each metric, moving them between the metric model and either a database or XML. In the table,
 * value types, aggregate operators and implementation indexes are stored as numeric codes, and
 * static maps translate these codes to names and back. On the read side, loadDB runs an ordered
 * query and fills one reused instance per row, and load adds the decoded implementation to the
 * metric. setColumn fills the same fields one XML element at a time. On the write side, save walks
 * the metric map, fills a single reused record per row and passes it to a RowAppender, which
 * writes either XML elements or batched inserts.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Implementation;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DssMetricValueTypesDao extends DataAccessObject {

    /**
     * Column values of one row, kept as strings; the code columns stay undecoded, for example
     * valueType "5" rather than "integer".
     */
    private String id;
    private String valueIndex;
    private String valueName;
    private String valueDescription;
    private String valueType;
    private String procedure;
    private String procedure2;
    private String operator;
    private String operator2;
    
    public DssMetricValueTypesDao() {
    }
    
    public DssMetricValueTypesDao(String id, String valueIndex, String valueName, String valueDescription, String valueType, String procedure, String procedure2, String operator, String operator2) {
        this.id = id;
        this.valueIndex = valueIndex;
        this.valueName = valueName;
        this.valueDescription = valueDescription;
        this.valueType = valueType;
        this.procedure = procedure;
        this.procedure2 = procedure2;
        this.operator = operator;
        this.operator2 = operator2;
    }
    
    /**
     * Maps a value type code to its name, for example "1" to "percentage"; the static block fills
     * it and then inverts it into valueType2Code.
     */
    static Map<String, String> codeToValueType = new HashMap<>();
    
    /**
     * Filled at class initialisation by inverting codeToValueType; the names are all distinct, so
     * each name maps back to exactly one code.
     */
    static Map<String, String> valueType2Code;
    
    /**
     * The operator codes are not contiguous: "11" stands for count-distinct, beside 0 to 5.
     */
    static Map<String, String> code2Operator;
    
    static Map<String, String> operator2code;
    
    /**
     * Implementation index codes "0", "1" and "2" map to grade, detail and total; the inverse map
     * drives the value of the index column on save.
     */
    static Map<String, String> code2implementationIndex;
    
    static Map<String, String> implementationIndex2code;

    static {
        codeToValueType.put("0", "float");
        codeToValueType.put("1", "percentage");
        codeToValueType.put("2", "text");
        codeToValueType.put("3", "object");
        codeToValueType.put("4", "date");
        codeToValueType.put("5", "integer");
        codeToValueType.put("6", "no-value");
        codeToValueType.put("7", "path");
        codeToValueType.put("8", "group");

        valueType2Code = new HashMap<>();
        // Each inversion runs after all of its source entries are put, so the reverse map holds
        // every pair.
        for (Map.Entry<String, String> dict : codeToValueType.entrySet()) {
            valueType2Code.put(dict.getValue(), dict.getKey());
        }

        code2Operator = new HashMap<>();
        code2Operator.put("0", "nop");
        code2Operator.put("1", "count");
        code2Operator.put("2", "sum");
        code2Operator.put("3", "avg");
        code2Operator.put("4", "min");
        code2Operator.put("5", "max");
        code2Operator.put("11", "count-distinct");

        operator2code = new HashMap<>();
        for (Map.Entry<String, String> dict : code2Operator.entrySet()) {
            operator2code.put(dict.getValue(), dict.getKey());
        }

        code2implementationIndex = new HashMap<>();
        code2implementationIndex.put("0", "grade");
        code2implementationIndex.put("1", "detail");
        code2implementationIndex.put("2", "total");

        implementationIndex2code = new HashMap<>();
        for (Map.Entry<String, String> dict : code2implementationIndex.entrySet()) {
            implementationIndex2code.put(dict.getValue(), dict.getKey());
        }

    }
    
    @Override
    public void setColumn(XMLElementName name, String text) {
        // Element names without a case here are ignored and leave the fields unchanged.
        switch(name) {
            case METRIC_ID:
                this.id = text;
                break;
            case METRIC_VALUE_INDEX:
                this.valueIndex = text;
                break;
            case METRIC_VALUE_NAME:
                this.valueName = text;
                break;
            case METRIC_VALUE_DESCRIPTION:
                this.valueDescription = text;
                break;
            case METRIC_VALUE_TYPE:
                this.valueType = text;
                break;
            case METRIC_VALUE_PROCEDURE_NAME:
                this.procedure = text;
                break;
            case METRIC_VALUE_PROCEDURE_NAME_2:
                this.procedure2 = text;
                break;
            case METRIC_AGGREGATE_OPERATOR:
                this.operator = text;
                break;
            case METRIC_AGGREGATE_OPERATOR_2:
                this.operator2 = text;
                break;
        }
    }

    @Override
    public void load(Metrics metrics) throws Exception {
        // Makes sure a metric with this id exists before the implementation is added;
        // addImplementation itself receives no id.
        metrics.findOrAddMetric(this.id, null);
        // Codes are decoded through the maps, for example valueIndex "1" becomes "detail" and
        // operator "11" becomes "count-distinct"; a code missing from a map decodes to null. Text
        // columns pass through format instead.
        metrics.addImplementation(
                DssMetricValueTypesDao.code2implementationIndex.get(this.valueIndex),
                super.format(this.valueName),
                super.format(this.valueDescription),
                codeToValueType.get(this.valueType),
                super.format(procedure),
                super.format(procedure2),
                code2Operator.get(this.operator),
                code2Operator.get(this.operator2));
    }
    
    static String getQuery() {
        // Ordering by columns 1 and 2 sorts by METRIC_ID and then METRIC_VALUE_INDEX, so each
        // metric's implementations arrive together, in the order grade, detail, total.
        return "select  METRIC_ID, METRIC_VALUE_INDEX, METRIC_VALUE_NAME, METRIC_VALUE_DESCRIPTION, METRIC_VALUE_TYPE, METRIC_VALUE_PROCEDURE_NAME, METRIC_VALUE_PROCEDURE_NAME_2, METRIC_AGGREGATE_OPERATOR, METRIC_AGGREGATE_OPERATOR_2 from DSS_METRIC_VALUE_TYPES order by 1, 2";
    }

    public static void loadDB(Connection connection, Metrics metrics) throws Exception {
        
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet results = statement.executeQuery(getQuery());
            // One instance serves every row; all nine fields are overwritten before each load, so
            // no value carries over from the previous row.
            DssMetricValueTypesDao dao = new DssMetricValueTypesDao();
            while(results.next()) {
                dao.id = results.getString(1);
                dao.valueIndex = results.getString(2);
                dao.valueName = results.getString(3);
                dao.valueDescription = results.getString(4);
                dao.valueType = results.getString(5);
                dao.procedure = results.getString(6);
                dao.procedure2 = results.getString(7);
                dao.operator = results.getString(8);
                dao.operator2 = results.getString(9);
                dao.load(metrics);
            }
            
        } catch(SQLException ex) {
            // Only SQL errors are wrapped with the query text; exceptions from load propagate
            // unchanged. The finally block closes the statement on both paths.
            throw new Exception("SQL Query error:\n" + getQuery(), ex);
        }
        finally {
            if (statement != null)
                statement.close();
        }
    }
    
    static String getTableName() {
        return "DSS_METRIC_VALUE_TYPES";
    }
    
    static String getInsertStatement () {
        // saveDB binds the parameters 1 to 9 in this column order, so a change here needs a
        // matching change there.
        return "insert into DSS_METRIC_VALUE_TYPES ( METRIC_ID, METRIC_VALUE_INDEX, METRIC_VALUE_NAME, METRIC_VALUE_DESCRIPTION, METRIC_VALUE_TYPE, METRIC_VALUE_PROCEDURE_NAME, METRIC_VALUE_PROCEDURE_NAME_2, METRIC_AGGREGATE_OPERATOR, METRIC_AGGREGATE_OPERATOR_2) values (?,?,?,?,?,?,?,?,?)";
    }
    
    /**
     * Lets save build each row once, while the caller decides whether the row becomes XML or a
     * batched insert.
     */
    private interface RowAppender {
        void addRow(DssMetricValueTypesDao dao) throws Exception;
    }
    
    private static void save(Metrics metrics, RowAppender appender) throws Exception {

        // Metrics of these types always get a grade row, and a default one is written when they
        // have no grade implementation.
        List<String> qualityIndicators = new ArrayList<>(Arrays.asList("quality-measure", "quality-distribution", "business-criterion", "technical-criterion"));
        ArrayList<String> implementationKeys = new ArrayList<>(Arrays.asList("grade", "detail", "total"));

        DssMetricValueTypesDao record = new DssMetricValueTypesDao();
        for (Map.Entry<Integer, Metric> metricDict : metrics.getMap().entrySet()) {
            Integer id = metricDict.getKey();
            Metric metric = metricDict.getValue();
            // Folders are skipped, and so is any metric for which isEnabledAsNotExternNotIgnored
            // is false.
            if (!metric.isEnabledAsNotExternNotIgnored() || metric.getMetricType() == MetricType.FOLDER)
                continue;

            if (qualityIndicators.contains(metric.getType())) {
                // The default grade row uses index "0" (grade), operators "0" (nop) and type "0"
                // (float), with getNullText for both procedures.
                if (metric.getImplementation("grade") == null) {
                    record.id = Integer.toString(id);
                    record.valueIndex = "0";
                    record.valueName = "Grade";
                    record.valueDescription = "Grade data format";
                    record.procedure = getNullText();
                    record.operator = "0";
                    record.procedure2 = getNullText();
                    record.operator2 = "0";
                    record.valueType = "0";
                    appender.addRow(record);
                }
            }
            // Then writes one row for each implementation the metric really has.
            save(id, metric, record, implementationKeys, appender);
            // A quality rule also writes its diagnosis under id + 1, for example rule 7 gives
            // diagnosis 8. Setting executionLocation to "local" changes the diagnosis in the model
            // itself, not only its output.
            if(metric.getMetricType() == MetricType.QUALITY_RULE) {
                Metric diagnosis = metric.getDiagnosis();
                diagnosis.setAnyProperty("executionLocation", "local");
                save(id +1, diagnosis, record, implementationKeys, appender);            
            }

        }
    }

    static void save(int id, Metric metric, DssMetricValueTypesDao record, ArrayList<String> implementationKeys, RowAppender appender) throws Exception {
        
        // The keys are visited in list order, so a metric's rows come out with index 0, then 1,
        // then 2.
        for (String key : implementationKeys) {
            Implementation implementation = metric.getImplementation(key);
            if (implementation == null)
                continue;

            String index = implementationIndex2code.get(key);
            // Every key in the list that save builds has a code, so this check only takes effect
            // for other key lists.
            if (index == null)
                continue;

            record.id = Integer.toString(id);
            record.valueIndex = index;
            record.valueName = formatText(implementation.getResultName());
            record.valueDescription = formatText(implementation.getResultDescription());
            record.procedure = formatText(implementation.getSqlLocalProcedure());
            // An implementation without an operator gets "0" (nop); an operator name that is not
            // in operator2code gives null.
            record.operator = implementation.getOperator1() != null ? operator2code.get(implementation.getOperator1()) : "0";
            record.procedure2 = formatText(implementation.getSqlCentralProcedure());
            record.operator2 = implementation.getOperator2() != null ? operator2code.get(implementation.getOperator2()) : "0";
            // Turns the result type name into its code, for example "percentage" into "1".
            record.valueType = valueType2Code.get(implementation.getResultType());
            // The record is reused for the next row, so an appender must use its fields before it
            // returns; both appenders below write or bind them at once.
            appender.addRow(record);
        }
    }
    
    public static void saveXML(Metrics metrics, XMLStreamWriter xmlsw) throws Exception {
        // Each row becomes one element named after the table, with one child per column; the
        // children come in a different order from the insert columns.
        save(metrics, new RowAppender() {
            @Override
            public void addRow(DssMetricValueTypesDao dao) throws SQLException, XMLStreamException {
                
                xmlsw.writeStartElement(getTableName());
                xmlsw.writeInnerElement("METRIC_ID", dao.id);
                xmlsw.writeInnerElement("METRIC_VALUE_INDEX", dao.valueIndex);
                xmlsw.writeInnerElement("METRIC_VALUE_NAME", dao.valueName);
                xmlsw.writeInnerElement("METRIC_VALUE_DESCRIPTION", dao.valueDescription);
                xmlsw.writeInnerElement("METRIC_VALUE_PROCEDURE_NAME", dao.procedure);
                xmlsw.writeInnerElement("METRIC_AGGREGATE_OPERATOR", dao.operator);
                xmlsw.writeInnerElement("METRIC_VALUE_PROCEDURE_NAME_2", dao.procedure2);
                xmlsw.writeInnerElement("METRIC_AGGREGATE_OPERATOR_2", dao.operator2);
                xmlsw.writeInnerElement("METRIC_VALUE_TYPE", dao.valueType);
                xmlsw.writeEndElement();
            }
        });
    }

    public static void saveDB(Connection connection, Metrics metrics) throws Exception {
        String tableName = getTableName();
        try (PreparedStatement ps = connection.prepareStatement(getInsertStatement());
            Statement statement = connection.createStatement()) {

            // The table is emptied before any rows are added, so after the batch it holds only the
            // rows from this model.
            statement.execute("truncate " + tableName);

            save(metrics, new RowAppender() {
                @Override
                public void addRow(DssMetricValueTypesDao dao) throws SQLException {
                    // Every code field must hold a decimal integer string at this point, for
                    // example "11" becomes 11 for count-distinct.
                    ps.setInt(1, Integer.valueOf(dao.id));
                    ps.setInt(2, Integer.valueOf(dao.valueIndex));
                    ps.setString(3, dao.valueName);
                    ps.setString(4, dao.valueDescription);
                    ps.setInt(5, Integer.valueOf(dao.valueType));
                    ps.setString(6, dao.procedure);
                    ps.setString(7, dao.procedure2);
                    ps.setInt(8, Integer.valueOf(dao.operator));
                    ps.setInt(9, Integer.valueOf(dao.operator2));
                    ps.addBatch();
                }
            });
            // All rows are gathered by save first and then sent together in this single batch.
            ps.executeBatch();
        } catch(SQLException ex) {
            // The wrapped cause is the next chained exception, which usually holds the real error
            // behind a batch failure; without one, the exception itself.
            throw new Exception(ex.getMessage(), ex.getNextException() != null ? ex.getNextException() : ex);
        }
    }
}
