/*
 * Writes the pivot model as an XML file. open creates the file and writes the XML declaration and
 * a CRLF, later calls such as writeRootElement add elements through the shared XMLStreamWriter,
 * and close flushes and closes both writers. All text passes through CRLFTextFileWriter, a UTF-8
 * writer that converts line breaks to CRLF. The string helpers render missing values as "N/A".
 */
package com.brinorix.metricscompiler;

import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Operation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Create formatted dump of the pivot model.
 */
public class MarkupBuilder {

    /**
     * Returns true at the first metric that is enabled as not extern and whose type is the given
     * one, compared by identity; an empty map gives false.
     */
    public boolean isRequiredMetricType(Metrics metrics, MetricType metricType) {
        for (Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) {
            Metric metric = dict.getValue();
            if (!metric.isEnabledAsNotExtern())
                continue;
            if (metricType != metric.getMetricType())
                continue;
            return true;
        }
        return false;
    }

    static class CRLFTextFileWriter extends BufferedWriter {

        @SuppressWarnings("hiding")
        CRLFTextFileWriter(String path) throws UnsupportedEncodingException, FileNotFoundException {
            super(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
        }

        CRLFTextFileWriter(FileOutputStream fsw) throws UnsupportedEncodingException {
            super(new OutputStreamWriter(fsw, "UTF-8"));
        }

        @Override
        public void write(String str) throws IOException {
            // Converting CRLF to LF before LF to CRLF stops existing pairs from doubling, so
            // "a\r\nb\nc" becomes "a\r\nb\r\nc".
            str = str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
            // Calls the superclass overload directly, so the converted text is not run through
            // this class's conversion a second time.
            super.write(str, 0, str.length());
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            if (len == 0)
                return;
            // Cuts out the requested range first, because the conversion can change the length and
            // off and len would no longer fit.
            str = str.substring(off, off + len);
            str = str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
            super.write(str, 0, str.length());
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            if (len == 0)
                return;
            String str = new String(cbuf, off, len);
            str = str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
            super.write(str, 0, str.length());
        }
    }

    protected BufferedWriter bw = null;
    protected XMLStreamWriter xmlsw = null;
    OutputStreamWriter output;

    protected String defaultNameSpace;

    public void open(String filePath, Logger logger) throws FileNotFoundException, XMLStreamException,
            UnsupportedEncodingException, IOException {
        logger.info("Dump " + new File(filePath).getCanonicalPath());
        FileOutputStream fsw = new FileOutputStream(filePath);
        bw = new CRLFTextFileWriter(fsw);
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        xmlsw = outputFactory.createXMLStreamWriter(bw);
        xmlsw.writeStartDocument("utf-8", "1.0");
        // Flushing the XML writer first keeps the declaration ahead of the CRLF written straight
        // to bw.
        xmlsw.flush();
        bw.write("\r\n");
        bw.flush();

    }

    public void writeRootElement(Metrics metrics) throws XMLStreamException {
        // Core component models use a "metrics" root element and others use "root"; the element
        // stays open for later writes.
        if (metrics.isCoreComponent()) {
            xmlsw.writeStartElement("metrics");
        } else {
            xmlsw.writeStartElement("root");
        }
    }

    protected void writeSpace() throws IOException, XMLStreamException {
        // Both writers share bw, so the XML writer is flushed before the raw space to keep the
        // output in call order.
        xmlsw.flush();
        bw.write(" ", 0, 1);
        bw.flush();
    }

    /**
     * Closing the XMLStreamWriter does not close the underlying BufferedWriter or file stream, so
     * the BufferedWriter is closed too.
     */
    protected void close() throws XMLStreamException, IOException {
        xmlsw.flush();
        xmlsw.close();
        bw.close();
    }

    protected String attributeToString(Object value) {
        if (value == null)
            return "N/A";
        return value.toString();
    }

    protected String join(List<Object> values, String separator) {
        if (values == null)
            return "N/A";
        StringBuilder sb = new StringBuilder();
        String sep = "";
        // The separator goes before every item except the first; an empty list gives an empty
        // string, and a null item throws NullPointerException.
        for (Object item : values) {
            sb.append(sep);
            sb.append(item.toString());
            sep = separator;
        }
        return sb.toString();
    }

    protected String operationNameToString(Map<String, Operation> operations, String step) {
        Operation operation = operations.get(step);
        // A step with no operation gives "N/A", and so does an operation whose name is null.
        if (operation == null)
            return "N/A";
        return attributeToString(operation.getName());
    }

}
