/*
 * Checks, and opens the system settings for, two abilities the app uses: posting notifications and
 * scheduling exact alarms. Each check first looks at the API level, because older versions need no
 * grant. Each open method adds FLAG_ACTIVITY_NEW_TASK, so the context it is given need not be an
 * activity.
 */
package app.stamp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class NotificationPermissionHelper {
    public static boolean hasNotificationPermission(Context context) {
        // Android 13 is the first version with a runtime notification permission. On older
        // versions only the app-level switch checked below decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Even with the permission granted, the user can turn the app's notifications off, and
        // then this returns false.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean canScheduleAlarms(Context context) {
        // Before Android 12, exact alarms need no grant, so the check is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    public static void openAlarmSettings(Context context) {
        // The package URI sends the user to this app's own entry on the exact-alarm settings
        // screen.
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
