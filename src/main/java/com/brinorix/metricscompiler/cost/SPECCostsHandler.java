/*
 * Parses COST elements of a master file into CostSettings keyed by filter code, putting them in
 * the map from metrics.getCosts(), the same accessor CostsConfigBuilder reads when writing the
 * data file. Each element also carries a filterLabel, which is checked against the label INI holds
 * for its code. Only COST elements are handled here.
 */
package com.brinorix.metricscompiler.cost;

import com.brinorix.metricscompiler.INI;
import com.brinorix.metricscompiler.Metrics;
import com.brinorix.metricscompiler.masterfiles.MasterHandler;
import com.brinorix.metricscompiler.masterfiles.XMLElementName;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SPECCostsHandler extends MasterHandler
{	
	Map<Integer, CostSettings> costs;

	public SPECCostsHandler(Metrics metrics) 
	{
		super(metrics);
		costs = metrics.getCosts();
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException 
	{
		switch(XMLElementName.enumOf(localName))
		{
		case COST:
			try
			{
				CostSettings costSettings = new CostSettings();
				
				costSettings.setCost(decodeDouble(atts, "cost"));
				costSettings.setLowComplexityChangeEffortRate(decodeDouble(atts, "lowComplexityChangeEffortRate"));
				costSettings.setModerateComplexityChangeEffortRate(decodeDouble(atts, "moderateComplexityChangeEffortRate"));
				costSettings.setHighComplexityChangeEffortRate(decodeDouble(atts, "highComplexityChangeEffortRate"));
				costSettings.setVeryHighComplexityChangeEffortRate(decodeDouble(atts, "veryHighComplexityChangeEffortRate"));
				
				costSettings.setLowComplexityCreationEffortRate(decodeDouble(atts, "lowComplexityCreationEffortRate"));
				costSettings.setModerateComplexityCreationEffortRate(decodeDouble(atts, "moderateComplexityCreationEffortRate"));
				costSettings.setHighComplexityCreationEffortRate(decodeDouble(atts, "highComplexityCreationEffortRate"));
				costSettings.setVeryHighComplexityCreationEffortRate(decodeDouble(atts, "veryHighComplexityCreationEffortRate"));
								
				Integer filterCode = decodeInteger(atts, "filter");
				String filterLabel = decode(atts, "filterLabel");
				
				String expectedLabel = INI.getFilterLabel(filterCode);
				// When INI has no label yet for this code (NO LABEL), the label from the file is
				// recorded; any other mismatch is reported through metrics.error, and the settings
				// are stored either way.
				if(expectedLabel.equals(filterLabel) == false)
				{
					if("NO LABEL".equals(expectedLabel) == true)
						INI.setFilterLabel(filterCode, filterLabel);					
					else
						metrics.error("filter label '" + filterLabel + "' does not match filter code '" + filterCode + "', expected " + expectedLabel);
				}
				
				// A repeated filter code replaces the settings stored earlier.
				costs.put(filterCode, costSettings);
			}
			catch (Exception e)
			{
				// Any exception raised while decoding or checking is wrapped in SAXException, the
				// one checked type startElement may throw.
				throw new SAXException(e);
			}
			break;
		}
	}
}
