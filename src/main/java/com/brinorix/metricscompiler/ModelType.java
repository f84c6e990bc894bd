/*
 * Names four model kinds; the constants carry no data or behaviour.
 */
package com.brinorix.metricscompiler;

public enum ModelType {
	FRAGMENT,
	BASE,
	FULL,
	CORE}
