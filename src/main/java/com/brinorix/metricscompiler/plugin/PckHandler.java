/*
 * Reads the PackName attribute of the root Package element of a pck file for getId, throwing
 * SAXException when the root tag is not Package or PackName is missing.
 */
package com.brinorix.metricscompiler.plugin;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fetch the plugin AIP ID
 */
public class PckHandler extends DefaultHandler {
    private int level = 0;
    private String id;

    public String getId() {
        return id;
    }

    public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
        level++;
        switch (level) {
        case 1:
            startElement1(ns, localName, qName, atts);
            break;
        }
    }

    public void startElement1(String ns, String localName, String qName, Attributes atts) throws SAXException {
        if (!"Package".equals(localName)) {
            throw new SAXException("Bad pck file, 'Package' tag is missing");
        }
        // An empty PackName is rejected the same as a missing one.
        id = atts.getValue("PackName");
        if(id==null || id.isEmpty()) {
            throw new SAXException("Bad pck file, 'PackName' attribute is missing");
        }
    }
}
