/*
 * Holds one cost profile's numbers: an hourly cost plus four change-effort rates and four
 * creation-effort rates, one for each complexity level. SPECCostsHandler fills one instance per
 * filter code from a COST element's attributes, and CostsConfigBuilder reads it back as nine
 * COST_CONFIG rows; a field that is never set stays 0.0.
 */
package com.brinorix.metricscompiler.cost;

public class CostSettings 
{
	/**
	 * Written as COST_VALUE_INDEX 0.
	 */
	private double cost;
	/**
	 * Change rates from low to very high map to COST_VALUE_INDEX 1 to 4 and creation rates to -1
	 * to -4, so a change at very high complexity is index 4 and a creation at very high complexity
	 * is index -4.
	 */
	private double lowComplexityChangeEffortRate,
		moderateComplexityChangeEffortRate,
		highComplexityChangeEffortRate, 
		veryHighComplexityChangeEffortRate,
		lowComplexityCreationEffortRate,
		moderateComplexityCreationEffortRate,
		highComplexityCreationEffortRate,
		veryHighComplexityCreationEffortRate;
	
	/**
	 * No value is range-checked, so negative or NaN numbers reach the output as they are.
	 */
	public double getCost() 
	{
		return cost;
	}
	
	public void setCost(double cost) 
	{
		this.cost = cost;
	}

	public double getLowComplexityChangeEffortRate() 
	{
		return lowComplexityChangeEffortRate;
	}
	
	public void setLowComplexityChangeEffortRate(double lowComplexityChangeEffortRate) 
	{
		this.lowComplexityChangeEffortRate = lowComplexityChangeEffortRate;
	}
	
	public double getModerateComplexityChangeEffortRate() 
	{
		return moderateComplexityChangeEffortRate;
	}
	
	public void setModerateComplexityChangeEffortRate(
			double moderateComplexityChangeEffortRate) 
	{
		this.moderateComplexityChangeEffortRate = moderateComplexityChangeEffortRate;
	}
	
	public double getHighComplexityChangeEffortRate() 
	{
		return highComplexityChangeEffortRate;
	}
	
	public void setHighComplexityChangeEffortRate(
			double highComplexityChangeEffortRate) 
	{
		this.highComplexityChangeEffortRate = highComplexityChangeEffortRate;
	}
	
	public double getVeryHighComplexityChangeEffortRate() 
	{
		return veryHighComplexityChangeEffortRate;
	}
	
	public void setVeryHighComplexityChangeEffortRate(
			double veryHighComplexityChangeEffortRate) 
	{
		this.veryHighComplexityChangeEffortRate = veryHighComplexityChangeEffortRate;
	}
	
	public double getLowComplexityCreationEffortRate() 
	{
		return lowComplexityCreationEffortRate;
	}
	
	public void setLowComplexityCreationEffortRate(
			double lowComplexityCreationEffortRate) 
	{
		this.lowComplexityCreationEffortRate = lowComplexityCreationEffortRate;
	}
	
	public double getModerateComplexityCreationEffortRate() 
	{
		return moderateComplexityCreationEffortRate;
	}
	
	public void setModerateComplexityCreationEffortRate(
			double moderateComplexityCreationEffortRate) 
	{
		this.moderateComplexityCreationEffortRate = moderateComplexityCreationEffortRate;
	}
	
	public double getHighComplexityCreationEffortRate() 
	{
		return highComplexityCreationEffortRate;
	}
	
	public void setHighComplexityCreationEffortRate(
			double highComplexityCreationEffortRate) 
	{
		this.highComplexityCreationEffortRate = highComplexityCreationEffortRate;
	}
	
	public double getVeryHighComplexityCreationEffortRate() 
	{
		return veryHighComplexityCreationEffortRate;
	}
	
	public void setVeryHighComplexityCreationEffortRate(
			double veryHighComplexityCreationEffortRate) 
	{
		this.veryHighComplexityCreationEffortRate = veryHighComplexityCreationEffortRate;
	}
}
