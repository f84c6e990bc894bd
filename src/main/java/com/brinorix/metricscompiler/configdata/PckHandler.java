/*
 * SAX handler that collects the data files a package descriptor declares. Nesting depth is tracked
 * on each start and end tag: a depth-two Install, Update or Refresh element opens a section, and
 * inside it a depth-three Step whose Type is exactly DATA adds its File attribute, resolved
 * against the base directory, to a set read back with getConfigDataFilePaths.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.BaseHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

/** 
 * XML pck handler
 * 
 * Returns all the configuration data XML file paths declared by DATA steps in the
 * Install, Update and Refresh sections of the XML pck file
 * 
 */
public class PckHandler extends BaseHandler {
	
	private int level = 0;
	
	private PckXMLElementName section;
	
	private final Set<File> files = new HashSet<File>();
	
	private String baseDirectory;

	/**
	 * Call before parsing; when left null, each File is built from the File attribute alone, so
	 * relative names stay relative to the working directory.
	 */
	public void setBaseDirectory(String path) {
		this.baseDirectory = path;
	}
	
	public Set<File> getConfigDataFilePaths() {
		return files;
	}
	
	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) {
		level++;
		switch(level) {
		case 2:
			startElement2(ns, localName, qName, atts);
			break;
		case 3:
			startElement3(ns, localName, qName, atts);
			break;
		default:
			break;
		}
	}
	
	void startElement2(String ns, String localName, String qName, Attributes atts) {
		PckXMLElementName element = PckXMLElementName.enumOf(qName);
		switch(element) {
		case Install:
		case Update:
		case Refresh:
			section = element;
			break;
		default:
			break;
		
		}
	}
	
	void startElement3(String ns, String localName, String qName, Attributes atts) {
		if(section == null) {
			return;
		}
		PckXMLElementName element = PckXMLElementName.enumOf(qName);
		if(element != PckXMLElementName.Step) {
			return;
		}
		String type = atts.getValue("Type");
		if(!"DATA".equals(type)) {
			return;
		}
		String file = atts.getValue("File");
		if(file == null) {
			return;
		}
		files.add(new File(baseDirectory, file));
	}
	
	@Override
	public void endElement(String ns, String localName, String qName) {
		// Post-decrement: the switch sees the depth of the element being closed, so ending a
		// depth-two element clears the section.
		switch(level--) {
		case 2:
			section = null;
			break;
		default:
			break;
		
		}
	}
	
	
}
