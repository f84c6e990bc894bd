/*
 * Merges a factory set of metrics into a customer set, both keyed by metric id, under a policy
 * chosen by UpgradeMode. merge builds an upgrader over the two maps and runs its steps in a fixed
 * order. First, factory metrics that are missing or out of step on the customer side are copied
 * in, and for a non-plugin factory, customer metrics the factory dropped are removed. Next, the
 * remaining customer metrics take factory contributors, thresholds, technologies, parameters,
 * implementation and documentation, and last, in the no-impact modes, new or zero-weighted metrics
 * get zero weights everywhere. The cloneMetrics and newMetrics sets carry state between these
 * steps.
 */
package com.brinorix.metricscompiler;

import com.brinorix.metricscompiler.pivot.Contributor;
import com.brinorix.metricscompiler.pivot.Metric;
import com.brinorix.metricscompiler.pivot.MetricType;
import com.brinorix.metricscompiler.pivot.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Single-use: the two id sets grow during one merge and are never cleared, so each merge call
 * builds a fresh instance.
 */
public class MetricsUpgrader {
    /**
     * The constructor stores the caller's maps as they are, so every put and remove below lands in
     * them.
     */
    Map<Integer, Metric> customerSettings = null;
    Map<Integer, Metric> factorySettings = null;
    /**
     * Ids whose customer metric was replaced by a factory copy in this run, whether created as new
     * or copied over a type mismatch; mergeProperties skips them since they already hold factory
     * values.
     */
    Set<Integer> cloneMetrics = new HashSet<Integer>();
    /**
     * Ids created as new metrics, always also in cloneMetrics; setZeroWeights starts its disable
     * set from them.
     */
    Set<Integer> newMetrics = new HashSet<Integer>();

    protected MetricsUpgrader(Map<Integer, Metric> customerSettings, Map<Integer, Metric> factorySettings) {
        this.customerSettings = customerSettings;
        this.factorySettings = factorySettings;
    }

    /**
     * isConservative must be non-null because it is unboxed; true selects CONSERVATIVE and false
     * selects PROGRESSIVE.
     */
    public static void merge(final Metrics customerSettings, final Metrics factorySettings, final Boolean isConservative) {
        final UpgradeMode mode = isConservative ? UpgradeMode.CONSERVATIVE : UpgradeMode.PROGRESSIVE;
        merge(customerSettings, factorySettings, mode);
    }

    public static void merge(final Metrics customerSettings, final Metrics factorySettings, final UpgradeMode mode) {
        final MetricsUpgrader upgrader = new MetricsUpgrader (customerSettings.getMap(), factorySettings.getMap());
        // A plugin factory only adds or refreshes metrics; a full factory also removes customer
        // metrics it no longer ships.
        if (factorySettings.isPlugin()) upgrader.addFragmentMetrics(mode);
        else upgrader.addMetrics(mode);
        // Property merging must follow the add step so it can tell copied metrics apart, and zero
        // weights come last so they override any weight the merge restored or added.
        upgrader.mergeProperties(mode);
        upgrader.setZeroWeights(mode);
    }

    /**
     * Copies a factory metric in as new; in the two CONSERVATIVE modes the copy starts inactive,
     * and its id is recorded for the zero-weight pass.
     */
    private Metric createMetric(final Metric factoryMetric, final UpgradeMode mode) {
        final Metric customerMetric = copyMetric(factoryMetric, mode);
        if (mode.newRulesDisabled()) customerMetric.setActive(false);
        newMetrics.add(factoryMetric.getId());
        return (customerMetric);
    }

    /**
     * Copies a factory metric into the customer map under its id, replacing any entry already
     * there, and rebuilds its contributors so they point at customer-side metrics.
     */
    private Metric copyMetric(final Metric factoryMetric, final UpgradeMode mode) {
        final Metric customerMetric = new Metric (factoryMetric);
        final int metricId = factoryMetric.getId();
        // The copy is registered before its contributors are walked, so a contributor chain that
        // leads back to this id finds it in the map and the recursion ends.
        customerSettings.put(metricId, customerMetric);
        cloneMetrics.add(metricId);
        final Double[] factoryThresholds = factoryMetric.getThresholds();
        // Only the first four thresholds are copied, into a new array, so the factory metric must
        // have at least four and the two metrics do not share an array.
        final Double[] customerThresholds = new Double[] {factoryThresholds[0], factoryThresholds[1], factoryThresholds[2], factoryThresholds[3]};
        customerMetric.setThresholds(customerThresholds);
        final Collection<Contributor> factoryContributors = factoryMetric.getAllContributors();
        // Contributors are re-added against customer metrics; one missing on the customer side is
        // itself created as new, recursively, e.g. copying metric 10 whose contributor 20 is
        // absent also creates 20 and marks it new.
        customerMetric.resetContributors();
        for (final Contributor c: factoryContributors) {
            final int contributorMetricId = c.getMetric().getId();
            Metric contributingMetric = customerSettings.get(contributorMetricId);
            if (contributingMetric == null) contributingMetric = createMetric(c.getMetric(), mode);
            customerMetric.putContributor(c.getIndex(), c.getWeight(), c.getCritical(), contributingMetric);
        }
        // A fresh TreeSet keeps the technology ids sorted and apart from the factory's set.
        customerMetric.setTechnologies(new TreeSet<Integer>());
        for (final Integer t: factoryMetric.getTechnologies()) {
            customerMetric.addTechnology(t);
        }
        return (customerMetric);
    }

    /**
     * Ensures each regular factory metric has a customer counterpart: absent ones are created,
     * ones the customer detached while the factory did not are recreated, and ones of another
     * metric type are copied over.
     */
    void addFragmentMetrics (final UpgradeMode mode) {
        for (final Map.Entry<Integer, Metric> e: factorySettings.entrySet()) {
            final Integer metricId = e.getKey();
            final Metric factoryMetric = e.getValue();
            if (!factoryMetric.isRegular()) continue;
            Metric customerMetric = customerSettings.get(metricId);
            if (customerMetric == null) {
                customerMetric = createMetric(factoryMetric, mode);
            }
            // The replacement counts as new, so it may start inactive and be zero-weighted later.
            if (customerMetric.isDetached() == Boolean.TRUE && factoryMetric.isDetached() == Boolean.FALSE) {
                // The previous fragment was manually disconnected
                customerMetric = createMetric(factoryMetric, mode);
                continue;
            }
            // Unlike createMetric, this copy is neither recorded as new nor forced inactive.
            if (customerMetric.getMetricType() != factoryMetric.getMetricType()) {
                customerMetric = copyMetric(factoryMetric, mode);
                continue;
            }
        }
    }

    /**
     * After adding, drops regular customer metrics that the factory lacks or marks extern,
     * together with every contributor link to them.
     */
    void addMetrics (final UpgradeMode mode) {
        addFragmentMetrics(mode);
        final Set<Integer> metricsToRemove = new HashSet<Integer>();
        for (final Map.Entry<Integer, Metric> e: customerSettings.entrySet()) {
            final Metric customerMetric = e.getValue();
            if (!customerMetric.isRegular()) continue;
            final Integer metricId = e.getKey();
            final Metric factoryMetric = factorySettings.get(metricId);
            if (factoryMetric == null || factoryMetric.isExtern()) {
                // Only ids below 1500000 are removed: a customer metric 1200 missing from the
                // factory goes, while 1600000 stays.
                if (metricId < 1500000) metricsToRemove.add(metricId);
            }
        }
        // Links are cut on every customer metric, regular or not, so nothing keeps pointing at a
        // removed metric; ids are gathered first and removed after the contributor walk.
        for (final Map.Entry<Integer, Metric> e: customerSettings.entrySet()) {
            final Set<Integer> contributorsToRemove = new HashSet<Integer>();
            final Metric customerMetric = e.getValue();
            for (final Contributor contributor: customerMetric.getAllContributors()) {
                final int id = contributor.getMetric().getId();
                if (metricsToRemove.contains(id)) contributorsToRemove.add(id);
            }
            for (final Integer metricId: contributorsToRemove) {
                customerMetric.removeContributorByMetricId(metricId);
            }
        }
        // Entries leave the map only after both walks, so the map is never changed while its entry
        // set is iterated.
        for (int metricId: metricsToRemove) {
            customerSettings.remove(metricId);
        }
    }

    /**
     * Updates only regular customer metrics not copied in this run whose factory counterpart
     * exists and is not extern; all others keep their values.
     */
    private void mergeProperties(final UpgradeMode mode) {
        for (final Map.Entry<Integer, Metric> e: customerSettings.entrySet()) {
            final Metric customerMetric = e.getValue();
            if (!customerMetric.isRegular()) continue;
            final Metric factoryMetric = factorySettings.get(e.getKey());
            if (!cloneMetrics.contains(customerMetric.getId()) && factoryMetric != null && !factoryMetric.isExtern()) {
                mergeDeactivation(customerMetric, factoryMetric, mode);
                mergeContributors(customerMetric, factoryMetric, mode);
                // For example, CONSERVATIVE keeps the customer's thresholds while PROGRESSIVE
                // takes the factory's.
                final Double[] newThresholds = mode.preserveThresholds() ? customerMetric.getThresholds() : factoryMetric.getThresholds();
                customerMetric.setThresholds(newThresholds);
                final Set<Integer> factoryTechnologies = factoryMetric.getTechnologies();
                // The mode decides only when both sides are technology-specific: EXTEND unions the
                // factory set into the customer's, PROGRESSIVE and the two RENEW modes replace it,
                // and the rest keep the customer's set.
                if (customerMetric.isTechnologySpecific() && factoryMetric.isTechnologySpecific()) {
                    if (mode.mergeApplicableTechnologies()) customerMetric.getTechnologies().addAll(factoryTechnologies);
                    else if (mode.replaceApplicableTechnologies()) customerMetric.setTechnologies(factoryTechnologies);
                } else customerMetric.setTechnologies(factoryTechnologies);  // factory has precedence
                mergeParameters(customerMetric, factoryMetric);
                mergeImplementation(customerMetric, factoryMetric);
                mergeDocumentation(customerMetric, factoryMetric);
            }
        }
    }

    /**
     * Only ever deactivates: a factory-inactive metric is switched off in the forcing modes, and
     * an inactive customer metric is never switched back on here.
     */
    private void mergeDeactivation(final Metric customerMetric, final Metric factoryMetric, 
                                   final UpgradeMode mode) {
        if (!factoryMetric.isActive() && mode.forceDeactivation()) 
            customerMetric.setActive(false);
    }

    /**
     * Reconciles the customer metric's links with the factory's in four ordered steps, each gated
     * by the mode: detach, drop links the factory lacks, rewrite weights, then add links only the
     * factory has.
     */
    private void mergeContributors (final Metric customerMetric, final Metric factoryMetric,
                                    final UpgradeMode mode) {
        if (mode.forceDetachment()) {
            for (Iterator<Contributor> it = customerMetric.getAllContributors().iterator(); it.hasNext();) {
                Contributor contributor = it.next();
                final Metric targetContributingMetric = contributor.getMetric();
                final Integer targetId = targetContributingMetric.getId();
                final Metric factoryContributorMetric = factorySettings.get(targetId);
                // The customer-side contributing metric is flagged detached and its link is
                // removed through the iterator rather than the collection behind the loop.
                if (factoryContributorMetric != null && factoryContributorMetric.isDetached()) {
                    targetContributingMetric.setDetached(true);
                    it.remove();
                }
            }
        }
        if (mode.removeContributions()) {
            for (Iterator<Contributor> it = customerMetric.getAllContributors().iterator(); it.hasNext();) {
                Contributor contributor = it.next();
                final Metric targetContributingMetric = contributor.getMetric();
                final Integer targetId = targetContributingMetric.getId();
                // Links match by contributing metric id, so a customer link to id 42 survives only
                // if the factory metric also lists id 42.
                if (factoryMetric.getContributorByMetricId(targetId) == null) it.remove();
            }
        }
        // PROGRESSIVE and the RENEW modes take index, weight and criticality from the factory for
        // every link still present after the removals above.
        if (!mode.preserveWeightsAndCriticals()) {
            for (final Contributor contributor: factoryMetric.getAllContributors()) {
                final Integer targetId = contributor.getMetric().getId();
                final Metric customerContributingMetric = customerSettings.get(targetId);
                if (customerContributingMetric == null) continue;
                if (customerMetric.getContributorByMetricId(targetId) == null) continue;   // Skip removed contributors
                customerMetric.putContributor(contributor.getIndex(), contributor.getWeight(), contributor.getCritical(), customerContributingMetric);
            }
        } else if (mode.revertZeroWeights()) {
            for (final Contributor contributor: factoryMetric.getAllContributors()) {
                final Integer targetId = contributor.getMetric().getId();
                final Metric customerContributingMetric = customerSettings.get(targetId);
                if (customerContributingMetric == null) continue;
                final Contributor customerContributor = customerMetric.getContributorByMetricId(targetId);
                if (customerContributor == null) continue;   // Skip removed contributors
                if (customerContributor.getWeight() != 0) continue;
                customerMetric.putContributor(contributor.getIndex(), contributor.getWeight(), contributor.getCritical(), customerContributingMetric);
            }
        }
        // A factory link is added only when its target already exists in the customer map; links
        // already present keep what the steps above left.
        if (mode.addContributions()) {
            for (final Contributor contributor: factoryMetric.getAllContributors()) {
                final Metric factoryContributorMetric = contributor.getMetric();
                final Integer targetId = factoryContributorMetric.getId();
                final Metric targetContributingMetric = customerSettings.get(targetId);
                if (targetContributingMetric == null) continue;
                if (customerMetric.getContributorByMetricId(targetId) != null) continue;  // Already present
                customerMetric.putContributor(contributor.getIndex(), contributor.getWeight(), contributor.getCritical(), targetContributingMetric);
            }
        }
    }

    /**
     * In the NO_IMPACT modes, gives new metrics and any metric weighted 0 under some parent a
     * weight of 0 under every parent.
     */
    void setZeroWeights(final UpgradeMode mode) {
        if (!mode.forceZeroWeights()) return;
        final Set<Integer> metricsToDisable = new HashSet<Integer>(newMetrics);
        for (final Map.Entry<Integer, Metric> e: customerSettings.entrySet()) {
            final Metric customerMetric = e.getValue();
            if (!customerMetric.isRegular()) continue;
            for (final Contributor contributor:customerMetric.getAllContributors()) {
                final Metric customerContributingMetric = contributor.getMetric();
                final Integer targetId = customerContributingMetric.getId();
                if (contributor.getWeight() == 0) metricsToDisable.add(targetId);
            }
        }
        // The disable set is complete before this second walk, so map order does not matter; e.g.
        // new metric 7 weighted 5 under metric 3 ends at weight 0, non-critical.
        for (final Map.Entry<Integer, Metric> e: customerSettings.entrySet()) {
            final Metric customerMetric = e.getValue();
            if (!customerMetric.isRegular()) continue;
            for (final Contributor contributor: customerMetric.getAllContributors()) {
                final Metric customerContributingMetric = contributor.getMetric();
                final Integer targetId = customerContributingMetric.getId();
                // Technical criteria keep their weights even when in the set.
                if (metricsToDisable.contains(targetId) && customerContributingMetric.getMetricType() != MetricType.TECHNICAL_CRITERION) {
                    customerMetric.putContributor(contributor.getIndex(), 0, false, customerContributingMetric);
                }
            }
        }
    }

    /**
     * Takes implementations and six properties from the factory unconditionally; a missing integer
     * property is passed on as null instead of keeping the customer's value.
     */
    static void mergeImplementation(final Metric customerMetric, final Metric factoryMetric) {
        customerMetric.setImplementationsFrom(factoryMetric);
        customerMetric.setAnyProperty("scopeID", factoryMetric.getIntegerProperty("scopeID", null));
        customerMetric.setAnyProperty("propertyID", factoryMetric.getIntegerProperty("propertyID", null));
        final Object newPrecedence = factoryMetric.getAnyProperty("executionPrecedenceConstraint");
        customerMetric.setAnyProperty("executionPrecedenceConstraint", newPrecedence);
        customerMetric.setAnyProperty("xxl", factoryMetric.getAnyProperty("xxl"));
        customerMetric.setAnyProperty("unify", factoryMetric.getAnyProperty("unify"));
        customerMetric.setAnyProperty("executionLocation", factoryMetric.getStringProperty("executionLocation"));
    }

    /**
     * Starts from the factory's parameters and keeps customer filter values only where index, type
     * and technology all match; everything else takes the factory's values.
     */
    void mergeParameters(final Metric customerMetric, final Metric factoryMetric) {
        final Map<Integer, Parameter> factoryParameters = factoryMetric.copyAllParameters();
        for (final Parameter factoryParameter: factoryParameters.values()) {
            final int index = factoryParameter.getIndex();
            final Parameter customerParameter = customerMetric.getParameterAt(index);
            if (customerParameter == null) continue;
            // A parameter whose type changed takes the factory values outright.
            if (!factoryParameter.getType().equals(customerParameter.getType())) continue;
            final Map<Integer, ArrayList<Object>> customerFilters = customerParameter.getFilters();
            final Map<Integer, ArrayList<Object>> factoryFilters = factoryParameter.getFilters();
            for (final Map.Entry<Integer, ArrayList<Object>> customerFilter:customerFilters.entrySet()) {
                final int technology =  customerFilter.getKey();
                if (!factoryFilters.containsKey(technology)) continue;
                final ArrayList<Object> factoryValues = factoryFilters.get(technology);
                // Multi-valued example: factory [a, b] and customer [b, c] give [a, b, c], and
                // removeAll trims the customer's own list to [c] along the way; a single-valued
                // filter takes the customer's list as it is.
                if (factoryParameter.isMultiple()) {
                    // Append customer values missing from the factory values
                    final ArrayList<Object> customerValues = customerFilter.getValue();
                    customerValues.removeAll(factoryValues);
                    factoryValues.addAll(customerValues);
                } else factoryFilters.put(technology, customerFilter.getValue());
            }
        }
        // The merged map holds entries only for the factory's parameter indexes.
        customerMetric.setParameters(factoryParameters);
    }

    static void mergeDocumentation(final Metric customerMetric, final Metric factoryMetric) {  // Translations are not overwritten if the factory value is empty
        // Result type and English text come from the factory even when empty; only the other three
        // languages are guarded.
        customerMetric.setResultType(factoryMetric.getResultType());
        final Map<String, String> englishDocumentation = factoryMetric.getEnglishDocumentation();
        customerMetric.setEnglishDocumentation(englishDocumentation);
        final Map<String, String> germanDocumentation = factoryMetric.getGermanDocumentation();
        if (!germanDocumentation.isEmpty()) customerMetric.setGermanDocumentation(germanDocumentation);
        final Map<String, String> italianDocumentation = factoryMetric.getItalianDocumentation();
        if (!italianDocumentation.isEmpty()) customerMetric.setItalianDocumentation(italianDocumentation);
        final Map<String, String> frenchDocumentation = factoryMetric.getFrenchDocumentation();
        if (!frenchDocumentation.isEmpty()) customerMetric.setFrenchDocumentation(frenchDocumentation);
    }

    }
