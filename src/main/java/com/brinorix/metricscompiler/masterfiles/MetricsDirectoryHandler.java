/*
 * Reads the metrics directory through SAX. Each `<metric>` is registered with addMetric and gets
 * its originalName, ignored and uuid properties. Its extern status is then decided. Metrics that
 * are not extern have their active and detached values checked against what their type allows.
 * Root elements are passed to decodeRootElement.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.pivot.Metric;

import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MetricsDirectoryHandler extends MasterHandler {
	
	MetricsDirectoryHandler(Metrics metrics) {
		super(metrics);
	}
	
	String uuid() {
		return "uuid:" + UUID.randomUUID();
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
		
       	XMLElementName element = XMLElementName.enumOf(localName);
       	switch (element) {

		case METRIC:
			try {
				// 1. Attributes
				String id = decode(atts, "id");
				String type = decode(atts, "type");
				// addMetric returning false marks the metric as already known; only unknown
				// metrics can be newly marked extern below.
				boolean metricInCache = !metrics.addMetric(id, type);
				metrics.setMetricProperty("originalName", decodeOptional(atts, "originalName"));
				Boolean extern = decodeOptionalBoolean(atts, "extern");
				Boolean active = decodeBoolean(atts, "active");
				Boolean detached = decodeBoolean(atts, "detached");
				Boolean ignored = decodeBoolean(atts, "ignored");
				metrics.setMetricProperty("ignored", ignored);
				metrics.setMetricProperty("uuid", decodeOptional(atts, "uuid"));
				
				// 2. Documentation placeholder
				metrics.setMetricProperty("originalDescription", "See Metric Documentation");
				
				// 3. Sanity checks
				if (metrics.isBase())
					metrics.setEnabled(false);
				// && binds tighter than ||. A metric is extern if it is flagged so, or if it is in
				// a base, or if it is in a plugin with an id below 1000000. For example, plugin id
				// 999999 is extern, while id 1000000 is extern only when flagged.
				extern = extern == Boolean.TRUE
						|| (Integer.valueOf(id) < 1000000) && metrics.isPlugin()
						|| metrics.isBase();
				// Types that can be activated need TRUE or FALSE; a missing value is reported and
				// defaults to active. Other types must say "N/A". Attachment types follow the same
				// rule for detached, which defaults to false.
				if (extern == false) {
					metrics.setExtern(false);
					if (Metric.isActivatedMetric(type)) {
						if (active == null)
							metrics.error("Metric " + id + " " + type + ", 'active' status must be TRUE or FALSE");
						metrics.setMetricProperty("active", active == null? true: active);
					} else {
						if (active != null)
							metrics.fatal("Metric " + id + " " + type + ", 'active' status must be 'N/A'");
					}
					if (Metric.isAttachmentMetric(type)) {
						if (detached == null)
							metrics.error("Metric " + id + " " + type + ", 'detached' status must be TRUE or FALSE");
						metrics.setMetricProperty("detached", detached == null? false: detached);
					} else {
						if (detached != null)
							metrics.fatal("Metric " + id + " " + type + ", 'detached' status must be 'N/A'");
					}
				} else if (!metricInCache) {
					metrics.setExtern(true);
					if (!metrics.isBase()) {
						if (active != null)
							metrics.warning("Metric " + id + " " + type + ", 'active' status should be 'N/A', because this metric is defined elsewhere");
						if (detached != null)
							metrics.warning("Metric " + id + " " + type + ", 'detached' status should be 'N/A', because this metric is defined elsewhere");
					}
				}
			} catch(NumberFormatException x) {
				throw new SAXException(x);
			} catch(Exception x) {
				throw new SAXException(x);
			}
			break;
			
		// Both root names reach decodeRootElement, which changes the model type only for METRICS.
		case ROOT: case METRICS:
       		decodeRootElement(localName);
       		break;

		default:
			break;
		}
    }

}
