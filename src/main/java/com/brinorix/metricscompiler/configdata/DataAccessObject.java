package com.brinorix.metricscompiler.configdata;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;

/**
 * Shares the name of its superclass; references to DataAccessObject inside this package resolve to
 * this subclass.
 */
public abstract class DataAccessObject extends com.brinorix.metricscompiler.DataAccessObject
{
	public abstract void setColumn(XMLElementName name, String text);

	public abstract void load(Metrics metrics) throws Exception;

	/**
	 * Is it a required metric? That is if the metric isn't ignored and enabled and isn't an external metric, then it
	 * is a required metric.
	 * @param metric the metric to check
	 * @return true if it is a required metric
	 */
	static boolean isRequiredMetric(Metric metric)
	{
		if (metric.isIgnored()) return false;
		if (!metric.isEnabled()) return false;
		if (metric.isExtern()) return false;
		return true;
	}

	/**
	 * Is it an overridden metric? That is if the metric isn't ignored and is enabled, it is an overridden metric.
	 * @param metric the metric to check
	 * @return true if it is an overridden metric
	 */
	static boolean isOverriddenMetric(Metric metric)
	{
		// Unlike isRequiredMetric, an external metric still counts here, so every required metric
		// is also an overridden one.
		if (metric.isIgnored()) return false;
		if (!metric.isEnabled()) return false;
		return true;
	}
}
