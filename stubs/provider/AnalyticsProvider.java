// Stand-in for the analytics framework's provider interface, which can't be had here.
package provider;

/**
 * Supplies an instance of {@code T}, or null when it is not available.
 *
 * @param <T> The type of the supplied instance.
 */
public interface AnalyticsProvider<T> {
    T get();
}
