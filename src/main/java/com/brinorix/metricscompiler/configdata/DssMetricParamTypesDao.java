/*
 * Moves metric parameter definitions between the metrics model and rows of DSS_METRIC_PARAM_TYPES.
 * A row links a metric id and parameter index to an object type id. A row named "Techno filter"
 * instead records a technology of the metric. Loading fills the fields and calls load for each
 * row. Saving builds every row in the private save method and hands it to a RowAppender that
 * writes XML or adds a JDBC batch, so both outputs share one row layout.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * each table row is stored as class instance
 */
public class DssMetricParamTypesDao extends DataAccessObject
{
    //exported columns
	private String  id; 
	/**
	 * Parameter index as text, parsed to an integer only in saveDB.
	 */
	private String  paramIndex; 
	private String  paramName; 
	/**
	 * Type code, looked up as a key of code2ParameterType.
	 */
	private String  paramType; 
	private String  paramDescription; 
	/**
	 * Object type id: the technology for a techno filter row, otherwise the type the parameter
	 * filters on.
	 */
	private String  objectTypeId; 

	public DssMetricParamTypesDao()
	{
		super();
	}

	public DssMetricParamTypesDao
	(
		String sId,
		String sParamIndex,
		String sParamName,
		String sParamType,
		String sParamDescription,
		String sObjectTypeId
	)
	{
		id = sId; 
		paramIndex = sParamIndex; 
		paramName = sParamName; 
		paramType = sParamType; 
		paramDescription = sParamDescription; 
		objectTypeId = sObjectTypeId; 
	}

	/**
	 * Codes 0 to 2 are scalar types, and codes 100 to 102 are their list forms.
	 */
	static Map<String,String> code2ParameterType;
	static Map<String,String> parameterType2Code;

	static
	{
		code2ParameterType = new HashMap<String,String>();
		code2ParameterType.put("0","float");
		code2ParameterType.put("1","text");
		code2ParameterType.put("2","integer");
		code2ParameterType.put("100","float-list");
		code2ParameterType.put("101","text-list");
		code2ParameterType.put("102","integer-list");

		parameterType2Code = new HashMap<String,String>();
		// Reverse lookup, which relies on the type names being distinct.
		for (Entry<String,String> entry:code2ParameterType.entrySet())
			parameterType2Code.put(entry.getValue(), entry.getKey());
	}

	//setters for belly up data exchange
	public void setColumn(XMLElementName name,String text)
	{
		// Unknown columns are ignored, and no value is trimmed here.
		switch (name)
		{
			case METRIC_ID:
			{
				id = text;
				break;
			}
			
			case PARAM_INDEX:
			{
				paramIndex = text;
				break;
			}
			
			case PARAM_NAME:
			{
				paramName = text;
				break;
			}
			
			case PARAM_TYPE:
			{
				paramType = text;
				break;
			}
			
			case PARAM_DESCRIPTION:
			{
				paramDescription = text;
				break;
			}
			
			case OBJECT_TYPE_ID:
			{
				objectTypeId = text;
				break;
			}
		}
	}

	public void load(Metrics metrics) throws Exception
	{
		try
		{
			metrics.findMetric(id, null);
		}
		catch (Exception ex)
		{
			// Unlike descriptions, an undefined metric is reported as an error, though the row is
			// still only skipped.
			metrics.error("Metric "+id+" is undefined metric, parameter index #"+paramIndex+"  is skipped");
			return;
		}

		// The match ignores case, so the "Techno filter" name that save writes is read back as a
		// technology row.
		if ("TECHNO FILTER".equals(paramName.toUpperCase()))
			metrics.addTechnology(objectTypeId);
		else
		{
			// An unknown type code gives a null type name. addParameterFilter takes no parameter
			// argument and is called right after findOrAddParameter for the same row.
			metrics.findOrAddParameter(code2ParameterType.get(paramType),paramName,format(paramDescription),paramIndex);
			metrics.addParameterFilter(objectTypeId);
		}
	}

	static String getQuery()
	{
		return  "select " +
		        " METRIC_ID, PARAM_INDEX, PARAM_NAME, PARAM_TYPE, PARAM_DESCRIPTION, OBJECT_TYPE_ID " +
		        "from DSS_METRIC_PARAM_TYPES";
	}

	public static void loadDB(Connection connection,Metrics metrics) throws Exception
	{
		try (Statement statement = connection.createStatement();)
		{
		    try (ResultSet results = statement.executeQuery(getQuery());)
		    {
		        // One instance is reused, and every field is overwritten before each load.
		        DssMetricParamTypesDao dao = new DssMetricParamTypesDao();

		        while (results.next())
				{
					dao.id = results.getString(1);
					dao.paramIndex = results.getString(2);
					dao.paramName = results.getString(3);
					dao.paramType = results.getString(4);
					dao.paramDescription = results.getString(5);
					dao.objectTypeId = results.getString(6);

		            dao.load(metrics);
		        }
		    }
		}
		catch (SQLException ex)
		{
			throw new Exception("SQL Query error:\n"+getQuery(),ex);
		}
	}

	private static void save(Metrics metrics,RowAppender appender) throws Exception
	{
		// One record is reused for every row, so a RowAppender must consume its values at once and
		// must not keep the reference.
		DssMetricParamTypesDao record = new DssMetricParamTypesDao();

		for (Entry<Integer,Metric> metricDict:metrics.getMap().entrySet()) 
		{
			int id = metricDict.getKey();

			Metric metric = metricDict.getValue();
			// This filter includes extern metrics, which the descriptions save leaves out.
			if (!metric.isEnabledAsNotIgnored())
				continue;

			Set<Integer> technologies = metric.getTechnologies();
			// Each technology gives one row. For example, metric 1000 with technology 5 writes id
			// "1000", index "1", object type "5", type "0" and name "Techno filter".
			if (metric.isTechnologySpecific()) for(Integer technoId:technologies)
			{
				record.id = Integer.toString(id);
				record.paramIndex = "1";
				record.objectTypeId = Integer.toString(technoId);
				record.paramType = "0";
				record.paramName = "Techno filter";
				record.paramDescription = getNullText();
				appender.addRow(record);
			}

			// Parameter rows of a quality rule use the next id, while its techno rows keep the
			// original. For example, rule 7000 writes techno rows under 7000 and parameter rows
			// under 7001.
			if (MetricType.QUALITY_RULE == metric.getMetricType())
				id++;
			
			// One row is written for each filter object type of each parameter, so a parameter
			// without filters writes no row.
			for (Parameter parameter:metric.getAllParameters()) for (Entry<Integer,ArrayList<Object>> filterDict:parameter.getFilters().entrySet())
			{
				record.id = Integer.toString(id);
				record.paramIndex = Integer.toString(parameter.getIndex());
				record.objectTypeId = Integer.toString(filterDict.getKey());
				// The type name is turned back into its code; for example "integer-list" gives
				// "102".
				record.paramType = parameterType2Code.get(parameter.getType());
				record.paramName = formatText(parameter.getName());
				record.paramDescription = formatText(parameter.getDescription());
				appender.addRow(record);
			}
		}
	}

	public static void saveXML(Metrics metrics,XMLStreamWriter xmlsw) throws Exception
	{
		save(metrics,new RowAppender()
		{
			public void addRow(DssMetricParamTypesDao dao) throws SQLException,XMLStreamException
			{
		        xmlsw.writeStartElement(getTableName());
		        xmlsw.writeInnerElement("METRIC_ID", dao.id);
		        xmlsw.writeInnerElement("PARAM_INDEX", dao.paramIndex);
		        xmlsw.writeInnerElement("OBJECT_TYPE_ID", dao.objectTypeId);
		        xmlsw.writeInnerElement("PARAM_TYPE", dao.paramType);
		        xmlsw.writeInnerElement("PARAM_NAME", dao.paramName);
		        xmlsw.writeInnerElement("PARAM_DESCRIPTION", dao.paramDescription);
		        xmlsw.writeEndElement();
			}
		});
	}

	static String getTableName()
	{
		return "DSS_METRIC_PARAM_TYPES";
	}

	static String getInsertStatement()
	{
		return "insert into DSS_METRIC_PARAM_TYPES (METRIC_ID, PARAM_INDEX, PARAM_NAME, PARAM_TYPE, PARAM_DESCRIPTION, OBJECT_TYPE_ID) values (?,?,?,?,?,?)";
	}

	public static void saveDB(Connection connection,Metrics metrics) throws Exception
	{
		// The prepared statement is closed in the finally block, even when truncation or a batch
		// fails.
		PreparedStatement ps = connection.prepareStatement(getInsertStatement());
		String tableName = getTableName();

		try
		{
			Statement statement = connection.createStatement();
			// The table is emptied first, so the batch replaces its whole content.
			statement.execute("truncate "+tableName);
			statement.close();

			save(metrics,new RowAppender()
					{
				public void addRow(DssMetricParamTypesDao dao) throws SQLException
				{
					// Numeric columns are parsed from their text form, while the name and
					// description are sent as strings.
					ps.setInt(1,Integer.valueOf(dao.id));
					ps.setInt(2,Integer.valueOf(dao.paramIndex));
					ps.setString(3,dao.paramName);
					ps.setInt(4,Integer.valueOf(dao.paramType));
					ps.setString(5,dao.paramDescription);
					ps.setInt(6,Integer.valueOf(dao.objectTypeId));
					ps.addBatch();
				}
					});

			// All rows collected by the appender are sent in one batch.
			ps.executeBatch();
		}
		catch (SQLException ex)
		{
			// The chained next exception, when present, becomes the cause, to keep the detail of a
			// batch failure.
			throw new Exception(ex.getMessage(),ex.getNextException() != null ? ex.getNextException() : ex);
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Callback through which save delivers each row. It declares Exception so that the XML and
	 * JDBC writers can each throw their own exception types.
	 */
	private interface RowAppender
	{
		public void addRow(DssMetricParamTypesDao dao) throws Exception;
	}
}
