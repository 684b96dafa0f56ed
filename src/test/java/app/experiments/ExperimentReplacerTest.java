/*
 * Unit tests of ExperimentReplacer against an InMemoryAnalyticsApi that holds at most three
 * conditional properties under one origin. Each test passes lists of string maps naming
 * experimentId and variantId to setReplacementExperiments, then reads back what the store holds.
 * They show that only changed entries are replaced and that the oldest entry is dropped at the
 * limit. They also show that one malformed map fails the whole call, and that an absent analytics
 * API fails every call.
 */
package app.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import analytics.AnalyticsApi;
import analytics.InMemoryAnalyticsApi;

public class ExperimentReplacerTest {

    private static final String ORIGIN = "origin";

    /**
     * The argument 3 is the property limit that dropsOldestAtLimit runs into.
     */
    private final InMemoryAnalyticsApi api = new InMemoryAnalyticsApi(3);
    /**
     * The API comes through a supplier, so missingSdkThrows can build a replacer whose supplier
     * yields null.
     */
    private final ExperimentReplacer replacer = new ExperimentReplacer(null, () -> api, ORIGIN);

    private List<String> storedNames() {
        // Collects the stored property names for the origin so assertions can compare the whole
        // stored list in order.
        return api.getConditionalProperties(ORIGIN, "").stream()
                .map(property -> property.name).collect(Collectors.toList());
    }

    @Test
    public void replacesOnlyWhatChangedAndClearsOnEmptyList() throws AnalyticsException {
        replacer.setReplacementExperiments(List.of(
                Map.of("experimentId", "A", "variantId", "1"),
                Map.of("experimentId", "B", "variantId", "1")));
        // Holds the stored B object so assertSame below can show B was left in place rather than
        // set again.
        AnalyticsApi.ConditionalProperty b = api.getConditionalProperties(ORIGIN, "B").get(0);

        replacer.setReplacementExperiments(List.of(
                Map.of("experimentId", "B", "variantId", "2"),
                Map.of("experimentId", "C", "variantId", "1", "experimentStartTime", "1700000000000")));

        // A is missing from the second list, so it is removed, and C is added after the kept B.
        assertEquals(List.of("B", "C"), storedNames());
        // B was kept, not set again.
        assertSame(b, api.getConditionalProperties(ORIGIN, "B").get(0));
        AnalyticsApi.ConditionalProperty c = api.getConditionalProperties(ORIGIN, "C").get(0);
        assertEquals("1", c.value);
        // experimentStartTime is passed as a string and ends up as the property's
        // creationTimestamp, a long.
        assertEquals(1700000000000L, c.creationTimestamp);

        // An empty list removes every property under the origin.
        replacer.setReplacementExperiments(List.of());
        assertEquals(List.of(), storedNames());
    }

    @Test
    public void dropsOldestAtLimit() throws AnalyticsException {
        replacer.setReplacementExperiments(List.of(
                Map.of("experimentId", "A", "variantId", "1"),
                Map.of("experimentId", "B", "variantId", "1"),
                Map.of("experimentId", "C", "variantId", "1"),
                Map.of("experimentId", "D", "variantId", "1")));

        // With room for three, adding D pushes out A, the first one stored.
        assertEquals(List.of("B", "C", "D"), storedNames());
    }

    @Test
    public void badMapThrowsAndChangesNothing() throws AnalyticsException {
        replacer.setReplacementExperiments(List.of(Map.of("experimentId", "A", "variantId", "1")));

        // The second map lacks variantId; the valid first map must not be applied either.
        assertThrows(AnalyticsException.class, () -> replacer.setReplacementExperiments(List.of(
                Map.of("experimentId", "B", "variantId", "1"),
                Map.of("experimentId", "C"))));
        // A timeToLiveMillis that does not parse as a number is rejected the same way.
        assertThrows(AnalyticsException.class, () -> replacer.setReplacementExperiments(List.of(
                Map.of("experimentId", "B", "variantId", "1", "timeToLiveMillis", "soon"))));

        // Only A from the first call remains, so neither failed call changed the store.
        assertEquals(List.of("A"), storedNames());
    }

    @Test
    public void missingSdkThrows() {
        // A supplier returning null makes both setReplacementExperiments, even with an empty list,
        // and clearAll throw AnalyticsException.
        ExperimentReplacer unavailable = new ExperimentReplacer(null, () -> null, ORIGIN);

        assertThrows(AnalyticsException.class, () -> unavailable.setReplacementExperiments(List.of()));
        assertThrows(AnalyticsException.class, unavailable::clearAll);
    }
}
