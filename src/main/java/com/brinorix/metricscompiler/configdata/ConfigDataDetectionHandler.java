package com.brinorix.metricscompiler.configdata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The goal of this handler is to allow quick detection that a given file is a
 * .cfdata file.
 * 
 * The file is recognized only if its first element is a <DATA> tag whose
 * "model" attribute is "Central Model". The parsing is always stopped on the
 * first element.
 */
class ConfigDataDetectionHandler extends ConfigHandler {
    
    /**
     * Never set by this handler; the outcome is reported only through the exception cause.
     */
    boolean isConfigData = false;

    ConfigDataDetectionHandler() {
        // No metrics are needed because nothing is loaded, only the first element is inspected.
        super(null);
    }

    /**
     * Checks the first element and stops the parsing.
     * 
     * <p>
     * @throws SAXException whose cause is a ConfigDataDetectionSucceeded
     * exception when the detection succeeded, or a ConfigDataDetectionFailed
     * exception otherwise.
     */
    @Override
    public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
        // Any first element other than DATA ends detection at once; later elements are never seen.
        if ("DATA".equals(qName) == false) {
            throw new SAXException(new ConfigDataDetectionFailed());
        } else {
            // A missing attribute gives null, which fails the comparison below.
            String model = atts.getValue("model");
            if ("Central Model".equals(model) == false) {
                throw new SAXException(new ConfigDataDetectionFailed());
            } else {
                // Success is also thrown, so the parse always stops on the first element; callers
                // read the cause.
                throw new SAXException(new ConfigDataDetectionSucceeded());
            }
        }
    }
}
