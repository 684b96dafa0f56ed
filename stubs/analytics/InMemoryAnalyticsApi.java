// Stand-in for the analytics framework, which can't be had here: keeps the properties in memory.
package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link AnalyticsApi} that keeps the properties of each origin in the order they were set.
 */
public class InMemoryAnalyticsApi implements AnalyticsApi {

    private final Map<String, LinkedHashMap<String, ConditionalProperty>> propertiesByOrigin = new HashMap<>();
    private final int maxUserProperties;

    /**
     * Creates an empty store.
     *
     * @param maxUserProperties The limit reported by {@link #getMaxUserProperties(String)}.
     */
    public InMemoryAnalyticsApi(int maxUserProperties) {
        this.maxUserProperties = maxUserProperties;
    }

    @Override
    public List<ConditionalProperty> getConditionalProperties(String origin, String propertyNamePrefix) {
        List<ConditionalProperty> result = new ArrayList<>();
        for (ConditionalProperty property : propertiesByOrigin.getOrDefault(origin, new LinkedHashMap<>()).values()) {
            if (property.name.startsWith(propertyNamePrefix)) {
                result.add(property);
            }
        }
        return result;
    }

    @Override
    public void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams) {
        for (Map<String, ConditionalProperty> properties : propertiesByOrigin.values()) {
            properties.remove(userPropertyName);
        }
    }

    @Override
    public void setConditionalProperty(ConditionalProperty property) {
        Map<String, ConditionalProperty> properties =
                propertiesByOrigin.computeIfAbsent(property.origin, origin -> new LinkedHashMap<>());
        // Removed first so that setting a name again moves it to the end, as the newest.
        properties.remove(property.name);
        properties.put(property.name, property);
    }

    @Override
    public int getMaxUserProperties(String origin) {
        return maxUserProperties;
    }
}
