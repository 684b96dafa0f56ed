/*
 * Static helpers that start other screens or outside apps from an activity, plus small checks
 * about the device. openStorePage builds a store URL and passes it to openUrl, so a missing
 * handler is printed rather than thrown. openGame reads the shared star count in AppPrefs, lowers
 * it by one, then starts the gacha screen. The remaining helpers check whether a package is
 * installed or the default language is Japanese, and tint the status bar.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import app.stamp.AppPrefs;

import java.util.Locale;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.ui.activity.GachaActivity;

public class ActivityLauncher {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Relies on getPackageInfo throwing NameNotFoundException for an unknown package;
            // flags 0 asks for no extra package details, only whether it resolves.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isJapanese() {
        // Only language codes are compared, so a default of ja in any country, such as ja_JP,
        // counts as Japanese.
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can view the URL the failure is only printed; the caller gets no return
            // value or exception to react to.
            e.printStackTrace();
        }
    }

    /**
     * packageName may carry further query parameters, such as "&referrer=...".
     */
    public static void openStorePage(Activity activity, String packageName) {
        openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        // colorRes is a color resource id, resolved through the activity before the window applies
        // it.
        activity.getWindow().setStatusBarColor(activity.getColor(colorRes));
    }

    /**
     * Spends one gacha star and opens the gacha; with no star left only a toast is shown.
     */
    public static void openGame(Activity activity) {
        int stars = AppPrefs.getInstance().getGameGachaStar();
        // Zero or a negative stored count both block the gacha; for example, 0 stars gives the
        // toast and leaves the count at 0.
        if (stars <= 0) {
            Toast.makeText(activity, R.string.gacha_no_star, Toast.LENGTH_SHORT).show();
            return;
        }
        // The star is written back before the gacha activity starts, so with 3 stars the stored
        // count reads 2 by the time GachaActivity runs.
        AppPrefs.getInstance().setGameGachaStar(stars - 1);
        activity.startActivity(new Intent(activity, GachaActivity.class));
    }
}
