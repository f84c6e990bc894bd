/*
 * Names three parser severity levels; the constants carry no data or behaviour.
 */
package com.brinorix.metricscompiler;

public enum ParserSeverity {
	ANALYSIS, 
	LAX,
	STRICT}
