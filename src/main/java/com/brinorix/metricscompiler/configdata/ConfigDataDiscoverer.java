package com.brinorix.metricscompiler.configdata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The goal of this class is to allow quick detection that a given file
 * is a .cfdata file.
 * 
 * The implemented mechanism is quick because it uses ConfigDataDetectionHandler,
 * which stops the parsing as soon as the first element is parsed.
 */
public class ConfigDataDiscoverer {
    
    private ConfigDataDiscoverer() {
    }

    /**
     * Always throws; callers still need a return after it only because the compiler cannot see
     * that.
     */
    private static void exit(String errorMessage, Exception innerException) throws SAXException {
    	throw new SAXException(errorMessage, innerException);
    }
    
    /**
     * Quickly parses a given file to detect if it looks like a .cfdata file.
     * 
     * @param inputPath the absolute name or URI path of the XML file to be parsed
     * @returns true if the file is detected as a .cfdata file, false otherwise
     */
	public static boolean check(String inputPath) throws Exception {
        DefaultHandler handler = new ConfigDataDetectionHandler();
	    XMLReader reader = null;
	    try {
	        // Configuration errors of the reader end the check as "not a .cfdata file" rather than
	        // failing.
	        reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	        // no external entities or DTDs are loaded
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setContentHandler(handler);
	    } catch (ParserConfigurationException ex) {
	        exit("Parser Configuration", ex);
	    } catch (SAXException ex) {
	        return false;
	    }
        // The same handler receives parse errors, so malformed XML also surfaces as a
        // SAXException.
        reader.setErrorHandler(handler);
	    InputStream inputStream = null;
	    try {
	    	// Inputs starting with "file:/" are treated as URIs, so percent escapes are decoded;
	    	// other inputs are plain paths.
	    	if (inputPath.startsWith("file:/")) {
	    		inputStream = new FileInputStream(new File(new URI(inputPath)));
	    	} else {
	    		inputStream = new FileInputStream(new File(inputPath));
	    	}
	    }
	    catch (FileNotFoundException e) {
	      exit("Cannot find " + inputPath, null);
	    }
	    try {
	      // A normal return is not expected because the handler throws on the first element.
	      reader.parse(new InputSource(inputStream));
	      inputStream.close();
	    }
	    catch (SAXException ex) {
	        // Only the success marker means true; a failure marker, malformed XML or an empty file
	        // all give false.
	        if (ex.getCause() instanceof ConfigDataDetectionSucceeded) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	    catch (IOException ex) {
	      exit("Cannot access " + inputPath, null);
	    }
	    // Reached only if the parse ends without an exception, for example with a handler that
	    // does not stop.
	    exit("Internal Eror, detection skipped for " + inputPath, null);
	    return false;
	}
}
