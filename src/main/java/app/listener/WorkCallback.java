package app.listener;

import androidx.work.g_2;

/**
 * Receives the outcome of a keyed piece of work: a keyed value on success, or a message on
 * failure.
 */
public interface WorkCallback {
    void onResult(String key, g_2 value);
    void onFailure(String message);
}
