/*
 * Writes the metric model out in the legacy config format. Plugins and core components go to one
 * XML file, by default ADG_ConfigData.xml, scoped by the INI "config" scope setting. Any other
 * model goes to four files, two with EFP metrics switched off and two with them switched on. The
 * Properties overload writes to a database instead.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.FileUtils;
import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;

import java.util.Map;
import java.util.Properties;

public class LegacyConfigBuilder {

    public static void build(String outputPath, Metrics metrics) throws Exception {
        build(outputPath, null, metrics);
    }

    public static void build(String outputPath, String filename, Metrics metrics) throws Exception {
        FileUtils.mkdirs(outputPath);
        
        if (metrics.isPlugin() || metrics.isCoreComponent()) {
            if (filename == null)
                filename = "ADG_ConfigData.xml";

            // Assumes the "config" settings entry is a Map that holds a string "scope".
            LegacyConfigStorage.saveXML(metrics, outputPath + "/" + filename, (String)((Map)INI.getSettings().get("config")).get("scope"));
        } else {
            // The toggle has to come before each pair of files; it is left switched on at the end.
            metrics.toggleEFPMetrics(false);
            LegacyConfigStorage.saveXMLConfigData(metrics, outputPath + "/" + "ADG_ConfigData.xml", "BusinessCriteria");
            LegacyConfigStorage.saveXMLConfigDesc(metrics, outputPath + "/" + "ADG_ConfigDesc.xml", "METRICS_DESC");
            metrics.toggleEFPMetrics(true);
            LegacyConfigStorage.saveXMLConfigData(metrics, outputPath + "/" + "EFP_ConfigData.xml", "EFPMetrics");
            LegacyConfigStorage.saveXMLConfigDesc(metrics, outputPath + "/" + "EFP_ConfigDesc.xml", "EFPMetrics");
        }
    }

    public static void build(Properties jdbcParams, String schema, Metrics metrics) throws Exception {
        LegacyConfigStorage.saveDB(metrics, jdbcParams, schema);
    }
}
