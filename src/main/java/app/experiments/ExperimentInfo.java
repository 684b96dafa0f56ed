package app.experiments;

import java.util.Map;

import analytics.AnalyticsApi;

/**
 * One experiment read from a map of string values, ready to be set as a conditional user property.
 */
public class ExperimentInfo {

    /**
     * All six fields are set once in the constructor and never change.
     */
    private final String experimentId;
    private final String variantId;
    // Null when absent, so the property applies without waiting for an event.
    private final String triggerEvent;
    // Epoch milliseconds; 0 when absent, like the two durations below.
    private final long experimentStartTime;
    private final long triggerTimeoutMillis;
    private final long timeToLiveMillis;

    /**
     * Private, so instances come only from fromMap.
     */
    private ExperimentInfo(String experimentId, String variantId, String triggerEvent,
                           long experimentStartTime, long triggerTimeoutMillis, long timeToLiveMillis) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.triggerEvent = triggerEvent;
        this.experimentStartTime = experimentStartTime;
        this.triggerTimeoutMillis = triggerTimeoutMillis;
        this.timeToLiveMillis = timeToLiveMillis;
    }

    /**
     * Reads an experiment from a map.
     *
     * @param map Values keyed by "experimentId" and "variantId", and optionally "triggerEvent",
     *            "experimentStartTime" (epoch milliseconds), "triggerTimeoutMillis" and "timeToLiveMillis".
     * @return The experiment.
     * @throws AnalyticsException if the experiment id or variant id is missing, or a number does not parse.
     */
    public static ExperimentInfo fromMap(Map<String, String> map) throws AnalyticsException {
        String experimentId = map.get("experimentId");
        String variantId = map.get("variantId");
        // Only these two keys are required. Every other key may be absent, so a map holding just
        // the ids still yields an experiment.
        if (experimentId == null || variantId == null) {
            // The message includes the whole map, so the keys that were present show up in the
            // error.
            throw new AnalyticsException("The experiment map lacks experimentId or variantId: " + map);
        }
        return new ExperimentInfo(experimentId, variantId, map.get("triggerEvent"),
                parseLong(map, "experimentStartTime"), parseLong(map, "triggerTimeoutMillis"),
                parseLong(map, "timeToLiveMillis"));
    }

    // Epoch milliseconds, the unit of the property's creation timestamp.
    private static long parseLong(Map<String, String> map, String key) throws AnalyticsException {
        String value = map.get(key);
        // An absent key gives 0 rather than an error. A present but unparsable value throws
        // instead.
        if (value == null) {
            return 0;
        }
        try {
            // Only a plain decimal integer parses. For example, "1500" gives 1500, while "1.5" or
            // " 1500" throws.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new AnalyticsException("The experiment value " + key + " is not a number: " + value, e);
        }
    }

    /**
     * @return The experiment id, which names the conditional user property.
     */
    public String getExperimentId() {
        return experimentId;
    }

    /**
     * Builds the conditional user property that applies this experiment.
     *
     * @param origin The origin the property is set for.
     * @return A property named after the experiment id, valued with the variant id.
     */
    public AnalyticsApi.ConditionalProperty toConditionalProperty(String origin) {
        // Every value is copied as read, so the zeros and null from absent keys reach the property
        // unchanged.
        AnalyticsApi.ConditionalProperty property = new AnalyticsApi.ConditionalProperty();
        property.origin = origin;
        property.name = experimentId;
        property.value = variantId;
        property.triggerEventName = triggerEvent;
        property.creationTimestamp = experimentStartTime;
        property.triggerTimeout = triggerTimeoutMillis;
        property.timeToLive = timeToLiveMillis;
        return property;
    }
}
