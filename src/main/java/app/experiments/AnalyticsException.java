package app.experiments;

/**
 * Checked exception thrown when the analytics provider yields no instance or an experiment map
 * cannot be parsed, so callers must handle both cases.
 */
public class AnalyticsException extends Exception {
    /**
     * Creates an exception to indicate that an error occurred within the Analytics SDK.
     *
     * @param message A message describing the error that occurred.
     */
    public AnalyticsException(final String message) {
        super(message);
    }

    /**
     * Creates an exception to indicate that an error occurred within the Analytics SDK.
     *
     * @param message A message describing the error that occurred.
     * @param e       The cause of the error.
     */
    public AnalyticsException(final String message, final Exception e) {
        super(message, e);
    }
}
