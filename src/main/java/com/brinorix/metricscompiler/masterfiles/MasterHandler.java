/*
 * Base SAX handler that holds the shared Metrics object and the attribute-decoding helpers used by
 * every master-file handler. Across all the helpers, the attribute value "N/A" maps to null. The
 * required variants pass a missing attribute to metrics.fatal, while the optional ones return
 * null. Any exception raised inside a required helper is rethrown as a SAXException. Character
 * data is collected only while a subclass has installed a text buffer.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.ModelType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MasterHandler extends DefaultHandler {

	/**
	 * While this is null, character data is dropped; a subclass starts capturing text by calling
	 * setText with a fresh buffer.
	 */
	StringBuilder text = null;
	protected Metrics metrics = null;
	
	public StringBuilder getText() { return text; }
	public void setText(StringBuilder t) { text = t; }
	public Metrics getMetrics() { return metrics; }

	/**
	 * Subclasses can override this to give the second attribute name that decodeAttribute tries
	 * when the first one is absent.
	 */
	String getAttributesAlias(String name) {	return null;	}

	public MasterHandler(Metrics metrics) {
		this.metrics = metrics;
	}
	
	@Override
    public void characters(char[] chars, int offset, int length) {
		if (text == null) return;
		String s = new String(chars, offset, length);
		text.append(s);
    }
	
    /**
     * The value is returned untrimmed. Any exception, including one raised by metrics.fatal, is
     * rethrown as a SAXException.
     */
    public String decode(Attributes atts, String name) throws SAXException {
		try {
			String val = atts.getValue(name);
			if (val == null)
				metrics.fatal("Missing attribute '" + name + "' for '<metric>' element");
			return "N/A".equals(val)? null: val;
		} catch(Exception x) {
			throw new SAXException(x);
		}
	}
    
    /**
     * A missing attribute and "N/A" both give null here, and neither is reported.
     */
    public String decodeOptional(Attributes atts, String name) {
		String val = atts.getValue(name);
		return "N/A".equals(val)? null: val;
	}
    
    public String decodeAttribute(Attributes atts, String name) throws SAXException {
		try {
			String val = atts.getValue(name);
			if (val == null) {
				String alias = getAttributesAlias(name);
				val = atts.getValue(alias);
			}
			if (val == null)
				metrics.fatal("Missing attribute '" + name + "' for '<metric>' element");
			return "N/A".equals(val)? null: val;
		} catch(Exception x) {
			throw new SAXException(x);
		}
	}
    
	/**
	 * "N/A" is tested before absence, so it gives null without any report. Boolean.parseBoolean
	 * returns true only for "true" in any case, so " TRUE " gives true and "yes" gives false.
	 */
	public Boolean decodeBoolean(Attributes atts, String name) throws SAXException {
		try {
			String val = atts.getValue(name);
			if ("N/A".equals(val))
				return null;
			if (val == null)
				metrics.fatal("Metric " + atts.getValue("id") + ", missing value for attribute '" + name + "'");
			return Boolean.parseBoolean(val.trim());
		} catch(Exception x) {
			throw new SAXException(x);
		}
	}
    
	public Boolean decodeOptionalBoolean(Attributes atts, String name) throws SAXException {
		String val = atts.getValue(name);
		if ("N/A".equals(val))
			return null;
		if (val == null)
			return null;
		return Boolean.parseBoolean(val.trim());
	}
	
	/**
	 * The value is trimmed before parsing, so " 42 " gives 42. "4.2" throws NumberFormatException,
	 * which is rethrown as a SAXException.
	 */
	public Integer decodeInteger(Attributes atts, String name) throws SAXException {
		String val = atts.getValue(name);
		try {
			if ("N/A".equals(val))
				return null;
			if (val == null)
				metrics.fatal("Metric " + atts.getValue("id") + ", missing value for attribute '" + name + "'");
			return Integer.parseInt(val.trim());
		} catch(Exception x) {
			throw new SAXException(x);
		}
	}
	
	public Double decodeDouble(Attributes atts, String name) throws SAXException {
		String val = atts.getValue(name);
		try {
			if ("N/A".equals(val))
				return null;
			if (val == null)
				metrics.fatal("Missing value for attribute '" + name + "'");
			return Double.parseDouble(val.trim());
		} catch(Exception x) {
			throw new SAXException(x);
		}
	}
	
	/**
	 * Only the METRICS root sets the model type to CORE; any other root name leaves it unchanged.
	 */
	public void decodeRootElement(String localName) {
       	XMLElementName element = XMLElementName.enumOf(localName);
       	switch (element) {
       	case METRICS:
       		metrics.setModelType(ModelType.CORE);
       		break;
       	}
	}

}
