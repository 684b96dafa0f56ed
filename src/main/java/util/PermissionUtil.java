/*
 * Thin static wrappers over the platform's runtime permission calls. They check a grant and
 * request a set of permissions under a request code, whose answer arrives in the activity's
 * onRequestPermissionsResult. They also tell whether the system will refuse further requests
 * silently, and open this app's settings page so the user can grant a permission by hand.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtil {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * After a first request, no rationale means the user said no and asked not to be asked again.
     */
    public static boolean isPermissionBlocked(Activity activity, String permission) {
        // Before any request the rationale flag is also false, so this result reads as blocked
        // then too.
        return !activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void openPermissionSettings(Activity activity) {
        // A package URI built from this app's package name points the settings screen at this
        // app's own details page.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
