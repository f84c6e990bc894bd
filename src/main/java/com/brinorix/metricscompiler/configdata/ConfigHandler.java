/*
 * Base for the configuration data SAX handlers, giving each one the metrics model it loads into,
 * which may be null.
 */
package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.BaseHandler;
import com.brinorix.metricscompiler.Metrics;

class ConfigHandler extends BaseHandler
{
	Metrics metrics = null;
	
	ConfigHandler(Metrics metrics)
	{
		this.metrics = metrics;
	}
}
