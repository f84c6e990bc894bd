/*
 * Parses a .cfdata file in full only to check its numeric fields, keeping none of the values and
 * loading nothing. startElement opens a fresh text buffer for every element outside the eight
 * container names, and endElement reads that buffer back for the leaf that just closed. Integer
 * fields go through decodeInteger, the four thresholds through decodeDouble, and all other leaves
 * are dropped unchecked. The buffer is the only state the two callbacks share, so each leaf must
 * close before the next one opens.
 */
package com.brinorix.metricscompiler.configdata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The goal of this handler is to parse a .cfdata file without keeping its
 * contents: the numeric fields are only decoded to check them.
 */
class ConfigDataHandler0 extends ConfigHandler {

    /**
     * No Metrics is passed because nothing is loaded.
     */
    ConfigDataHandler0() {
        super(null);
    }
 
    @Override
    public void startElement(String ns, String localName, String qName, Attributes atts) {
        // Container elements get no buffer, so text between rows is not gathered.
        switch (XMLElementName.enumOf(qName)) {
        case DATA:
        case DSS_METRIC_DESCRIPTIONS:
        case DSS_METRIC_PARAM_TYPES:
        case DSS_METRIC_PARAM_VALUES:
        case DSS_METRIC_TYPE_TREES:
        case DSS_METRIC_VALUE_TYPES:
        case DSS_METRIC_STATUS_THRESHOLDS:
        case DSS_METRIC_TYPES:
            break;
        default:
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
	            case DSS_METRIC_TYPES:
                    break;
                // Each integer field is formatted and then decoded, and the decoded value is
                // discarded, so this branch only checks the text.
                case METRIC_ID:
                case PARAM_INDEX:
                case OBJECT_TYPE_ID:
                case PARAM_TYPE:
                case PARAM_NUM_VALUE:
                case PARAM_ORDER:
                case METRIC_GROUP:
                case METRIC_OPTIONS:
                case SCOPE_ID:
                case PROPERTY_ID:
                case METRIC_PARENT_ID:
                case AGGREGATE_WEIGHT:
                case METRIC_CRITICAL:
                case METRIC_VALUE_INDEX:
                case METRIC_AGGREGATE_OPERATOR:
                case METRIC_AGGREGATE_OPERATOR_2:
                case METRIC_VALUE_TYPE:
                case STATUS:
                    decodeInteger(format(text.toString()));
                    text = null;
                    break;
                case METRIC_DEPENDS_ON:
                {
                    String content = format(text.toString());
                    // A null result from format is skipped. Otherwise, for example, "3,7,12"
                    // splits into three pieces that go to decodeInteger without being formatted.
                    if (content != null) {
                        // a comma-separated list of integers
                        final String[] integerList = content.split(",");
                        for (String anInteger : integerList) {
                            decodeInteger(anInteger);
                        }
                    }
                    text = null;
                    break;
                }
                case THRESHOLD_1:
                case THRESHOLD_2:
                case THRESHOLD_3:
                case THRESHOLD_4:
                    decodeDouble(format(text.toString()));
                    text = null;
                    break;
                default:
                    text = null;
                    break;
        }
    }
}
