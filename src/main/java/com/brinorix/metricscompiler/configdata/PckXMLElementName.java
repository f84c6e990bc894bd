package com.brinorix.metricscompiler.configdata;

import java.util.HashMap;
import java.util.Map;

/** XML element names found in pck files */

public enum PckXMLElementName {

	Install,
	Update,
	Refresh,
	Step,
	ANY;

	private static Map<String,PckXMLElementName> string2enum = new HashMap<String,PckXMLElementName>();
	
	static {
		string2enum = new HashMap<String,PckXMLElementName>();
		string2enum.put("Install", Install);
		string2enum.put("Update", Update);
		string2enum.put("Refresh", Refresh);
		string2enum.put("Step", Step);
		// Lower-case step is mapped too, so lookups are otherwise case-sensitive.
		string2enum.put("step", Step); // Not normal XML, but used in some files. Be tolerant.

		
	}

	/**
	 * Null or unknown tag names map to ANY, so callers can switch on the result without a null
	 * check.
	 */
	public static PckXMLElementName enumOf(String tagName) {
		if(tagName==null) {
			return ANY;
		}
		PckXMLElementName element = string2enum.get(tagName);
		if(element==null) {
			return ANY;
		}
		return element;
	}
	
}
