/*
 * Writes a package descriptor that refreshes central cost data. It holds a Package element for
 * pckName with one Refresh step of type DATA, which reads fileName against CostModel.xml in the
 * FULL_CONTENT scope, the scope name that CostModelBuilder defines. A ConsoleLogger is passed to
 * open because this method takes no Metrics to supply a logger.
 */
package com.brinorix.metricscompiler.cost;

import com.brinorix.metricscompiler.ConsoleLogger;
import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.MarkupBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

public class PckBuilder extends MarkupBuilder
{
	public void build(String path, String pckName, String fileName) throws FileNotFoundException, UnsupportedEncodingException, XMLStreamException, IOException
	{
		open(path, new ConsoleLogger());
		
		xmlsw.writeStartElement("Package");
		xmlsw.writeAttribute("PackName", pckName);
		xmlsw.writeAttribute("Type", "INTERNAL");
		xmlsw.writeAttribute("Version", "1.0.0.0");
		xmlsw.writeAttribute("SupportedServer", "ALL");
		xmlsw.writeAttribute("Display", "Central Cost Configuration for " + pckName);
		xmlsw.writeAttribute("Description", "Central Cost Configuration for " + pckName);
		xmlsw.writeAttribute("DatabaseKind", "KB_CENTRAL");
		
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeComment("File generated with " + INI.getVersion());
		xmlsw.writeCharacters("\r\n");		
		xmlsw.writeCharacters("    ");
		xmlsw.writeStartElement("Refresh");
		xmlsw.writeCharacters("\r\n        ");
		
		xmlsw.writeStartElement("Step");
		xmlsw.writeAttribute("Type", "DATA");
		xmlsw.writeAttribute("File", fileName);
		xmlsw.writeAttribute("Model", "CostModel.xml");
		// Matches the scope name that CostModelBuilder writes.
		xmlsw.writeAttribute("Scope", "FULL_CONTENT");
		// Indentation text is written before each end tag so the closing tags line up with their
		// openings.
		xmlsw.writeCharacters("\r\n        ");
		xmlsw.writeEndElement(); // Step
		
		xmlsw.writeCharacters("\r\n    ");
		xmlsw.writeEndElement(); // Refresh
		
		xmlsw.writeCharacters("\r\n");
		xmlsw.writeEndElement(); // Package
		
		close();
	}
}
