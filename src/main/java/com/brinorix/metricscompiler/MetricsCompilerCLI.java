/*
 * Command-line entry point that hands the first argument to one of five command handlers (plugin,
 * encode, decode, sort, check), or prints help. Each handler returns false when the command is not
 * its own, so start tries them in turn. Handlers fill a shared option map through setOptions and
 * load optional template files from the input directory into INI settings. They then build a
 * Metrics model with a ModelType and ParserSeverity, fill it from master files, legacy config
 * files or a database, and write output with the builder classes. ExpectedException and
 * SAXException end the process with exit code 1.
 */
package com.brinorix.metricscompiler;

import com.brinorix.metricscompiler.configdata.ConfigDataModelBuilder;
import com.brinorix.metricscompiler.configdata.LegacyConfigBuilder;
import com.brinorix.metricscompiler.configdata.LegacyConfigParser;
import com.brinorix.metricscompiler.configdata.PckBuilder;
import com.brinorix.metricscompiler.cost.CostModelBuilder;
import com.brinorix.metricscompiler.cost.CostsConfigBuilder;
import com.brinorix.metricscompiler.masterfiles.MasterModelsBuilder;
import com.brinorix.metricscompiler.masterfiles.MasterModelsParser;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.plugin.MetamodelHandler;
import com.brinorix.metricscompiler.plugin.PckHandler;
import com.brinorix.metricscompiler.plugin.PluginNuspecHandler;
import com.brinorix.metricscompiler.plugin.SetDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetricsCompilerCLI {
	
	/**
	 * Parses the switches after argv[argi] into the option map, whose values act both as defaults
	 * and as type descriptors. A String value means the switch takes one argument, which replaces
	 * the value. A String[] value means it takes exactly array.length arguments, written into that
	 * same array. Any other non-null value takes no argument and is left unchanged. A key absent
	 * from the map exits with code 1. Example: {"-encode","-inputdir","m","-outputdir","t"} with
	 * argi 0 stores "m" and "t", then stops because argi reaches last.
	 */
	static void setOptions(final String argv[], int argi, final Map<String,Object> options) {
		int last = argv.length-1;
		// argi is incremented at the top of the loop, so parsing starts one past the command word
		// and stops once the final index has been consumed.
		while (argi<last) {
			argi++;
			String key = argv[argi];
			Object defaultValue = options.get(key);
			if (defaultValue==null) {
				System.err.println("Error: unknown command line switch '"+key+"'; use -help for more information");
				System.exit(1);
			}
			if (defaultValue instanceof String) {
				argi++;
				// A String switch in the last position pushes argi past last, so arg is null and
				// the missing-argument error exits.
				String arg = (argi<=last) ? argv[argi] : null;
				if (arg==null) {
					System.err.println("Error: missing argument for switch '"+key+"'; use -help for more information");
					System.exit(1);
					}
				options.put(key,arg);
				continue;
			}
			if (defaultValue instanceof String[]) {
				// The array is filled in place, so the new values land in the very array object
				// held by the option map, with no put needed.
				String[] array = (String[])defaultValue;
				int len = array.length;
				for (int i=0;i<len;i++) {
					if (++argi>last) {
						System.err.println("Error: missing argument for switch '"+key+"'; use -help for more information");
						System.exit(1);
						}
					String arg = argv[argi];
					array[i] = arg;
					}
			}
		}
	}
	
	/**
	 * Reads every element child of the root as one technology filter, with an integer "code"
	 * attribute and a "label" attribute, and registers each in INI. Whitespace text and other
	 * non-element nodes are skipped. A missing or non-numeric code makes parseInt throw, which
	 * aborts the whole load.
	 */
	static void loadFilterItems(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off external entities keeps the parser from pulling entity content from outside
		// the parsed file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(file);
		Element rootElement = document.getDocumentElement();
		NodeList items = rootElement.getChildNodes();
		int nbItems = items.getLength();
		for (int i=0;i<nbItems;i++) {
			if (items.item(i).getNodeType()==Node.ELEMENT_NODE) {
				Element item = (Element)items.item(i);
				INI.setFilterLabel(Integer.parseInt(item.getAttribute("code")),item.getAttribute("label"));
			}
		}
	}
	
	/**
	 * Same element walk as loadFilterItems, but each code/label pair is registered as a set label
	 * rather than a filter label.
	 */
	static void loadSetItems(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(file);
		Element rootElement = document.getDocumentElement();
		NodeList items = rootElement.getChildNodes();
		int nbItems = items.getLength();
		for (int i=0;i<nbItems;i++) {
			if (items.item(i).getNodeType()==Node.ELEMENT_NODE) {
				Element item = (Element)items.item(i);
				INI.setSetLabel(Integer.parseInt(item.getAttribute("code")),item.getAttribute("label"));
			}
		}
	}
	
	/**
	 * Only the root element's "scope" attribute is read and stored under the config/scope setting.
	 * A missing attribute yields the empty string from getAttribute.
	 */
	static void loadConfigTemplate(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(file);
		Element rootElement = document.getDocumentElement();
		INI.setSettings("config","scope",rootElement.getAttribute("scope"));
	}
	
	/**
	 * Every property key must be one of three forms, and any other key throws. Keys starting with
	 * adg.metricsInclusiveRange are matched by prefix, so several suffixed keys can each add one
	 * [lower, upper] pair to the model's ranges. Example: "1000,1999" adds [1000,1999]. "1000" and
	 * "1,2,3" fail the two-part check. "1000, 1999" fails because parseInt does not trim the
	 * leading space.
	 */
	static void loadPackageProperties(File file, Metrics metrics) throws ExpectedException, IOException {
		Logger logger = metrics.getLogger();
		logger.info("Parse "+file.getCanonicalPath());
		Properties prop = new Properties();
		try (FileInputStream input = new FileInputStream(file)) {
			prop.load(input);
		} catch (Exception ex) {
			String msg = "Cannot to read file: " + file;
			throw new ExpectedException(msg);
		}
		Set<Map.Entry<Object,Object>> entries = prop.entrySet();
		for (Map.Entry<Object,Object> entry: entries) {
			String key = (String)entry.getKey();
			if (key.startsWith("adg.metricsInclusiveRange")) {
				String range = (String)entry.getValue();
				String[] bounds = range.split(",");
				if (bounds.length!=2) {
					String msg = "Invalid range: " + range + " in file: " + file;
					throw new ExpectedException(msg);
				}
				try {
					Integer lowerBound = Integer.parseInt(bounds[0]);
					Integer upperBound = Integer.parseInt(bounds[1]);
					List<Integer> pair = new ArrayList<Integer>();
					pair.add(lowerBound);
					pair.add(upperBound);
					metrics.getMetricsRanges().add(pair);
				} catch (Exception e) {
					String msg = "Invalid range: " + range + " in file: " + file;
					throw new ExpectedException(msg);
				}
				continue;
			}
			if (key.equals("adg.pck.name")) {
				INI.adgPckName = (String)entry.getValue();
				continue;
			}
			if (key.equals("cost.pck.name")) {
				INI.costPckName = (String)entry.getValue();
				continue;
			}
			String msg = "Invalid property: " + key + " in file: " + file;
			throw new ExpectedException(msg);
		}
		// adg.pck.name and at least one range are required once the file exists, while
		// cost.pck.name stays optional.
		if (INI.adgPckName.isEmpty()) throw new ExpectedException("Property adg.pck.name must be defined");
		if (metrics.getMetricsRanges().isEmpty()) throw new ExpectedException("Property adg.metricsInclusiveRange must be defined");
	}
	
	/**
	 * Both short overloads pass packageProperties as false, so package.properties is only ever
	 * read through the three-argument form.
	 */
	static void setSettingsFromTemplates(String inputdir) throws Exception {
		setSettingsFromTemplates(inputdir,false,null);
	}
		
	static void setSettingsFromTemplates(String inputdir, Metrics metrics) throws Exception {
		setSettingsFromTemplates(inputdir,false,metrics);
	}
	
	static void setSettingsFromTemplates(String inputdir, boolean packageProperties, Metrics metrics) throws Exception {
		// With no Metrics, progress goes to a console logger, and package.properties is skipped
		// because its loader needs the model.
		Logger logger = (metrics==null) ? new ConsoleLogger() : metrics.getLogger();
		// Each of the four files is optional and silently skipped when absent. They are read in a
		// fixed order, and package.properties is read only on request.
		File file = new File(inputdir+"/package.properties");
		if (file.exists() && packageProperties) loadPackageProperties(file,metrics);
		file = new File(inputdir+"/Config.xml.template");
		if (file.exists()) loadConfigTemplate(file);		
		file = new File(inputdir+"/Technologies.xml.codes");
		if (file.exists()) {
			logger.info("Loading "+file.getCanonicalPath());
			loadFilterItems(file);
		}
		file = new File(inputdir+"/Sets.xml.codes");
		if (file.exists()) {
			logger.info("Loading "+file.getCanonicalPath());
			loadSetItems(file);
		}		
	}
		
	/**
	 * Writes to standard error, the same stream as the error messages, so -help output appears
	 * there too.
	 */
	static void usage() {
		System.err.println(INI.getVersion());
		System.err.println();
		System.err.println("usage: -plugin  [PLUGINDIR]");
		System.err.println("usage: -encode  -inputdir MASTERDIR [-strict no] [-fragment yes] -outputdir TARGETDIR [-filename CONFIGNAME]");
		System.err.println("usage: -encode  -inputdir MASTERDIR -outputsite DATASOURCE");
		System.err.println("usage: -decode  -inputdir CONFIGDIR [-filename CONFIGNAME] [-fragment yes] -outputdir MASTERDIR");
		System.err.println("usage: -decode  -inputsite DATASOURCE [-strict no] -outputdir MASTERDIR");
		System.err.println("usage: -sort    -inputdir MASTERDIR -outputdir MASTERDIR [-fragment yes]");
		System.err.println("usage: -check   -inputdir MASTERDIR [-fragment yes]");
		System.err.println("usage: -help");
		System.err.println("");
		System.err.println("Commands:");
		System.err.println("    -plugin                 Compile Master Files for a plugin which depends on AIP >= 8.3.0");
		System.err.println("    -encode                 Compile Master Files into target files from MASTERDIR to TARGETDIR.");
		System.err.println("    -decode                 Decompile target files into Master Files from CONFIGDIR to MASTERDIR.");
		System.err.println("    -sort                   Sort metrics in master files.");
		System.err.println("                            This command can be used also to overwrite 'originalName' attributes accross all master files, or to get most recent Master Files format.");
		System.err.println("    -check                  Check consistency of an assessment model.");
		System.err.println("    -help                   Print command usage");
		System.err.println("");
		System.err.println("Arguments:");
		System.err.println("    -inputdir MASTERDIR     Specifies input directory to encode Master Files");
		System.err.println("    -outputdir MASTERDIR    Specifies output directory to produde Master Files");
		System.err.println("    -inputdir CONFIGDIR     Specifies input directory to decode files");
		System.err.println("    -outputdir TARGETDIR    Specifies output directory to produce compiled files");
		System.err.println("    -fragment yes           Assessment Model is a model fragment for an extension");
		System.err.println("    -fragment coe           Equivalent to -fragment yes");
		System.err.println("    -filename CONFIGNAME    In case of a model fragment specifies an alternative file name for ConfigData file");
		System.err.println("    -strict no              In case of emergency, this mode turns all errors into warnings.");
		System.err.println("    -encodeUA               Shortcut for -encode -fragment yes");
		System.err.println("    -decodeUA               Shortcut for -decode -fragment yes");
		System.err.println("    -inputsite DATASOURCE   Specifies a data source to dump Metrics tables");
		System.err.println("    -outputsite DATASOURCE  Specifies a data source to restore Metrics tables");
		System.err.println("                            Warning: these commands are not safe in case of concurrent accesses");
		System.err.println("                            DATASOURCE can be a schema-name for localhost:2280, with usual username and password");
		System.err.println("                            DATASOURCE can be a connection string: jdbc:postgresql://SERVER:PORT/postgres,USER,PASSWORD,SCHEMA");
	}
	
	/**
	 * Only SAXException and ExpectedException set exit code 1. Any other exception prints its
	 * stack trace and returns from main without calling System.exit.
	 */
	public static void main(String[] args) {
		try {
			start(args);
		} catch (SAXException e) {
			System.err.println("ERROR: " + e.getMessage());
			System.exit(1);
		} catch (ExpectedException e) {
			System.err.println("ERROR: " + e.getMessage());
			System.exit(1);
		} catch (Exception e) {
			System.err.println("Unexpected Internal Error");
			e.printStackTrace();
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// UA section
	// ----------------------------------------------------------------------------------------------------------
	
	public static void decodeUA(String inputdir, String filename, String outputdir) throws Exception {
		// Templates are loaded first, and MetricsDirectory.xml must be present or the process
		// exits. The input directory is parsed as a BASE model. The type is then switched to
		// FRAGMENT before the legacy plugin config is read into the same Metrics, and the combined
		// model is written as master files. The switch has to sit between the two parses.
		setSettingsFromTemplates(inputdir);
		if (!(new File(inputdir+"/MetricsDirectory.xml").exists())) {
			System.err.println("Missing MetricsDirectory.xml file in directory "+inputdir);
			System.err.println("Get this file from CAIP Master Files");
			System.exit(1);
		}
		Metrics metrics = new Metrics(ModelType.BASE,ParserSeverity.LAX);
		MasterModelsParser.parseDirectory(inputdir,metrics);
		metrics.setModelType(ModelType.FRAGMENT);
		LegacyConfigParser.parsePlugin(inputdir,filename,metrics);
		MasterModelsBuilder.build(outputdir,metrics);
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// PLUGIN CLI
	// ----------------------------------------------------------------------------------------------------------

	public static boolean pluginCLI(String argv[], Map<String,Object> options) throws Exception {
		// Accepts only "-plugin" or "-plugin DIR". With more arguments it returns false, and start
		// ends with the unknown-command error because no other handler takes "-plugin".
		if (!"-plugin".equals(argv[0])) return false;
		if (argv.length>2) return false;
		String plugin = "";
		if (argv.length==2) plugin = argv[1];
		// --- search MasterFiles
		if (plugin.isEmpty()) {
			// With no directory given, the current directory is tried first, then its parent. The
			// plugin root becomes "." or ".." accordingly.
			if ((new File("MasterFiles")).isDirectory()) plugin = ".";
			else if ((new File("../MasterFiles")).isDirectory()) plugin = "..";
			else throw new ExpectedException("Cannot find MasterFiles directory, use: -plugin pluginDirectory");
		} 
		Path masterFilesPath = Paths.get(plugin,"/MasterFiles/");
		if (!((new File(masterFilesPath.toString())).isDirectory())) {
			throw new ExpectedException("Cannot find MasterFiles directory in "+Paths.get(plugin));
		}
		// plugin.template.nuspec is preferred, and plugin.nuspec is used only when the template is
		// absent.
		Path nuspecPath = Paths.get(plugin,"/plugin.template.nuspec");
		File nuspecFile = new File(nuspecPath.toString());
		if (!nuspecFile.exists()) {
			nuspecPath = Paths.get(plugin,"/plugin.nuspec");
			nuspecFile = new File(nuspecPath.toString());
		}
		if (!nuspecFile.exists()) {
			throw new ExpectedException("Cannot find a plugin.template.nuspec or plugin.nuspec file in "+Paths.get(plugin));
		}
		// --- check nuspec depends on (aip)
		PluginNuspecHandler nuspec = new PluginNuspecHandler();
		nuspec.parse(nuspecFile);
		// The nuspec must declare a platform dependency of at least 8.3.0, otherwise the build
		// stops.
		if (!nuspec.checkPlatformVersion(8, 3, 0)) {
			throw new ExpectedException("CAIP version must be equal or higher than 8.3.0 in "+nuspecFile.getCanonicalPath());
		}
		// --- read pckID
		String pckId = null;
		Path adgPath = Paths.get(plugin,"/InstallScripts/Common/ADG/");
		Path adgPckPath = Paths.get(adgPath.toString(),"ADG_MetricTree.pck");
		File adgPckFile = new File(adgPckPath.toString());
		if (adgPckFile.exists()) {
			PckHandler pck = new PckHandler();
			pck.parse(adgPckFile);
			pckId = pck.getId();
		} else {
			String nuspecId = nuspec.getId();
			if ((nuspecId==null)||nuspecId.isEmpty()) {
				throw new ExpectedException("Missing ID in nuspec file: " + nuspecFile.getCanonicalPath());
			}
			pckId = nuspec.getId()+".CENTRAL";
		}
		// --- parse master files
		ModelType modelType = ModelType.FRAGMENT;
		// The plugin model is always a fragment parsed in STRICT severity, whatever options were
		// passed.
		Metrics metrics = new Metrics(modelType,ParserSeverity.STRICT);
		parseMasterFiles(masterFilesPath.toString(),metrics);
		// --- search set_data
		Path setDataPath = Paths.get(plugin,"/InstallScripts/Common/DIAG/set_data.xml");
		File setDataFile = new File(setDataPath.toString());
		String setDataCanonicalPath = setDataFile.getCanonicalPath();
		if (!setDataFile.exists()) {
			setDataPath = Paths.get(plugin,"/InstallScripts/Common/set_data.xml");
			setDataFile = new File(setDataPath.toString());
			setDataCanonicalPath = setDataFile.getCanonicalPath();
			if (!setDataFile.exists()) {
				setDataFile = null;
			}
		}
		if (setDataFile!=null) {
			SetDataHandler setData = new SetDataHandler();
			setData.parse(setDataFile);
			for (Map.Entry<Integer, Metric> entry: metrics.getMap().entrySet()) {
				Metric metric = entry.getValue();
				if (metric.isIgnored()||metric.isExtern()) continue;
				if (metric.getMetricType()!=MetricType.QUALITY_RULE) continue;
				// Only active, non-external quality rules are checked. A scopeID of 0 (the default
				// when absent) or any value up to 1000000 is skipped. Example: 1000005 missing
				// from set_data gives a warning, while 500 is never looked up. Warnings do not
				// stop the build.
				int scopeID = metric.getIntegerProperty("scopeID", 0);
				if (scopeID==0) continue;
				if (scopeID<=1000000) continue;
				if (!setData.contains(scopeID)) {
					System.err.println("WARNING: Metric " + metric.getId() + " quality-rule, 'scopeID' " + scopeID + " is not defined as a 'setId' in " + setDataCanonicalPath);
				}
			}
		}
		// --- scan metamodel
		Path setMetamodelPath = Paths.get(plugin,"/configuration/Languages");
		// Metamodel files are collected recursively under configuration/Languages. When none are
		// found, isEmpty is true and the propertyID check is skipped entirely.
		MetamodelHandler metamodel = new MetamodelHandler();
		scanMetamodelFiles(setMetamodelPath.toString(),metamodel);
		String metamodelCanonicalPath = new File(setMetamodelPath.toString()).getCanonicalPath();
		if (!metamodel.isEmpty()) {
			for (Map.Entry<Integer, Metric> entry: metrics.getMap().entrySet()) {
				Metric metric = entry.getValue();
				if (metric.isIgnored()||metric.isExtern()) continue;
				if (metric.getMetricType()!=MetricType.QUALITY_RULE) continue;
				int propertyID = metric.getIntegerProperty("propertyID", 0);
				if (propertyID==0) continue;
				if (!metamodel.contains(propertyID)) {
					System.err.println("WARNING: Metric " + metric.getId() + " quality-rule, 'propertyID' " + propertyID + " is not defined as a 'property' in Metamodel files of " + metamodelCanonicalPath + " folder");
				}
			}
		}
		// --- build ADG files
		String adgOutputDir = adgPath.toString();
		// The ADG folder is created if needed and is the same folder where an existing pck was
		// read. All three outputs land there.
		FileUtils.mkdirs(adgOutputDir);
		Path configDataModelPath = Paths.get(adgOutputDir,"ADG_ConfigDataModel.xml");
		ConfigDataModelBuilder configDataModelBuilder = new ConfigDataModelBuilder();
		configDataModelBuilder.safeBuild(configDataModelPath.toString(), metrics);
		// The pck names ADG_ConfigData.xml, and the next line writes the config data under that
		// same name, so the two strings must stay equal.
		new PckBuilder().build(adgPckPath.toString(),pckId,"ADG_ConfigData.xml");
		LegacyConfigBuilder.build(adgOutputDir,"ADG_ConfigData.xml",metrics);
		return true;
	}

	/**
	 * Parses the given folder, then each of its immediate subfolders, one level deep only. A path
	 * that is not a listable directory makes listFiles return null, and nothing is parsed. The
	 * order of the subfolders follows File.listFiles, which does not guarantee an order.
	 */
	private static void parseMasterFiles(String path,Metrics metrics) throws Exception {
		File root = new File(path);
		File[] list = root.listFiles();
		if (list == null) return;
		MasterModelsParser.parse(root.toString(),metrics);
		for (File f : list) {
			if (f.isDirectory()) {
				MasterModelsParser.parse(f.toString(),metrics);
			}
		}
	}
	
	/**
	 * Depth-first walk through all nested folders. Every entry whose name ends with
	 * "MetaModel.xml", compared case-sensitively, is handed to the same handler, which accumulates
	 * the declared properties.
	 */
	private static void scanMetamodelFiles(String path,MetamodelHandler metamodelHandler) throws Exception {
		File root = new File(path);
		File[] list = root.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				scanMetamodelFiles(f.getAbsolutePath(),metamodelHandler);
			}
			if (f.getName().endsWith("MetaModel.xml")) {
				metamodelHandler.parse(f);
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// GEN CLI
	// ----------------------------------------------------------------------------------------------------------
	
	public static boolean encodeCLI(String argv[], Map<String,Object> options) throws Exception {
		// Three command words select encoding. Fragment mode comes from -encodeUA or from
		// -fragment set to "coe" or "yes". Strict parsing needs -strict to be exactly "yes", and
		// any other value, "no" included, gives LAX. The String casts below rely on those option
		// defaults being strings.
		if (!( ("-encode".equals(argv[0]))||("-encodeUA".equals(argv[0]))||("-master2legacy".equals(argv[0])))) return false;
		setOptions(argv,0,options);
		boolean fragment = "-encodeUA".equals(argv[0]) || "coe".equals(options.get("-fragment") ) || "yes".equals(options.get("-fragment") );
		boolean strictMode = "yes".equals(options.get("-strict") );
		String inputdir = (String)options.get("-inputdir");
		String outputsite = (String)options.get("-outputsite");
		// A non-empty -outputsite sends the full model to a database instead of files. Fragment
		// mode is rejected here.
		if (!outputsite.isEmpty()) {
			if (fragment) throw new ExpectedException("With option -outputsite, you cannot specify a subset of metrics");
			encode2db(inputdir,outputsite,ModelType.FULL,strictMode);
			return true;
		}
		String outputDir = (String)options.get("-outputdir");
		ModelType modelType = fragment ? ModelType.FRAGMENT : ModelType.FULL;
		Metrics metrics = new Metrics(modelType,(strictMode)?ParserSeverity.STRICT:ParserSeverity.LAX);
		// package.properties is read only in fragment mode, because the fragment flag is passed as
		// packageProperties.
		setSettingsFromTemplates(inputdir,fragment,metrics);
		MasterModelsParser.parse(inputdir,metrics);
		String filename = (String)options.get("-filename");
		String adgPckName = (String)options.get("-pck");
		// There are three output modes. If -pck is given, ADG files are built with that package
		// name, and this is allowed only for a fragment without adg.pck.name from
		// package.properties. If INI.adgPckName is empty, only legacy config is written. Otherwise
		// ADG files are built, plus COST files when cost.pck.name is set.
		if (!adgPckName.isEmpty()) {
			if (!fragment) throw new ExpectedException("Option -pck is valid for a plugin/UA/fragment only");
			if (!INI.adgPckName.isEmpty()) throw new ExpectedException("Option -pck cannot be used with package.properties file");
			Path adgPath = Paths.get(outputDir,"/InstallScripts/Common/ADG/");
			String adgOutputDir = adgPath.toString();
			FileUtils.mkdirs(adgOutputDir);
			Path configDataModelPath = Paths.get(adgOutputDir,"ADG_ConfigDataModel.xml");
			ConfigDataModelBuilder configDataModelBuilder = new ConfigDataModelBuilder();
			configDataModelBuilder.addMetricsRange(metrics.getMetricsRanges(),metrics);
			configDataModelBuilder.build(configDataModelPath.toString(),metrics);
			Path adgPckPath = Paths.get(adgOutputDir,"ADG_MetricTree.pck");
			new PckBuilder().build(adgPckPath.toString(),adgPckName,filename);
			LegacyConfigBuilder.build(adgOutputDir,filename,metrics);
			return true;
		}
		adgPckName = INI.adgPckName;
		if (adgPckName.isEmpty()) {
			// Without a package name the legacy config goes straight into outputDir, not under
			// InstallScripts.
			LegacyConfigBuilder.build(outputDir,filename,metrics);
			return true;
		}
		Path adgPath = Paths.get(outputDir,"/InstallScripts/Common/ADG/");
		String adgOutputDir = adgPath.toString();
		FileUtils.mkdirs(adgOutputDir);
		Path configDataModelPath = Paths.get(adgOutputDir,"ADG_ConfigDataModel.xml");
		new ConfigDataModelBuilder().build(configDataModelPath.toString(),metrics);
		Path adgPckPath = Paths.get(adgOutputDir,"ADG_MetricTree.pck");
		new PckBuilder().build(adgPckPath.toString(),adgPckName,filename);
		LegacyConfigBuilder.build(adgOutputDir,filename,metrics);
		String costPckName = INI.costPckName;
		// COST output is produced only when cost.pck.name was set. Its pck names
		// COST_ConfigData.xml, which the last step writes. The cost PckBuilder is fully qualified
		// because the imported PckBuilder from configdata has the same simple name.
		if (!costPckName.isEmpty()) {
			Path costPath = Paths.get(outputDir,"/InstallScripts/Common/COST/");
			String costOutputDir = costPath.toString();
			FileUtils.mkdirs(costOutputDir);
			Path costModelPath = Paths.get(costOutputDir,"CostModel.xml");
			new CostModelBuilder().build(costModelPath.toString(),metrics);
			Path costPckPath = Paths.get(costOutputDir,"COST.pck");
			new com.brinorix.metricscompiler.cost.PckBuilder().build(costPckPath.toString(),costPckName,"COST_ConfigData.xml");
			Path costConfigPath = Paths.get(costOutputDir,"COST_ConfigData.xml");
			new CostsConfigBuilder().build(costConfigPath.toString(),metrics);
		}
		return true;
	}
	
	/**
	 * DATASOURCE is split on commas. A single element is taken as a schema name and used with
	 * fixed default connection settings. Four or more give url, user, password and schema in that
	 * order, with extra elements ignored. Two or three elements throw. No field can contain a
	 * comma. Templates, but not package.properties, are loaded before parsing.
	 */
	static void encode2db(String inputdir, String outputsite, ModelType modelType, boolean strictMode) throws Exception {
		Metrics metrics = new Metrics(modelType,(strictMode)?ParserSeverity.STRICT:ParserSeverity.LAX);
		setSettingsFromTemplates(inputdir);
		MasterModelsParser.parse(inputdir,metrics);
		Properties jdbcParams = new Properties();
		String[] params = outputsite.split(",");
		if (params.length==1) {
			jdbcParams.setProperty("url","jdbc:postgresql://localhost:2280/postgres");
			jdbcParams.setProperty("user","operator");
			jdbcParams.setProperty("password","CastAIP");
			LegacyConfigBuilder.build(jdbcParams,params[0],metrics);
			return;
		}
		if (params.length<4) throw new ExpectedException("Invalid DATASOURCE, a connection string is: jdbc:postgresql://SERVER:PORT/postgres,USER,PASSWORD,SCHEMA");
		jdbcParams.setProperty("url",params[0]);
		jdbcParams.setProperty("user",params[1]);
		jdbcParams.setProperty("password",params[2]);
		LegacyConfigBuilder.build(jdbcParams,params[3],metrics);
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// PARSE CLI
	// ----------------------------------------------------------------------------------------------------------
	
	public static boolean decodeCLI(String argv[], Map<String,Object> options) throws Exception {
		// Mirrors encodeCLI for decoding. Fragment mode with -inputsite exits with code 1 directly
		// rather than throwing. Otherwise a fragment goes through decodeUA and a full model
		// through decode.
		if (!( ("-decode".equals(argv[0]))||("-decodeUA".equals(argv[0]))||("-legacy2master".equals(argv[0])))) return false;
		setOptions(argv,0,options);
		boolean fragment = "-decodeUA".equals(argv[0]) || "coe".equals(options.get("-fragment") ) || "yes".equals(options.get("-fragment") );
		boolean strictMode = "yes".equals(options.get("-strict") );
		String outputdir = (String)options.get("-outputdir");
		String inputsite = (String)options.get("-inputsite");
		if (!inputsite.isEmpty()) {
			if (fragment) {
				System.err.println("With option -inputsite, you cannot specify a subset of metrics");
				System.exit(1);
			}
			decodeDb(inputsite,outputdir,ModelType.FULL,strictMode);
			return true;
		}
		String filename = (String)options.get("-filename");
		String inputdir = (String)options.get("-inputdir");
		if (fragment) {
			decodeUA(inputdir,filename,outputdir);
		} else {
			decode(inputdir,outputdir);
		}
		return true;
	}

	/**
	 * Reads legacy config files into a full model in LAX severity and writes master files. No
	 * template files are loaded on this path.
	 */
	static void decode(String inputdir, String outputdir) throws Exception {
		Metrics metrics = new Metrics(ModelType.FULL,ParserSeverity.LAX);
		LegacyConfigParser.parse(inputdir,metrics);
		MasterModelsBuilder.build(outputdir,metrics);
	}
	
	/**
	 * Uses the same DATASOURCE splitting as encode2db, reading the schema into the model and
	 * writing master files. It loads no template files.
	 */
	static void decodeDb(String inputsite, String outputdir, ModelType modelType, boolean strictMode) throws Exception {
		Metrics metrics = new Metrics(modelType,(strictMode)?ParserSeverity.STRICT:ParserSeverity.LAX);
		Properties jdbcParams = new Properties();
		String[] params = inputsite.split(",");
		if (params.length==1) {
			jdbcParams.setProperty("url","jdbc:postgresql://localhost:2280/postgres");
			jdbcParams.setProperty("user","operator");
			jdbcParams.setProperty("password","CastAIP");
			LegacyConfigParser.parse(jdbcParams,params[0],metrics);
			MasterModelsBuilder.build(outputdir,metrics);
			return;
		}
		if (params.length<4) throw new ExpectedException("Invalid DATASOURCE, a connection string is: jdbc:postgresql://SERVER:PORT/postgres,USER,PASSWORD,SCHEMA");
		jdbcParams.setProperty("url",params[0]);
		jdbcParams.setProperty("user",params[1]);
		jdbcParams.setProperty("password",params[2]);
		LegacyConfigParser.parse(jdbcParams,params[3],metrics);
		MasterModelsBuilder.build(outputdir,metrics);
	}

	// ----------------------------------------------------------------------------------------------------------
	// SORT CLI
	// ----------------------------------------------------------------------------------------------------------
	
	static boolean sortCLI(String argv[], Map<String,Object> options) throws Exception {
		// Sorting is a round trip: templates are loaded, master files parsed in LAX severity and
		// rewritten to outputdir. The branches differ only in ModelType.
		if (!("-sort".equals(argv[0]))) return false;
		setOptions(argv,0,options);
		String inputdir = (String)options.get("-inputdir");
		String outputdir = (String)options.get("-outputdir");
		boolean fragment = "coe".equals(options.get("-fragment")) || "yes".equals(options.get("-fragment"));
		if (fragment) {
			Metrics metrics = new Metrics(ModelType.FRAGMENT,ParserSeverity.LAX);
			setSettingsFromTemplates(inputdir);
			MasterModelsParser.parse(inputdir,metrics);
			MasterModelsBuilder.build(outputdir,metrics);
			return true;
		}
		setSettingsFromTemplates(inputdir);
		Metrics metrics = new Metrics(ModelType.FULL,ParserSeverity.LAX);
		MasterModelsParser.parse(inputdir,metrics);
		MasterModelsBuilder.build(outputdir,metrics);
		return true;
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// CHECK CLI
	// ----------------------------------------------------------------------------------------------------------
	
	public static boolean checkCLI(String argv[], Map<String,Object> options) throws Exception {
		// Loads templates and parses the model in ANALYSIS severity, then runs the
		// execution-location check. No files are written.
		if (!("-check".equals(argv[0]))) return false;
		setOptions(argv,0,options);
		String inputdir = (String)options.get("-inputdir");
		setSettingsFromTemplates(inputdir);
		boolean fragment = "coe".equals(options.get("-fragment")) || "yes".equals(options.get("-fragment"));
		Metrics metrics = new Metrics((fragment)?ModelType.FRAGMENT:ModelType.FULL,ParserSeverity.ANALYSIS);
		MasterModelsParser.parse(inputdir,metrics);
		metrics.checkExecutionLocation();
		return true;
	}

	/**
	 * One option map from INI is shared by all handlers, which are tried in a fixed order. An
	 * empty argv exits before argv[0] is read. -help is tested only after every handler has
	 * declined the command.
	 */
	static void start(final String argv[]) throws Exception {
		Map<String,Object> options = INI.getOptions();
		if (argv.length==0){
			System.err.println("Error: a command is required; use -help for more information");
			System.exit(1);
		}
		if (pluginCLI(argv,options)) return;
		if (encodeCLI(argv,options)) return;
		if (decodeCLI(argv,options)) return;
		if (sortCLI(argv,options)) return;
		if (checkCLI(argv,options)) return;
		if ("-help".equals(argv[0])){
			usage();
			return;
		}
		System.err.println("Error: unknown command '"+argv[0]+"'; use -help for more information");
		System.exit(1);
	}
}
