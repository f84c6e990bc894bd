/*
 * Checks that a plugin.nuspec document nests package then metadata, while reading the text of the
 * id element and the version of the CAIP dependency. The level counter routes each start and end
 * tag to a depth-specific method; the id text is buffered between startElement3 and endElement3
 * and checked when metadata closes, so a missing id fails with SAXException. After parsing, getId
 * and getPlatformVersion return the results and checkPlatformVersion compares against them.
 */
package com.brinorix.metricscompiler.plugin;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fetches the plugin AIP ID
 */
public class PluginNuspecHandler extends DefaultHandler {
    private int level = 0;
    private String id;
    /**
     * Generation, major and minor of the CAIP dependency; stays 0.0.0 when no such dependency
     * appears.
     */
    private int[] platformVersion = new int[3];

    public String getId() {
        return id;
    }

    public int[] getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Compares field by field from the most significant and returns true when the stored version
     * is at least generation.major.minor; stored 8.3.1 against 8.3.0 reaches 1 >= 0 and returns
     * true, while against 8.4.0 it returns false at the major step.
     */
    public boolean checkPlatformVersion(int generation, int major, int minor) {
      if(platformVersion[0] > generation)return true;
      if(platformVersion[0] < generation)return false;
      if(platformVersion[1] > major)return true;
      if(platformVersion[1] < major)return false;
      return platformVersion[2] >= minor;
    }


    public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
        level++;
        switch (level) {
        case 1:
            startElement1(ns, localName, qName, atts);
            break;
        case 2:
            startElement2(ns, localName, qName, atts);
            break;
        case 3:
            startElement3(ns, localName, qName, atts);
            break;
        case 4:
            startElement4(ns, localName, qName, atts);
            break;
        }
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        // The post-decrement switches on the depth of the element being closed, so metadata's end
        // reaches endElement2 and its children reach endElement3.
        switch (level--) {
        case 2:
            endElement2(ns, localName, qName);
            break;
        case 3:
            endElement3(ns, localName, qName);
            break;
        }
    }

    public void startElement1(String ns, String localName, String qName, Attributes atts) throws SAXException {
        if (!"package".equals(localName)) {
            throw new SAXException("Bad plugin.nuspec file, 'package' tag is missing");
        }
    }

    public void startElement2(String ns, String localName, String qName, Attributes atts) throws SAXException {
        if (!"metadata".equals(localName)) {
            throw new SAXException("Bad plugin.nuspec file, 'metadata' tag is missing");
        }
    }

    public void startElement3(String ns, String localName, String qName, Attributes atts) throws SAXException {
        if ("id".equals(localName)) {
            setText(new StringBuilder());
        }
    }

    public void startElement4(String ns, String localName, String qName, Attributes atts) throws SAXException {
        if ("dependency".equals(localName) && "CAIP".equals(atts.getValue("id"))) {

            String version = atts.getValue("version");

            String[] digits = version == null ? new String[0] : version.split("\\.");
            if(digits.length != 3) {
                throw new SAXException("Unrecognized version number for dependency=\"CAIP\", a version number like \"8.3.0\" was expected");
            }

            try {
              platformVersion[0] = Integer.parseInt(digits[0]);
              platformVersion[1] = Integer.parseInt(digits[1]);
              platformVersion[2] = Integer.parseInt(digits[2]);
            } catch (Exception e) {
                throw new SAXException("Unrecognized version number for dependency=\"CAIP\", a version number like \"8.3.0\" was expected");
            }

        }
    }

    public void endElement2(String ns, String localName, String qName) throws SAXException {
        if (id == null) {
            throw new SAXException("Bad plugin.nuspec file, 'id' tag is missing");
        }
    }

    public void endElement3(String ns, String localName, String qName) {
        if ("id".equals(localName)) {
            id = getText();
            setText(null);
        }
    }

}
