/*
 * Wraps the system AlarmManager, fetched once in the constructor. schedule asks
 * NotificationPermissionHelper on every call whether exact alarms may be used, so a permission
 * granted later takes effect on the next call without a new instance.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import app.stamp.NotificationPermissionHelper;

/**
 * Sets alarms exactly where exact alarms are allowed, and inexactly otherwise.
 */
public class AlarmScheduler {
    private final Context context;
    private final AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void schedule(int type, long triggerAtMillis, PendingIntent pendingIntent) {
        if (NotificationPermissionHelper.canScheduleAlarms(context)) {
            // setExact fires at triggerAtMillis; the set branch lets the system batch and delay
            // the alarm.
            alarmManager.setExact(type, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(type, triggerAtMillis, pendingIntent);
        }
    }

    public void cancel(PendingIntent pendingIntent) {
        // Cancelling matches on the PendingIntent, so it removes an alarm set by either branch of
        // schedule.
        alarmManager.cancel(pendingIntent);
    }
}
