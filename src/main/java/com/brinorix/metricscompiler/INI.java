/*
 * Holds process-wide static state: option defaults, per-target settings, default procedure and
 * result-type values, and code-to-label maps for filters and sets. The static initializer fills
 * settings and defaults once, at class load, while resetOptions can be called again to restore the
 * option defaults. Getters return the live maps, so any change a caller makes is seen by every
 * later reader. getVersion reads the version from the program's own jar manifest.
 */
package com.brinorix.metricscompiler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Collection of static options, settings and default values
 * 
 */
@SuppressWarnings("nls")
public class INI {

    /**
     * development filter pck
     */
    static String adgPckName = "";
    /**
     * Links with cost module
     */
    static String costPckName = "";

    /**
     * Options of the PMX plugin
     */
    static Map<String, Object> options;

    /**
     * Keyed by target name. The initializer creates a "config" target with no entries and a "pmx"
     * target.
     */
    static Map<String, Map<String, String>> _settings;

    /**
     * Read through getDefaultValue, which returns null for any key not listed here.
     */
    static Map<String, String> defaultValues;

    static {
        // Runs first so that options is set before any getter is used.
        resetOptions();
        _settings = new TreeMap<String, Map<String, String>>();
        Map<String, String> settings;

        settings = new TreeMap<String, String>();
        _settings.put("config", settings);

        settings = new TreeMap<String, String>();
        settings.put("documentVersion", "1.1");
        settings.put("lotSymbol", "cast72assessmentmodel");
        settings.put("lotLabel", "cast72assessmentmodel");

        // Semicolon-separated name:version pairs, stored as one string under lotRequires.
        String s = "amtmetamodel:2.0;"//
                + "analysisunit:3.8;"//
                + "architecturechecker:2.3;"//
                + "aspanalysis:1.3;"//
                + "assessmentmodel:2.6;"//
                + "assessmentmodellink:1.0;"//
                + "cppanalysis:2.6;"//
                + "dashboard:1.0;"//
                + "dbtwoserver:3.4;"//
                + "dotnetanalysis:3.11;"//
                + "forms:1.2;"//
                + "j2eeanalysis:3.7;"//
                + "mainframeanalysis:3.3;"//
                + "migration:1.5;"//
                + "oracleserveranalysis:3.1;"//
                + "platformpreferences:1.1;"//
                + "pmcdeliveryunit:4.1;"//
                + "pmcextanalyzers:1.0;"//
                + "pmcgeneral:3.1;"//
                + "pmcinfrastructure:4.0;"//
                + "pmcportfolio:3.9;"//
                + "pmctranslate:1.0;"//
                + "sapanalysis:3.3;"//
                + "sqlserveranalysis:3.4;"//
                + "squirrelanalysis:3.1;"//
                + "system:1.0;"//
                + "techno:1.3;"//
                + "tools:1.3;"//
                + "universalanalysis:1.6;"//
                + "vbanalysis:1.3";

        settings.put("lotRequires", s);
        settings.put("assessmentModelEntityName", "CAST 7.2.0 Assessment Model");
        settings.put("assessmentModelEntityCustomizable", "true");
        _settings.put("pmx", settings);

        defaultValues = new TreeMap<String, String>();
        defaultValues.put("dssLocalProcedure", "DSS_METRIC_VALUE_SCOPE");
        defaultValues.put("adgLocalProcedure", "ADG_METRIC_VALUE_SCOPE");
        defaultValues.put("qualityRuleFailedChecksResultType", "integer");
        defaultValues.put("qualityRuleTotalChecksResultType", "integer");
        defaultValues.put("qualityRuleGradeResultType", "float");
        defaultValues.put("qualityRuleGradeLocalProcedure", "ADG_RESULT_DIAG_STATUS");
        defaultValues.put("qualityRuleGradeCentralProcedure", "ADG_CENTRAL_RESULT_DIAG");

        defaultValues.put("qualityMeasureCentralProcedure", "ADG_CENTRAL_RESULT_MEAS");
        defaultValues.put("backgroundFactResultType", "float");
        defaultValues.put("backgroundFactExecutionLocation", "central");
        defaultValues.put("backgroundFactCentralProcedure", "ADG_CENTRAL_RESULT_SUM_FUNC");

    }

    /**
     * Reads Specification-Version from the manifest of the program's own jar. With
     * no manifest it reports a development version, and on any error it prints the stack trace and
     * reports an unknown version.
     */
    public static String getVersion() {
        String title = "CAST Metrics Compiler - ";
        URL url;
        // A loader of the program's own code source alone, so no other jar's manifest is found.
        URLClassLoader cl = new URLClassLoader(new URL[] { INI.class.getProtectionDomain().getCodeSource().getLocation() }, null);
        // The try-with-resources closes the loader on every path, including the early return.
        try (cl) {
            url = cl.findResource("META-INF/MANIFEST.MF");
            if (url == null)
                return title + "development version";
            Manifest manifest;
            try (InputStream input = url.openStream()) {
                manifest = new Manifest(input);
            }
            Attributes attr = manifest.getMainAttributes();
            // If the manifest lacks this attribute, the result is the title followed by "null".
            String value = attr.getValue("Specification-Version");
            return title + value;
        } catch (Exception e) {
            e.printStackTrace();
            return title + "unknown version";
        }
    }

    public static void resetOptions() {
        // Replaces the map rather than clearing it, so a map obtained earlier from getOptions
        // keeps its old contents.
        options = new TreeMap<String, Object>();
        options.put("-pmx", "cast72assessmentmodel.pmx");
        options.put("-inputdir", "c:/temp/input");
        options.put("-filename", "ADG_ConfigData.xml");
        options.put("-outputdir", "c:/temp/output");
        options.put("-metric", new Integer(4732));
        options.put("-strict", "yes");
        options.put("-fragment", "no");
        options.put("-outputsite", "");
        options.put("-inputsite", "");
        options.put("-pck", "");
        // -export defaults to a one-element array holding an empty string, not to an empty array;
        // every other value is a String except -metric, which is an Integer.
        options.put("-export", new String[] { "" });
    }

    public static Map<String, Object> getOptions() {
        return options;
    }

    public static Map<String, Map<String, String>> getSettings() {
        return _settings;
    }

    public static void setSettings(String target, String key, String value) {
        // Throws NullPointerException when the target has no map; an existing key is overwritten.
        _settings.get(target).put(key, value);
    }

    /**
     * Code-to-label map filled by setFilterLabel; a later call with the same code replaces the
     * label.
     */
    static private Map<Integer, String> technologies = new TreeMap<Integer, String>();

    public static String getFilterLabel(Integer code) {
        String label = technologies.get(code);
        // An unknown code gives the "NO LABEL" placeholder instead of null, so callers can print
        // the result directly.
        if (label == null)
            return "NO LABEL";
        return label;
    }

    public static void setFilterLabel(Integer code, String label) {
        technologies.put(code, label);
    }

    /**
     * Same pattern as technologies, used for set labels.
     */
    static private Map<Integer, String> sets = new TreeMap<Integer, String>();

    public static String getSetLabel(Integer code) {
        String label = sets.get(code);
        if (label == null)
            return "NO LABEL";
        return label;
    }

    public static void setSetLabel(Integer code, String label) {
        sets.put(code, label);
    }

    public static String getDefaultValue(String key) {
        return defaultValues.get(key);
    }

}
