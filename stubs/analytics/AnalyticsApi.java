// Stand-in for the analytics framework's API, which can't be had here: only the members the app calls.
package analytics;

import android.os.Bundle;

import java.util.List;

/**
 * Stores conditional user properties per origin.
 */
public interface AnalyticsApi {
    List<ConditionalProperty> getConditionalProperties(String origin, String propertyNamePrefix);

    void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams);

    void setConditionalProperty(ConditionalProperty property);

    int getMaxUserProperties(String origin);

    /**
     * A user property that the framework applies once its trigger event is logged.
     */
    class ConditionalProperty {
        public String origin;
        public String name;
        public Object value;
        public long creationTimestamp;
        public String triggerEventName;
        public long triggerTimeout;
        public long timeToLive;
    }
}
