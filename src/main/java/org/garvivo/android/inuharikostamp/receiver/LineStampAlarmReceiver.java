/*
 * Handles alarm broadcasts by their action, comparing the action strings exactly. The bonus alarm
 * hands off to LocalPushHelper. The gacha alarm posts a notification only while the
 * gacha-notification setting is on. Any other action is ignored.
 */
package org.garvivo.android.inuharikostamp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.stamp.AdsInitializer;
import app.stamp.AppPrefs;
import app.stamp.LocalPushHelper;

import org.garvivo.android.inuharikostamp.R;

/**
 * Receives the daily bonus alarm and the alarm set for when the gacha stars are full again.
 */
public class LineStampAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("org.garvivo.android.inuharikostamp.alarm.BOUNS_NOTIFICATION".equals(action)) {
            LocalPushHelper.refreshNotifications(context);
        } else if ("org.garvivo.android.inuharikostamp.alarm.GACHA_NOTIFICATION".equals(action)
                && AppPrefs.getInstance().isEnableGachaNotification()) {
            // Without stamps this is a plain notification. Its action tag replaces any earlier
            // gacha notification and becomes the action of the MainActivity intent.
            AdsInitializer.showNotification(context, "action_gacha_notification",
                    R.string.notification_gacha_title, R.string.notification_gacha_text, null, false);
        }
    }
}
