/*
 * Loads every DSS_METRIC_TYPES record of a .cfdata file into the Metrics given to the constructor.
 * Opening a DSS_METRIC_TYPES element starts an empty map, and each leaf that closes inside it
 * stores its raw text under its element name. Closing the record builds a DssMetricTypesDao from
 * nine named fields and loads it. Leaves outside a record are read but discarded because the map
 * is null there.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The goal of this handler is to parse a .cfdata file and to load the
 * <DSS_METRIC_TYPES> entries into the metrics with DssMetricTypesDao.
 */
public class ConfigDataHandler1 extends ConfigHandler {
	
    /**
     * Fields of the record being read, keyed by element name, and null between records. An absent
     * leaf yields null from get, and a repeated leaf keeps its last text.
     */
    Map<String, String> currentItem = null;

    ConfigDataHandler1(Metrics metrics) {
        super(metrics);
    }

    @Override
    public void startElement(String ns, String localName, String qName, Attributes atts) {
        switch (XMLElementName.enumOf(qName)) {
         case DATA:
         case DSS_METRIC_DESCRIPTIONS:
         case DSS_METRIC_PARAM_TYPES:
         case DSS_METRIC_PARAM_VALUES:
         case DSS_METRIC_TYPE_TREES:
         case DSS_METRIC_VALUE_TYPES:
         case DSS_METRIC_STATUS_THRESHOLDS:
             break;
         case DSS_METRIC_TYPES:
       	    currentItem = new HashMap<String, String>();
       	    break;
         default:
             // we will get its content from the SAX callback characters()
             text = new StringBuilder();
             break;
        }
    }
    
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        switch (XMLElementName.enumOf(qName)) {
          case DATA:
          case DSS_METRIC_DESCRIPTIONS:
          case DSS_METRIC_PARAM_TYPES:
          case DSS_METRIC_PARAM_VALUES:
          case DSS_METRIC_TYPE_TREES:
          case DSS_METRIC_VALUE_TYPES:
          case DSS_METRIC_STATUS_THRESHOLDS:
              break; // NOP
          case DSS_METRIC_TYPES:
        	  try {
        		  DssMetricTypesDao dao = new DssMetricTypesDao(
        		    currentItem.get("METRIC_ID")
        		  , currentItem.get("METRIC_GROUP")
                  , currentItem.get("METRIC_NAME")
        		  , currentItem.get("METRIC_DESCRIPTION")
        		  , currentItem.get("METRIC_TYPE")
                  , currentItem.get("SCOPE_ID")
                  , currentItem.get("PROPERTY_ID")        		  
                  , currentItem.get("METRIC_OPTIONS")
                  , currentItem.get("METRIC_DEPENDS_ON")
        		  );
                  dao.load(metrics);
        	  } catch (Exception e) {
        		  // Any failure to build or load the record is wrapped so that it stops the whole
        		  // parse.
        		  throw new SAXException(e);
        	  }
        	  // Clearing the map keeps later leaves from being stored until the next record opens.
        	  currentItem = null;
        	  break;
          default:
              if (currentItem != null) {
                  currentItem.put(qName, text.toString());
              }
            text = null;
            break;
        }
    }
}
