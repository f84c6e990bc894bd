/*
 * Reads the technologies file back through SAX. For each `<metric>` it checks that the metric
 * exists and checks the filter label against INI. It learns labels INI does not know yet, then
 * records the filter code. When the document ends, it runs the quality-rule technology check over
 * everything collected.
 */
package com.brinorix.metricscompiler.masterfiles;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class IMPLTechnologiesHandler extends MasterHandler {
	
	IMPLTechnologiesHandler(Metrics metrics) {
		super(metrics);
	}
	
	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
		
       	XMLElementName element = XMLElementName.enumOf(localName);
       	switch (element) {

		case METRIC:
			try {
				String id = decode(atts, "id");
				String type = decode(atts, "type");
				metrics.findMetric(id, type);
				String filterCode = decode(atts, "filter");
				String filterLabel = decode(atts, "filterLabel");
				// A non-numeric filter throws NumberFormatException, which is wrapped into a
				// SAXException and stops the parse.
				Integer code = Integer.parseInt(filterCode);
				String expectedLabel = INI.getFilterLabel(code);
				if (!expectedLabel.equals(filterLabel)) {
					// When INI has only "NO LABEL" for the code, the label from the file is
					// adopted; any other mismatch is reported as an error.
					if ("NO LABEL".equals(expectedLabel))
						INI.setFilterLabel(code, filterLabel);
					else
						metrics.error("Metric " + id + ", filter label '" + filterLabel + "' does not match filter code '" + filterCode + "', expected " + expectedLabel);	
				}
				metrics.addTechnology(filterCode);			
			} catch(NumberFormatException x) {
				throw new SAXException(x);
			} catch(Exception x) {
				throw new SAXException(x);
			}
			break;
			
		default:
			break;
		}
    }
	
    @Override
    public void endDocument() throws SAXException {
    	// This runs after every element has been handled, so the check sees all the technologies
    	// recorded from the file.
    	metrics.checkQualityRuleTechnologies();
    }

}
