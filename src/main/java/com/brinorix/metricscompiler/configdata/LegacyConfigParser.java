/*
 * Loads legacy configuration into Metrics, either from a database or by parsing XML files with SAX
 * handlers. Each file is parsed several times, with ConfigDataHandler1 run first, then
 * ConfigDataHandler2, then ConfigDescHandler. For plugins, files are first checked by a validation
 * handler, and a failure is reported through metrics.error and a false result rather than an
 * exception. The package variant searches a directory tree for .pck files, collects the config
 * files they list, checks them all, and only then loads them.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Logger;
import com.brinorix.metricscompiler.Metrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LegacyConfigParser {

    private LegacyConfigParser() {
    }

    /**
     * Always throws, so a call to it ends the calling method just as a throw statement would.
     */
    private static void exit(String errorMessage, Exception innerException) throws SAXException {
        throw new SAXException(errorMessage, innerException);
    }

    public static void parse(String inputPath, Metrics metrics) throws Exception {
        // The one path serves as both the ADG and the EFP directory.
        parse(inputPath, inputPath, metrics);
    }

    public static void parse(Properties jdbcParams, String schema, Metrics metrics) throws Exception {
        LegacyConfigStorage.loadDB(jdbcParams, schema, metrics);
    }

    public static void parse(String adgConfigDirPath, String efpConfigDirPath, Metrics metrics) throws Exception {
        Logger logger = metrics.getLogger();

        if (metrics.isCoreComponent()) {
            // Core components read only ADG_ConfigData.xml, and even the description pass reads
            // that data file.
            doParse(adgConfigDirPath, "ADG_ConfigData.xml", new ConfigDataHandler1(metrics), logger);
            doParse(adgConfigDirPath, "ADG_ConfigData.xml", new ConfigDataHandler2(metrics), logger);
            doParse(adgConfigDirPath, "ADG_ConfigData.xml", new ConfigDescHandler(metrics), logger);
        } else {
            doParse(adgConfigDirPath, "ADG_ConfigData.xml", new ConfigDataHandler1(metrics), logger);
            doParse(adgConfigDirPath, "ADG_ConfigData.xml", new ConfigDataHandler2(metrics), logger);
            // The data passes over both files come before the description passes.
            doParse(efpConfigDirPath, "EFP_ConfigData.xml", new ConfigDataHandler1(metrics), logger);
            doParse(efpConfigDirPath, "EFP_ConfigData.xml", new ConfigDataHandler2(metrics), logger);
            doParse(adgConfigDirPath, "ADG_ConfigDesc.xml", new ConfigDescHandler(metrics), logger);
            doParse(efpConfigDirPath, "EFP_ConfigDesc.xml", new ConfigDescHandler(metrics), logger);
        }
    }

    public static boolean parsePlugin(String inputPath, String fileName, Metrics metrics) throws Exception {
        Logger logger = metrics.getLogger();
        if (fileName == null)
            fileName = "ADG_ConfigData.xml";

        try {
            // A validation failure returns false before any loading pass runs; errors in the later
            // passes propagate as exceptions.
            doParse(inputPath, fileName, new ConfigDataValidationHandler(), logger);
        } catch(Exception e) {
            metrics.error(e.getMessage());
            return false;
        }
        doParse(inputPath, fileName, new ConfigDataHandler1(metrics), logger);
        doParse(inputPath, fileName, new ConfigDataHandler2(metrics), logger);
        doParse(inputPath, fileName, new ConfigDescHandler(metrics), logger);
        return true;
    }

    public static boolean parsePlugin(String path, Metrics metrics) throws Exception {

        Logger logger = metrics.getLogger();
        
        PckHandler pckHandler = new PckHandler();
        scanPck(path, pckHandler, logger);

        Set<File> configFiles = pckHandler.getConfigDataFilePaths();
        boolean status = checkFiles(configFiles, metrics);

        // With no config files found, checkFiles returns true, so the result is true and nothing
        // is loaded.
        if (configFiles.isEmpty())
            return status;

        if (status != true)
            return false;

        // ConfigDataHandler1 covers every file before ConfigDataHandler2 runs on any file.
        for(File f : configFiles) {
            doParse(f.getParent(), f.getName(), new ConfigDataHandler1(metrics), logger);
        }
        for(File f : configFiles) {
            doParse(f.getParent(), f.getName(), new ConfigDataHandler2(metrics), logger);
            doParse(f.getParent(), f.getName(), new ConfigDescHandler(metrics), logger);
        }

        return true;
    }

    private static void scanPck(String path, PckHandler pckHandler, Logger logger) throws Exception {
        File root = new File(path);
        // listFiles returns null when the path is not a readable directory, and nothing is scanned
        // then.
        File[] list = root.listFiles();

        if (list == null)
            return;

        for ( File f : list ) {
            if (f.isDirectory()) {
                scanPck(f.getAbsolutePath(), pckHandler, logger);
            }
            if (f.getName().endsWith(".pck")) {
                
                // Points the handler at the folder that holds this .pck just before it is parsed.
                pckHandler.setBaseDirectory(f.getParent());
                doParse(f.getParent(), f.getName(), pckHandler, logger);

            }
        }
    }

    private static boolean checkFiles(Set<File> configFiles, Metrics metrics) throws Exception {
        Logger logger = metrics.getLogger();
        boolean status = true;

        if (configFiles.isEmpty())
            return status;

        for(File configFile : configFiles) {
            boolean isConfigData = false;

            try {
                // Files that the check reports as not config data skip validation, but they stay
                // in the set and are loaded later.
                isConfigData = ConfigDataDiscoverer.check(configFile.getAbsolutePath());
            } catch(Exception e) {
                metrics.error(e.getMessage());
                status = false;
                // Checking goes on after a failure, so every bad file gets reported in a single
                // run.
                continue;
            }

            if (isConfigData) {
                try {
                    doParse(configFile.getParent(), configFile.getName(), new ConfigDataValidationHandler(), logger);
                } catch(Exception e) {
                    metrics.error(e.getMessage());
                    status = false;
                }
            }
        }
        return status;
    }

    private static void doParse(String dirPath, String fileName, DefaultHandler handler, Logger logger) throws Exception {
        // A slash is added only when the directory does not already end in one, so "cfg" and
        // "cfg/" with "a.xml" both give "cfg/a.xml".
        String slash = (dirPath.lastIndexOf('/') == dirPath.length() -1 ? "" : "/");
        String filePath = dirPath + slash + fileName;
        logger.info("Parse " + new File(filePath).getCanonicalPath());

        // parse XML
        XMLReader reader = null;
        try {
            reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setContentHandler( handler );
        } catch (ParserConfigurationException ex) {
            exit("Parser Configuration", ex);
        } catch ( SAXException ex ) {
            // Only the SAX message is kept; the cause is dropped.
            exit(ex.getMessage(), null);
        }
        // The handler also receives the parser's warnings and errors.
        reader.setErrorHandler( handler );
        InputStream inputStream = null;
        try {
            // A path starting with "file:/" is read as a URI and turned into a File.
            if (filePath.startsWith("file:/"))
                inputStream = new FileInputStream(new File(new URI(filePath)));
            else
                inputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            exit("Cannot find " + filePath, null);
        }
        // The stream is closed after parsing, whether or not the parse succeeds.
        try (InputStream input = inputStream) {
            reader.parse( new InputSource(input));
        } catch ( SAXException ex ) {
            // Parse and read errors are thrown again with the file path in the message.
            exit("Bad XML content " + filePath + " - " + ex.getMessage(), null);
        } catch ( IOException ex ) {
            exit("Cannot access " + filePath, null);
        }
    }


}
