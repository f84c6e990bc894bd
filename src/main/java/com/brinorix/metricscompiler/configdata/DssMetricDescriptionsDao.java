/*
 * Moves metric documentation texts between the metrics model and rows of DSS_METRIC_DESCRIPTIONS,
 * in XML or in a database table. Each row holds a metric id, a numeric section code, a language
 * code and a text. Loading fills the fields from setColumn, the constructor or loadDB, then load
 * maps the codes to names and stores the text. Saving walks the metric map per language and
 * section and turns the names back into codes. The same static maps serve both directions.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * each table row is stored as class instance
 */
public class DssMetricDescriptionsDao extends DataAccessObject
{
    //exported columns
	private String  id; 
	/**
	 * Section code as text, looked up as a key of sectionsNames; for example "2" means
	 * description.
	 */
	private String  descriptionType; 
	/**
	 * Language code as stored in rows, such as "ENGLISH", which code2Language turns into a name.
	 */
	private String  language; 
	private String  description; 

	//setters for belly up data exchange
	public void setColumn(XMLElementName name, String text)
	{
		// Unknown columns are ignored. Only the description goes through the inherited trim.
		switch (name)
		{
			case METRIC_ID:
			{
				id = text;
				break;
			}
			
			case DESCRIPTION_TYPE_ID:
			{
				descriptionType = text;
				break;
			}
			
			case LANGUAGE:
			{
				language = text;
				break;
			}
			
			case METRIC_DESCRIPTION:
			{
				description = trim(text);
				break;
			}
		}
	}

	public DssMetricDescriptionsDao()
	{
		super();
	}

	public DssMetricDescriptionsDao
			(
					String sId,
					String sDescriptionType,
					String sLanguage,
					String sDescription
			)
	{
		id = sId; 
		descriptionType = sDescriptionType; 
		language = sLanguage; 
		description = sDescription; 
	}

	/**
	 * A TreeMap keyed by strings iterates in string order, so "-1" comes before "0" through "9".
	 * Both save methods write sections in that order.
	 */
	static Map<String,String> sectionsNames;
	static Map<String,String> code2Language;
	static Map<String,String> language2code;
	
	static
	{
		sectionsNames = new TreeMap<String,String>();
		sectionsNames.put("-1","shortName");
		sectionsNames.put("0","name");
		sectionsNames.put("1","rationale");
		sectionsNames.put("2","description");
		sectionsNames.put("3","remediation");
		sectionsNames.put("4","reference");
		sectionsNames.put("5","sample");
		sectionsNames.put("6","remediationSample");
		sectionsNames.put("7","output");
		sectionsNames.put("8","total");
		sectionsNames.put("9","associatedValueName");
	
		code2Language = new HashMap<String,String>();
		code2Language.put("ENGLISH", "english");
		code2Language.put("FRENCH", "french");
		code2Language.put("DEUTSCH", "german");
		code2Language.put("ITALIANO", "italian");
		// Reverse lookup built from code2Language, so language names must stay distinct, or a
		// later entry would overwrite an earlier one.
		language2code = new HashMap<String,String>();
		for (Entry<String,String> entry:code2Language.entrySet())
			language2code.put(entry.getValue(), entry.getKey());
	}
	
	public void load(Metrics metrics) throws Exception
	{
		// An unknown section code is reported as a warning and the row is skipped, not failed.
		if (sectionsNames.get(descriptionType) == null)
		{
			metrics.warning("Metric "+id+", invalid documentation section code: "+descriptionType+", this text is skipped '"+description);
			return;
		}
		
		try
		{
			// The call is used only to test that the metric exists; an exception means it is
			// undefined.
			metrics.findMetric(id, null);
		}
		catch (Exception ex)
		{
			metrics.warning("Metric "+id+" is undefined, documentation section '"+sectionsNames.get(descriptionType)+"' is skipped");
			return;
		}
		
		// A row without text is skipped.
		if (description == null)
			return;
		// A language code missing from code2Language gives a null language name, which is passed
		// on as is.
		metrics.setMetricDocumentation(code2Language.get(language),sectionsNames.get(descriptionType),description.trim());
	}
	
	public static void saveXML(Metrics metrics,XMLStreamWriter xmlsw) throws Exception
	{
		// Only metrics that pass isEnabledAsNotExternNotIgnored are written, and id -1 is skipped.
		for (Entry<Integer,Metric> entry:metrics.getMap().entrySet()) 
		{
			Metric metric = entry.getValue();
			if (!metric.isEnabledAsNotExternNotIgnored())
				continue;
			
			int id = entry.getKey();
			
			if (id == -1)
				continue;

			for (Entry<String,Map<String,String>> langDict:metric.getDocumentation().entrySet()) 
			{
				Map<String,String> sections = langDict.getValue();
				
				for (Entry<String,String> section:sectionsNames.entrySet())
				{
					String sectionName = section.getValue();
					String text = sections.get(sectionName);
					String language = langDict.getKey();
					
					if (text == null)
					{
						// The fallback applies only when the metric has an "english" documentation
						// map at all. Any other missing section writes no row.
						if (metric.isRegular() && "name".equals(sectionName) && "english".equals(language)) // Must always have English name
						{
							text = metric.getStringProperty("originalName");
							metrics.warning("Metric "+id+": no name defined, set '"+text+"' as default name");
						}
						else
						{
							continue;
						}
					}
					
					xmlsw.writeStartElement("DSS_METRIC_DESCRIPTIONS");
					xmlsw.writeInnerElement("METRIC_ID", String.valueOf(id));
					xmlsw.writeInnerElement("DESCRIPTION_TYPE_ID",section.getKey());
					// The language name is turned back into its code; for example "german" gives
					// "DEUTSCH".
					xmlsw.writeInnerElement("LANGUAGE",language2code.get(langDict.getKey()));
					xmlsw.writeInnerElement("METRIC_DESCRIPTION",text);
					xmlsw.writeEndElement();
				}
			}
		}
	}
	
	static String getTableName()
	{
		return "DSS_METRIC_DESCRIPTIONS";
	}

	static String getInsertStatement()
	{
		// The parameter order here matches the setInt and setString indexes in saveDB.
		return "insert into DSS_METRIC_DESCRIPTIONS (METRIC_ID, DESCRIPTION_TYPE_ID, LANGUAGE, METRIC_DESCRIPTION) values (?,?,?,?)";
	}

	
	static String getQuery()
	{
		return  "select " +
		        " METRIC_ID, DESCRIPTION_TYPE_ID, LANGUAGE, METRIC_DESCRIPTION " +
		        "from DSS_METRIC_DESCRIPTIONS";
	}

	public static void loadDB(Connection connection,Metrics metrics) throws Exception
	{
			try (Statement statement = connection.createStatement();)
			{
			    try (ResultSet results = statement.executeQuery(getQuery());)
			    {
			        // One instance is reused for every row. Each iteration overwrites all four
			        // fields before load reads them.
			        DssMetricDescriptionsDao dao = new DssMetricDescriptionsDao();
			        
			        while (results.next())
					{
						dao.id = results.getString(1);
						dao.descriptionType = results.getString(2);
						dao.language = results.getString(3);
						dao.description = results.getString(4);
			            
			            dao.load(metrics);
			        }
			    }
			}
			catch (SQLException ex)
			{
				// The query text is added to the message so the failing statement is visible.
				throw new Exception("SQL Query error:\n"+getQuery(),ex);
			}
	}
	
	public static void saveDB(Connection connection,Metrics metrics) throws Exception
	{        
        String tableName = getTableName();
        
        try (PreparedStatement ps = connection.prepareStatement(getInsertStatement());)
		{
		    try (Statement statement = connection.createStatement();)
		    {
                // The table is emptied before inserting, so the saved rows replace its whole
                // content.
                statement.execute("truncate "+tableName);

				// Unlike saveXML, this path does not skip id -1 and does not add a default English
				// name.
				for (Entry<Integer,Metric> entry:metrics.getMap().entrySet()) 
				{
					Metric metric = entry.getValue();
					if (!metric.isEnabledAsNotExternNotIgnored())
						continue;
					
					int id = entry.getKey();
					
					for (Entry<String,Map<String,String>> langDict:metric.getDocumentation().entrySet()) 
					{
						Map<String,String> sections = langDict.getValue();
						
						for (Entry<String,String> section:sectionsNames.entrySet())
						{
				            String text = sections.get(section.getValue());
				            
				            if (text == null)
				            	continue;
				            
				           	ps.setInt(1,id);
				    		// The section key is parsed back to a number; for example "-1" gives
				    		// -1.
				    		ps.setInt(2,Integer.valueOf(section.getKey()));
				    		ps.setString(3,language2code.get(langDict.getKey()));
				    		ps.setString(4,text);
				            ps.addBatch();
				        }
					}
				}
					
				ps.executeBatch();
			}
		}
		catch (SQLException ex)
		{
			// The driver's chained next exception, when present, becomes the cause, because batch
			// failures often report their detail there.
			throw new Exception(ex.getMessage(),ex.getNextException() != null ? ex.getNextException() : ex);
		}
	}
}
