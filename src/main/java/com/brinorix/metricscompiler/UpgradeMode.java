/*
 * Defines the policies for merging factory metrics into customer settings; each predicate lists
 * the modes that switch on one step of MetricsUpgrader, so a new constant needs an answer in every
 * predicate.
 */
package com.brinorix.metricscompiler;

public enum UpgradeMode { 
	CONSERVATIVE,
	PROGRESSIVE, // May not return identical results since number of rules might increase
	EXTEND,
	CONSERVATIVE_REVERT_ZERO_WEIGHTS,
	FULL_IMPACT_RENEW,
	FULL_IMPACT_PRESERVE,
	NO_IMPACT_PRESERVE,
	NO_IMPACT_RENEW;

	/**
	 * Metrics created as new start inactive only in the two CONSERVATIVE modes.
	 */
	public boolean newRulesDisabled () {
		return (this == CONSERVATIVE || this == CONSERVATIVE_REVERT_ZERO_WEIGHTS);
	}
	
	public boolean forceDeactivation () {
		return (this == PROGRESSIVE || this == EXTEND || 
				this == FULL_IMPACT_PRESERVE || this == FULL_IMPACT_RENEW);
	}
	
	public boolean forceZeroWeights () {
		return (this == NO_IMPACT_PRESERVE || this == NO_IMPACT_RENEW);
	}
		
	/**
	 * The PRESERVE modes, EXTEND and both CONSERVATIVE modes keep customer thresholds; the other
	 * three take the factory's.
	 */
	public boolean preserveThresholds () {
		return (this == CONSERVATIVE || this == CONSERVATIVE_REVERT_ZERO_WEIGHTS || this == EXTEND ||
				this == NO_IMPACT_PRESERVE || this == FULL_IMPACT_PRESERVE);
	}
	
	public boolean mergeApplicableTechnologies () {
		return (this == EXTEND); 
	}
	
	/**
	 * When both metrics are technology-specific and neither this nor mergeApplicableTechnologies
	 * holds, the customer's technologies are kept.
	 */
	public boolean replaceApplicableTechnologies () {
		return (this == PROGRESSIVE || this == NO_IMPACT_RENEW || this == FULL_IMPACT_RENEW);
	}
	
	/**
	 * This, removeContributions and forceDetachment hold for the same six modes: all but the two
	 * CONSERVATIVE ones.
	 */
	public boolean addContributions () {
		return (this == PROGRESSIVE || this == EXTEND || 
				this == NO_IMPACT_PRESERVE || this == FULL_IMPACT_PRESERVE ||
				this == NO_IMPACT_RENEW || this == FULL_IMPACT_RENEW);
	}
	
	public boolean removeContributions () {
		return (this == PROGRESSIVE || this == EXTEND || 
				this == NO_IMPACT_PRESERVE || this == FULL_IMPACT_PRESERVE ||
				this == NO_IMPACT_RENEW || this == FULL_IMPACT_RENEW);
	}
	
	public boolean forceDetachment () {
		return (this == PROGRESSIVE || this == NO_IMPACT_PRESERVE || this == FULL_IMPACT_PRESERVE || 
				this == EXTEND || this == NO_IMPACT_RENEW || this == FULL_IMPACT_RENEW);
	}
	
	public boolean preserveWeightsAndCriticals () {
		return (this == CONSERVATIVE || this == CONSERVATIVE_REVERT_ZERO_WEIGHTS || 
				this == EXTEND || this == NO_IMPACT_PRESERVE || this == FULL_IMPACT_PRESERVE);
	}
	
	/**
	 * Consulted only when preserveWeightsAndCriticals is true, so FULL_IMPACT_RENEW gets factory
	 * weights anyway.
	 */
	public boolean revertZeroWeights () {
		return (this == CONSERVATIVE_REVERT_ZERO_WEIGHTS || this == FULL_IMPACT_RENEW || this == FULL_IMPACT_PRESERVE);
	}
	
	}
