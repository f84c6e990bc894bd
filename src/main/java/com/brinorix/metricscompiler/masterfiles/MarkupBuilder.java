package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;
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

class MarkupBuilder
{
	static boolean isRequiredMetric(Metric metric)
	{
		// An id of -1 excludes the metric whatever its other flags say.
		if (metric.getId().intValue() == -1) return false;
		if (metric.getType() == null)
			return false;
		if (metric.isExtern()) return false;
		return metric.isEnabledAsNotExternNotIgnored();
	}

	public boolean isRequiredMetricType(Metrics metrics, MetricType type)
	{
		// Stops at the first match; an empty map gives false.
		for (Map.Entry<Integer, Metric> dict : metrics.getMap().entrySet()) 
	    {
			Metric metric = dict.getValue();
			if (!isRequiredMetric(metric))
				continue;
			// Compared by reference, so a null type only matches metrics whose metric type is
			// null.
			if (type != metric.getMetricType())
				continue;
			return true;
	    }
		return false;
	}
	
	static class CRLFTextFileWriter extends BufferedWriter
	{
		CRLFTextFileWriter(String path) throws UnsupportedEncodingException, FileNotFoundException
		{
			super(new OutputStreamWriter(new FileOutputStream(path),"UTF-8"));
		}

		CRLFTextFileWriter(FileOutputStream fsw) throws UnsupportedEncodingException {
			super(new OutputStreamWriter(fsw, "UTF-8"));
		}

		@Override
		public void write(String str) throws IOException 
		{
			// Collapsing CRLF to LF first keeps existing CRLF pairs from becoming CR CR LF, so
			// "a\r\nb\n" becomes "a\r\nb\r\n".
			str = str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
			super.write(str, 0, str.length());
		}

		@Override
		public void write(String str, int off, int len) throws IOException 
		{
			if (len == 0)
				return;
			// Converted per call, so a CRLF split across two writes comes out as CR CR LF.
			str = str.substring(off, off + len);
			str = str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
			super.write(str, 0, str.length());
		}

		@Override
		public void write(char cbuf[], int off, int len) throws IOException 
		{
			if (len == 0)
				return;
			String str = new String(cbuf, off, len);
			str = str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
			super.write(str, 0, str.length());
		}
		
	};

	BufferedWriter bw = null;
	XMLStreamWriter xmlsw = null;
	OutputStreamWriter output;

	public void open(String filePath) throws FileNotFoundException, XMLStreamException, UnsupportedEncodingException, IOException
	{
		System.err.println("Dump "+new File(filePath).getCanonicalPath());
		FileOutputStream fsw = new FileOutputStream(filePath);
		bw = new CRLFTextFileWriter(fsw);
		XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		xmlsw = outputFactory.createXMLStreamWriter(bw);
		// The declaration is written straight to the buffered writer, not through xmlsw, and
		// flushed so it precedes any XML output.
		bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		bw.flush();
	}

	void writeSpace() throws IOException, XMLStreamException
	{
		// Goes through the three-argument override so the space passes the same line-ending
		// conversion as all other text.
		xmlsw.flush();
		bw.write(" ", 0, 1);
		bw.flush();
	}

	void close() throws XMLStreamException, IOException
	{
		// Flushing xmlsw before close pushes pending XML through the CRLF conversion into the
		// file; closing the XML writer leaves the file open, so bw is closed too.
		xmlsw.flush();
		xmlsw.close();
		bw.close();
	}

	// Convert an attribute value to string. If the attribute value is null, returns "N/A" instead.
	String attributeToString(Object value)
	{
		if (value == null) return "N/A";
		return value.toString();
	}

	// Join the strings in a list. For example, if values contains "a", "b" and "c" and the separator is ", "
	// the returned string will be "a, b, c". A null list gives "N/A".
	String join(List<Object> values, String separator)
	{
		if (values == null) return "N/A";
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (Object item: values)
		{
			sb.append(sep);
			// A null item throws here; an empty list yields an empty string, not "N/A".
			sb.append(item.toString());
			sep = separator;
		}
		return sb.toString();
	}

	// Get the name of the operation for the given step. If there is no such operation, returns "N/A" instead.
	String operationNameToString(Map<String, Operation> operations, String step)
	{
		Operation operation = operations.get(step);
		if (operation == null) return "N/A";
		// A present operation with a null name still gives "N/A".
		return attributeToString(operation.getName());
	}
}
