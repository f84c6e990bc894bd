package com.brinorix.metricscompiler.configdata;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Writes one configuration data file: a DATA root element that holds one element per table row,
 * each with one inner element per column. The column text is written as is, since the readers
 * keep it raw; a null value is written as the null marker, which format() reads back as null.
 */
public class XMLStreamWriter {

	private final Writer writer;
	private final javax.xml.stream.XMLStreamWriter xmlsw;

	/**
	 * Opens the file at once and writes the XML declaration; close() must be called to flush the
	 * output and release the file.
	 */
	public XMLStreamWriter(String filePath) throws IOException, XMLStreamException {
		writer = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8);
		xmlsw = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
		xmlsw.writeStartDocument("UTF-8", "1.0");
	}

	public void writeStartConfigDataRootElement(String version, String scope) throws XMLStreamException {
		// The newline and indents only lay the file out: each row element starts on its own line
		// indented by two spaces, each column by four.
		xmlsw.writeCharacters("\n");
		xmlsw.writeStartElement("DATA");
		xmlsw.writeAttribute("model", "Central Model");
		xmlsw.writeAttribute("version", version);
		if (scope != null)
			xmlsw.writeAttribute("scope", scope);
	}

	public void writeEndConfigDataRootElement() throws XMLStreamException {
		xmlsw.writeCharacters("\n");
		xmlsw.writeEndElement();
		// Ends the DATA element and the document, so nothing may be written after this call.
		xmlsw.writeEndDocument();
	}

	public void writeStartElement(String table) throws XMLStreamException {
		xmlsw.writeCharacters("\n  ");
		xmlsw.writeStartElement(table);
	}

	public void writeEndElement() throws XMLStreamException {
		xmlsw.writeCharacters("\n  ");
		xmlsw.writeEndElement();
	}

	public void writeInnerElement(String column, Object value) throws XMLStreamException {
		xmlsw.writeCharacters("\n    ");
		xmlsw.writeStartElement(column);
		// The value's toString() is written with no number formatting, so 2.25 stays 2.25.
		xmlsw.writeCharacters(value == null ? DataAccessObject.getNullText() : value.toString());
		xmlsw.writeEndElement();
	}

	public void close() throws XMLStreamException, IOException {
		// The StAX writer's close() does not close the underlying stream, so the file writer is
		// closed last, after the flush.
		xmlsw.flush();
		xmlsw.close();
		writer.close();
	}
}
