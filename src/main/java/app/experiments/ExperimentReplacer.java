package app.experiments;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import analytics.AnalyticsApi;

import provider.AnalyticsProvider;

/**
 * Applies a list of experiments to the analytics framework as conditional user properties
 * for a given origin.
 */
public class ExperimentReplacer {

    /**
     * Resolved on every call rather than cached, so each use sees whatever instance the provider
     * currently returns.
     */
    private final AnalyticsProvider<AnalyticsApi> provider;
    private final String origin;
    /**
     * Null until first read; getMaxProperties fills it once and reuses it for the life of this
     * object.
     */
    private Integer maxProperties;

    /**
     * Creates an instance of {@link ExperimentReplacer} with a given {@link AnalyticsApi}.
     *
     * @param provider An {@link AnalyticsApi} provider.
     * @param origin   The origin to which experiments are going to be applied.
     */
    public ExperimentReplacer(Context context, AnalyticsProvider<AnalyticsApi> provider, String origin) {
        this.provider = provider;
        this.origin = origin;
        this.maxProperties = null;
    }


    /**
     * Replaces the stored experiments with the given ones.
     *
     * @param rawExperiments List of experiments, each given as a map of string values.
     * @throws AnalyticsException if the SDK is not available or an experiment cannot be parsed
     */
    public void setReplacementExperiments(List<Map<String, String>> rawExperiments) throws AnalyticsException {
        // The availability check runs before the null check, so a missing SDK is reported even
        // when the list is also null.
        checkAvailable();

        if (rawExperiments == null) {
            throw new IllegalArgumentException("The replacementExperiments list is null.");
        }
        // Every map is parsed before anything is applied, so one bad entry throws and leaves the
        // stored properties unchanged.
        applyExperiments(parseExperiments(rawExperiments));
    }


    /**
     * Converts the raw experiment maps to {@link ExperimentInfo} objects.
     *
     * @param rawExperiments List of maps used to define experiments
     * @return A list (experimentList) of {@link ExperimentInfo} to be processed and handled by the Api
     * @throws AnalyticsException if an error occurs while parsing the maps
     */
    private static List<ExperimentInfo> parseExperiments(List<Map<String, String>> rawExperiments)
            throws AnalyticsException {
        List<ExperimentInfo> experimentList = new ArrayList<>();
        for (Map<String, String> experiment : rawExperiments) {
            experimentList.add(ExperimentInfo.fromMap(experiment));
        }
        return experimentList;
    }


    /**
     * Applies experiments to the Analytics SDK, persisting the requested experiments and purging
     * old ones or cleaning all experiments if a empty list is provided.
     *
     * @param experiments List of {@link ExperimentInfo} to be applied.
     * @throws AnalyticsException if an error occurs while applying the experiments.
     */
    private void applyExperiments(List<ExperimentInfo> experiments)
            throws AnalyticsException {
        // An empty list is treated as a request to clear every stored experiment for the origin,
        // not as a no-op.
        if (experiments.isEmpty()) {
            clearAll();
        } else {
            Set<String> newExperimentIds = new HashSet<>();
            for (ExperimentInfo experiment : experiments) {
                newExperimentIds.add(experiment.getExperimentId());
            }

            List<AnalyticsApi.ConditionalProperty> storedProperties = loadStoredProperties();
            Set<String> storedExperimentIds = new HashSet<>();
            for (AnalyticsApi.ConditionalProperty property : storedProperties) {
                storedExperimentIds.add(property.name);
            }

            // Get a list of properties that are already saved but should not be
            Collection<AnalyticsApi.ConditionalProperty> obsoleteProperties =
                    excludeNamedProperties(storedProperties, newExperimentIds);

            // Remove properties that should not be there anymore
            clearProperties(obsoleteProperties);

            // Only store properties that are not already stored
            Collection<ExperimentInfo> newExperiments =
                    excludeNamedExperiments(experiments, storedExperimentIds);
            // Only IDs that are not already stored are written. For example, stored {A,B} and
            // requested {B,C} clears A and adds only C.
            storeExperiments(newExperiments);
        }
    }

    /**
     * A facility method that checks if the local instances hold valid references to the Analytics SDK.
     *
     * @throws AnalyticsException if the Analytics SDK is not available.
     */
    private void checkAvailable()
            throws AnalyticsException {
        // The provider returning null is the only unavailability signal, and every later
        // provider.get() call assumes this check passed.
        if (provider.get() == null) {
            throw new AnalyticsException(
                    "The Analytics SDK is not available. Please check that the Analytics SDK is included in your app dependencies.");
        }
    }

    /**
     * Clears all previously set experiment ids for the given origin.
     *
     * @throws AnalyticsException if an error occurs while clearing properties.
     */
    public void clearAll()
            throws AnalyticsException {
        checkAvailable();
        clearProperties(loadStoredProperties());
    }

    /**
     * Removes a list of experiments.
     *
     * @param properties All the {@link AnalyticsApi.ConditionalProperty} instances to be removed.
     */
    private void clearProperties(Collection<AnalyticsApi.ConditionalProperty> properties) {
        for (AnalyticsApi.ConditionalProperty property : properties) {
            clearProperty(property.name);
        }
    }

    /**
     * Clears a specific property.
     *
     * @param name The name of the property to be removed.
     */
    private void clearProperty(String name) {
        // Clears by name alone; no event name or parameters are passed.
        provider.get().clearConditionalUserProperty(name, null, null);
    }

    /**
     * Fetches the properties that have been previously set for the origin from the
     * analytics framework.
     *
     * @return A list of {@link AnalyticsApi.ConditionalProperty} instances.
     */
    private List<AnalyticsApi.ConditionalProperty> loadStoredProperties() {
        // The empty string is passed as the name prefix, so all conditional properties for the
        // origin are loaded.
        return provider.get().getConditionalProperties(origin, "");
    }

    /**
     * Iterates over a list of properties in {@code properties} and subtracts properties whose names
     * are present on another list {@code names}.
     *
     * @param properties The list to be iterated over and filtered.
     * @param names      A list of keys naming the properties to be exclued.
     * @return The list of properties minus those whose key matches an element in {@code names}.
     */
    private ArrayList<AnalyticsApi.ConditionalProperty> excludeNamedProperties(
            List<AnalyticsApi.ConditionalProperty> properties, Set<String> names) {
        ArrayList<AnalyticsApi.ConditionalProperty> newProperties = new ArrayList<>();
        for (AnalyticsApi.ConditionalProperty property : properties) {
            if (!names.contains(property.name)) {
                newProperties.add(property);
            }
        }
        return newProperties;
    }

    /**
     * Iterates over a list of {@code experiments} excluding those which
     * names are included in the {@code names} list.
     *
     * @param experiments The list of experiments to be iterated.
     * @param names       The names of the experiments to be excluded.
     * @return The list of experiments excluding those whose keys match an element in {@code names}.
     */
    private ArrayList<ExperimentInfo> excludeNamedExperiments(
            List<ExperimentInfo> experiments, Set<String> names) {
        ArrayList<ExperimentInfo> newExperiments = new ArrayList<>();
        for (ExperimentInfo experiment : experiments) {
            if (!names.contains(experiment.getExperimentId())) {
                newExperiments.add(experiment);
            }
        }

        return newExperiments;
    }

    /**
     * Determines the maximum number of user properties that can be set for the analytics framework.
     *
     * @return The maximum number of user properties that can be set for the analytics framework.
     */
    private int getMaxProperties() {
        if (maxProperties == null) {
            // Fetched lazily and once per instance; a later change in the framework limit is not
            // seen.
            maxProperties = provider.get().getMaxUserProperties(origin);
        }

        return maxProperties;
    }

    /**
     * Persists a set of experiments by setting conditionally set user properties in the analytics framework.
     *
     * @param experiments All the experiments to be stored.
     */
    private void storeExperiments(Collection<ExperimentInfo> experiments) {
        // Seeded with the stored properties after obsolete ones were cleared, so the oldest
        // entries sit at the head and are evicted first.
        Deque<AnalyticsApi.ConditionalProperty> propertyBuffer =
                new ArrayDeque<>(loadStoredProperties());
        int maxProperties = getMaxProperties();
        for (ExperimentInfo experiment : experiments) {
            // Drop the oldest properties while the limit is reached.
            while (propertyBuffer.size() >= maxProperties) {
                clearProperty(propertyBuffer.pollFirst().name);
            }
            AnalyticsApi.ConditionalProperty conditionalProperty = experiment.toConditionalProperty(origin);
            setProperty(conditionalProperty);
            propertyBuffer.offer(conditionalProperty);
        }
    }

    /**
     * Sets a {@link AnalyticsApi.ConditionalProperty} in the analytics framework.
     *
     * @param conditionalProperty the property to be set.
     */
    private void setProperty(AnalyticsApi.ConditionalProperty conditionalProperty) {
        provider.get().setConditionalProperty(conditionalProperty);
    }
}
