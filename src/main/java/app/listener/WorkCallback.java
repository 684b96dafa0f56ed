/*
 * Contract for reporting either a keyed work Data result or a failure message.
 */
package app.listener;

import androidx.work.Data;

public interface WorkCallback {
    void onResult(String key, Data value);
    void onFailure(String message);
}
