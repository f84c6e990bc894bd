/*
 * Collects property IDs from a metamodel XML document as SAX events arrive, for later queries
 * through contains and isEmpty. The root element's attributes set the file level and file number
 * used to turn relative rid values into absolute IDs, and property elements then add either their
 * id or their converted rid. An unrecognized root tag, file level or file number clears
 * isMetaModel, which stops collection and makes endDocument print a warning.
 */
package com.brinorix.metricscompiler.plugin;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fetch the list of property IDs declared in the metamodel.xml file
 */
public class MetamodelHandler extends DefaultHandler {
	/**
	 * Current element depth, raised on each start tag and lowered on each end tag; the root is
	 * depth 1.
	 */
	private int level = 0;
	private FileLevel fileLevel = null;
	private Integer fileNo = null;
	private boolean isMetaModel = false;

	enum FileLevel {
		CORE, BUILTIN, PREPACKAGED, CLIENT
	}

	private Set<Integer> propertyIDs = new HashSet<Integer>();

	public boolean contains(int id) {
		return propertyIDs.contains(id);
	}

	public boolean isEmpty() {
		return propertyIDs.isEmpty();
	}

	/**
	 * Adds 1000 per file number plus a base chosen by level, so BUILTIN with file_no 2 and rid 15
	 * gives 15 + 2000 + 1_000_000 = 1_002_015; CLIENT takes the default branch with base
	 * 2_000_000.
	 */
	private int getAbsoluteId(int rid) {
		switch (fileLevel) {
			case CORE:
				return rid + 1000 * fileNo;
			case BUILTIN:
				return rid + 1000 * fileNo + 1_000_000;
			case PREPACKAGED:
				return rid + 1000 * fileNo + 1_500_000;
			default:
				return rid + 1000 * fileNo + 2_000_000;
		}
	}

	public void startDocument() throws SAXException {
        // Starts as recognized; the root check in startElement1 may clear it.
        isMetaModel = true;
	}

	public void endDocument() throws SAXException {
        if(!isMetaModel) {
        	System.err.println("WARNING: Metamodel file is skipped, it has not been recognized");
        }
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {

		level++;
		switch (level) {
		case 1:
			startElement1(ns, localName, qName, atts);
		case 3:
			startElement3(ns, localName, qName, atts);
			break;
		}
	}

	public void startElement1(String ns, String localName, String qName, Attributes atts) throws SAXException {
		if("metaModel".equals(localName)) {

			isMetaModel = true;
			
			String fileLevelName = atts.getValue("file_level");
			if ("core".equals(fileLevelName)) {
				fileLevel = FileLevel.CORE;
			}
			else if ("builtin".equals(fileLevelName)) {
				fileLevel = FileLevel.BUILTIN;
			}
			else if ("prepackaged".equals(fileLevelName)) {
				fileLevel = FileLevel.PREPACKAGED;
			}
			else if ("client".equals(fileLevelName) || fileLevelName==null ) {
				fileLevel = FileLevel.CLIENT;
			}
			else {
				isMetaModel = false;
			}

			String fileNo = atts.getValue("file_no");
			if(fileNo!=null) {
				try {
					this.fileNo = Integer.parseInt(fileNo);
				} catch (Exception e) {
					isMetaModel = false;
				}
			}
		} else {
			isMetaModel = false;
		}
	}

	public void startElement3(String ns, String localName, String qName, Attributes atts) throws SAXException {
		if (!isMetaModel) {
			return;
		}
		
		if ("property".equals(localName)) {
			int id;
			// An id attribute is stored as is and the return keeps rid from being read too; rid is
			// used only when id is absent. A value that fails to parse is dropped without error.
			String val = atts.getValue("id");
			if (val != null) {
				try {
					id = Integer.parseInt(val);
					propertyIDs.add(id);
				} catch (Exception e) {
				}
				return;
			}

			val = atts.getValue("rid");
			if (val != null) {
				try {
					id = Integer.parseInt(val);
					propertyIDs.add(getAbsoluteId(id));
				} catch (Exception e) {
				}
				return;
			}
		}
	}
	
	public void endElement(String ns, String localName, String qName) throws SAXException {
		level --;
	}
	
}
