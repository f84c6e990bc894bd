/*
 * Loads five kinds of records from a .cfdata file into the Metrics given to the constructor:
 * parameter types, parameter values, type trees, value types and status thresholds. Each of the
 * five record elements starts an empty map when it opens, and leaves that close inside it store
 * their raw text under their element name. The record's close builds the matching DAO from named
 * entries and loads it. DSS_METRIC_TYPES and DSS_METRIC_DESCRIPTIONS are passed over, so leaves
 * inside them find a null map and are discarded.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The goal of this handler is to parse a .cfdata file and to load the
 * parameter types, parameter values, type trees, value types and status
 * thresholds into the metrics with the matching DAO classes.
 */
public class ConfigDataHandler2 extends ConfigHandler {
    
    /**
     * Fields of the record being read, keyed by element name, and null between records. A missing
     * leaf gives null to the DAO, and a repeated one keeps its last text.
     */
    Map<String, String> currentItem = null;

    ConfigDataHandler2(Metrics metrics) {
        super(metrics);
    }

    @Override
    public void startElement(String ns, String localName, String qName, Attributes atts) {
        // Unlike ConfigDataHandler1, DSS_METRIC_TYPES is a plain container here, and the five
        // other record kinds each open a map.
        switch (XMLElementName.enumOf(qName)) {
         case DATA:
         case DSS_METRIC_DESCRIPTIONS:
         case DSS_METRIC_TYPES:
             break;
         case DSS_METRIC_PARAM_TYPES:
         case DSS_METRIC_PARAM_VALUES:
         case DSS_METRIC_TYPE_TREES:
         case DSS_METRIC_VALUE_TYPES:
         case DSS_METRIC_STATUS_THRESHOLDS:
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
          case DSS_METRIC_TYPES:
              break; // NOP
          // A build or load failure is wrapped in a SAXException, which ends the parse; the type
          // trees, value types and thresholds branches below do the same.
          case DSS_METRIC_PARAM_TYPES:
              try {
                  DssMetricParamTypesDao dao = new DssMetricParamTypesDao(
                    currentItem.get("METRIC_ID")
                  , currentItem.get("PARAM_INDEX")
                  , currentItem.get("PARAM_NAME")
                  , currentItem.get("PARAM_TYPE")                  
                  , currentItem.get("PARAM_DESCRIPTION")                  
                  , currentItem.get("OBJECT_TYPE_ID")                  
                  );
                  dao.load(metrics);
              } catch (Exception e) {
                  throw new SAXException(e);
              }
              currentItem = null;
              break;
          case DSS_METRIC_PARAM_VALUES:
          {
              // Only the char value goes through format; the other fields are passed as raw text.
              // The constructor runs outside the try, so only a failure in load is swallowed.
              DssMetricParamValuesDao dao = new DssMetricParamValuesDao(
                currentItem.get("METRIC_ID")
              , currentItem.get("PARAM_INDEX")
              , format(currentItem.get("PARAM_CHAR_VALUE"))
              , currentItem.get("PARAM_NUM_VALUE")
              , currentItem.get("PARAM_ORDER")
              , currentItem.get("OBJECT_TYPE_ID")
              );
              try {
                  dao.load(metrics);
              } catch (Exception e) {
                  // failures to load a parameter value are ignored
              }
               // The map is cleared even when load failed, so the parse goes on with the next
               // record.
               currentItem = null;
               break;
          }
          case DSS_METRIC_TYPE_TREES:
              try {
                  DssMetricTypeTreesDao dao = new DssMetricTypeTreesDao(
                    currentItem.get("METRIC_ID")
                  , currentItem.get("METRIC_PARENT_ID")
                  , currentItem.get("METRIC_INDEX")
                  , currentItem.get("AGGREGATE_WEIGHT")
                  , currentItem.get("METRIC_CRITICAL")
                  , currentItem.get("METRIC_SCOPE_PROCEDURE_NAME")
                  , currentItem.get("METRIC_SCOPE_PROCEDURE_NAME_2")
                  );
                  dao.load(metrics);
              } catch (Exception e) {
                  throw new SAXException(e);
              }
              currentItem = null;
              break;
          case DSS_METRIC_VALUE_TYPES:
              try {
                  DssMetricValueTypesDao dao = new DssMetricValueTypesDao(
                    currentItem.get("METRIC_ID")
                  , currentItem.get("METRIC_VALUE_INDEX")
                  , currentItem.get("METRIC_VALUE_NAME")
                  , currentItem.get("METRIC_VALUE_DESCRIPTION")
                  , currentItem.get("METRIC_VALUE_TYPE")
                  , currentItem.get("METRIC_VALUE_PROCEDURE_NAME")
                  , currentItem.get("METRIC_VALUE_PROCEDURE_NAME_2")
                  , currentItem.get("METRIC_AGGREGATE_OPERATOR")
                  , currentItem.get("METRIC_AGGREGATE_OPERATOR_2")
                  );
                  dao.load(metrics);
              } catch (Exception e) {
                  throw new SAXException(e);
              }
              currentItem = null;
              break;
          case DSS_METRIC_STATUS_THRESHOLDS:
              try {
                  // STATUS and the four thresholds reach the DAO as text; this handler does not
                  // decode them, unlike ConfigDataHandler0.
                  DssMetricStatusThresholdsDao dao = new DssMetricStatusThresholdsDao(
                    currentItem.get("METRIC_ID")
                  , currentItem.get("STATUS")
                  , currentItem.get("THRESHOLD_1")
                  , currentItem.get("THRESHOLD_2")
                  , currentItem.get("THRESHOLD_3")
                  , currentItem.get("THRESHOLD_4")
                  );
                  dao.load(metrics);
              } catch (Exception e) {
                  throw new SAXException(e);
              }
              currentItem = null;
              break;
          default:
              // A leaf closing outside any of the five records, for example under
              // DSS_METRIC_TYPES, is not stored.
              if (currentItem != null) {
                  currentItem.put(qName, text.toString());
              }
            text = null;
            break;
        }
    }
}
