/*
 * Collects the numeric SetId of each set definition whose SetType text is DIAG_SCOPE, so callers
 * can test scope IDs with contains after parsing. The expected layout is a DATA root holding
 * SET_Definitions elements, each with SetId and SetType children whose text is buffered between
 * startElement3 and endElement3. A wrong root or second-level tag clears isSetData, which stops
 * collection and makes endDocument print a warning.
 */
package com.brinorix.metricscompiler.plugin;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fetch the list of scope IDs declared in the set_data.xml file
 */
public class SetDataHandler extends DefaultHandler {
	private int level = 0;
	private String type = null;
	private String setId = null;

	boolean isSetData = false;

	private Set<Integer> scopeIDs = new HashSet<Integer>();

	public boolean contains(int id) {
		return scopeIDs.contains(id);
	}

	public void startDocument() throws SAXException {
        isSetData = true;
	}

	public void endDocument() throws SAXException {
        if(!isSetData) {
        	System.err.println("WARNING: set_data.xml is skipped, it has not been recognized");
        }
	}

	@Override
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
		}
	}

	@Override
	public void endElement(String ns, String localName, String qName) throws SAXException {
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
		if (!"DATA".equals(localName)) {
			isSetData = false;
		}
	}

	public void startElement2(String ns, String localName, String qName, Attributes atts) throws SAXException {
		if (!"SET_Definitions".equals(localName)) {
			isSetData = false;
		}
		// Clearing both values for each definition keeps a SetType or SetId from being carried
		// over to the next definition when a child is missing.
		type = null;
		setId = null;
	}

	public void startElement3(String ns, String localName, String qName, Attributes atts) throws SAXException {
		if (!isSetData) {
			return;
		}

		if ("SetId".equals(localName)) {
			setText(new StringBuilder());
			return;
		}
		if ("SetType".equals(localName)) {
			setText(new StringBuilder());
			return;
		}

	}
	
	public void endElement3(String ns, String localName, String qName) throws SAXException {
		if (!isSetData) {
			return;
		}

		if ("SetType".equals(localName)) {
			type=getText();
			setText(null);
		}
		if ("SetId".equals(localName)) {
			setId=getText();
			setText(null);
		}
	}
	
	public void endElement2(String ns, String localName, String qName) throws SAXException {
		if (!isSetData) {
			return;
		}

		// Runs when SET_Definitions closes, after both children have been read; setId must then
		// hold an integer, since Integer.parseInt throws NumberFormatException on null or
		// non-numeric text.
		if ("DIAG_SCOPE".equals(type)) {
			scopeIDs.add(Integer.parseInt(setId));
		}
	}
	
}
