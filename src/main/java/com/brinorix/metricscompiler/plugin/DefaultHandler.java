package com.brinorix.metricscompiler.plugin;

import com.brinorix.metricscompiler.BaseHandler;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Base of the plugin file handlers: parses one file with this handler and collects the text of
 * the element being read while a text buffer is set.
 */
public class DefaultHandler extends BaseHandler {

    public void parse(File file) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External entities are turned off so that parsing a file never pulls in other files or
        // network resources.
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        parser.parse(file, this);
    }

    protected void setText(StringBuilder text) {
        this.text = text;
    }

    /**
     * Only valid after setText has given a buffer.
     */
    protected String getText() {
        return text.toString();
    }
}
