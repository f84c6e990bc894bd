/*
 * Writes a package descriptor XML file whose Package root carries fixed attributes plus the
 * package name, followed by a Refresh section holding one DATA step that names the data file. The
 * inherited writer is opened on the path, elements are emitted with hand-written CRLF indentation,
 * and the writer is closed; the resulting Package, Refresh, Step nesting matches what PckHandler
 * reads back at depths one, two and three.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.ConsoleLogger;
import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.MarkupBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

public class PckBuilder extends MarkupBuilder{
	
	public void build(String path, String pckName, String fileName) throws FileNotFoundException, UnsupportedEncodingException, XMLStreamException, IOException {
		
		open(path, new ConsoleLogger());
		
		// Attributes are written before any characters or children, since a stream writer attaches
		// them to the element just started.
		xmlsw.writeStartElement("Package");
		xmlsw.writeAttribute("PackName", pckName);
		xmlsw.writeAttribute("Type", "INTERNAL");
		xmlsw.writeAttribute("Version", "1.0.0.0");
		xmlsw.writeAttribute("SupportedServer", "ALL");
		xmlsw.writeAttribute("Display", "ADG Metric Tree for " + pckName);
		xmlsw.writeAttribute("Description", "ADG Metric Tree for " + pckName);	
		xmlsw.writeAttribute("DatabaseKind", "KB_CENTRAL");

		xmlsw.writeCharacters("\r\n");
		xmlsw.writeComment("File generated with " + INI.getVersion());
		
		xmlsw.writeCharacters("\r\n    ");
		xmlsw.writeStartElement("Refresh");
			
		xmlsw.writeCharacters("\r\n        ");
		xmlsw.writeStartElement("Step");
		xmlsw.writeAttribute("Type", "DATA");
		xmlsw.writeAttribute("File", fileName);
		xmlsw.writeAttribute("Model", "ADG_ConfigDataModel.xml");
		xmlsw.writeAttribute("Scope", "FULL_CONTENT");
		xmlsw.writeCharacters("\r\n        ");
		xmlsw.writeEndElement();
		
		xmlsw.writeCharacters("\r\n    ");
		xmlsw.writeEndElement();
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement();
		
		close();
		
		}

}
