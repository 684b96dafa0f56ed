/*
 * Runs the bonus local-notification cycle. refreshNotifications cancels the pending bonus alarm,
 * may post a notification chosen from a status counter kept in AppPrefs, and then sets a new alarm
 * one day ahead. The counter steps by one day until it reaches the remotely configured
 * notification_interval, then by seven days. A notification is posted only once that many days
 * have passed since the stored start time. The four stamps shown are picked by StampRepository,
 * saved as text in AppPrefs and parsed back by loadBonusStamps. cancel and schedule each build an
 * equal PendingIntent, so both act on the same alarm.
 */
package app.stamp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import util.AlarmScheduler;
import util.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.receiver.LineStampAlarmReceiver;

public class LocalPushHelper {
    public static void cancelBonusAlarm(Context context) {
        new AlarmScheduler(context).cancel(createBonusPendingIntent(context));
    }

    /**
     * Returns the four saved stamps, or null unless the text splits into exactly four '&' parts,
     * each holding two comma-separated integers. For example, "1,3&2,0&0,5&4,7" yields stamps
     * (1,3), (2,0), (0,5) and (4,7), while "1,3&2" yields null.
     */
    public static List<StampRepository.Stamp> loadBonusStamps() {
        List<StampRepository.Stamp> stamps = new ArrayList<>();
        String[] stampStrs = AppPrefs.getInstance().getBonusStamp().split("&");
        if (stampStrs.length == 4) {
            for (int i = 0; i < 4; i++) {
                String[] values = stampStrs[i].split(",");
                if (values.length == 2) {
                    try {
                        int setId = Integer.parseInt(values[0]);
                        int stampId = Integer.parseInt(values[1]);
                        stamps.add(StampRepository.getInstance().getStamp(setId, stampId));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            }
            return stamps;
        }
        return null;
    }

    /**
     * Request code 0, this action and this receiver make the intent equal across calls, so
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and cancel matches the one that was scheduled.
     * Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
     */
    public static PendingIntent createBonusPendingIntent(Context context) {
        Intent intent = new Intent(context, LineStampAlarmReceiver.class);
        intent.setAction("org.garvivo.android.inuharikostamp.alarm.BOUNS_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Compares the time since the stored start with elapsedDay whole days. The long cast prevents
     * int overflow: 30 days is 2,592,000,000 ms, which exceeds Integer.MAX_VALUE. abs counts a
     * clock set backwards as elapsed time too.
     */
    private static boolean isIntervalElapsed(int elapsedDay) {
        long startTime = AppPrefs.getInstance().getLocalPushStartTime();
        long timeSpent = Math.abs(System.currentTimeMillis() - startTime);
        return timeSpent >= ((long) elapsedDay) * 24 * 60 * 60 * 1000;
    }

    public static void logDialogLocalPush(int status) {
        Tracker.getInstance().trackView("dialog", "local_push_" + status);
    }

    public static void logNotificationLocalPush(int status) {
        Tracker.getInstance().trackView("notification", "local_push_" + status);
    }

    public static void logSeasonDialog() {
        Tracker.getInstance().trackView("dialog", "local_push_season");
    }

    private static void showLocalPush(Context context, int pushTitle, int pushText) {
        showLocalPushWithStamps(context, pushTitle, pushText, false);
    }

    private static void showLocalPushWithStamps(Context context, int pushTitle, int pushText, boolean isShowStamps) {
        // The picks are saved before the notification is posted, so a later loadBonusStamps reads
        // the same four. Indexing 0 to 3 below needs at least four picks.
        List<StampRepository.Stamp> bonusStamps = StampRepository.getInstance().pickBonusStamps();
        if (bonusStamps != null) {
            saveBonusStamps(bonusStamps);
            List<Integer> stampIds = new ArrayList<>();
            stampIds.add(StampRepository.STAMP_RES_IDS[bonusStamps.get(0).setId][bonusStamps.get(0).stampId]);
            stampIds.add(StampRepository.STAMP_RES_IDS[bonusStamps.get(1).setId][bonusStamps.get(1).stampId]);
            stampIds.add(StampRepository.STAMP_RES_IDS[bonusStamps.get(2).setId][bonusStamps.get(2).stampId]);
            stampIds.add(StampRepository.STAMP_RES_IDS[bonusStamps.get(3).setId][bonusStamps.get(3).stampId]);
            AdsInitializer.showNotification(context, "action_local_push_bouns", pushTitle, pushText, stampIds, isShowStamps);
            // Logs the status value that notifyLocalPush has already advanced and saved.
            logNotificationLocalPush(AppPrefs.getInstance().getLocalPushStatus());
        }
    }

    public static void rescheduleBonusAlarm(Context context) {
        // Cancelling and then scheduling with an equal PendingIntent leaves a single pending bonus
        // alarm.
        cancelBonusAlarm(context);
        scheduleBonusAlarm(context);
    }

    public static void refreshNotifications(Context context) {
        // Cancel, optional post, then schedule, so the next bonus alarm is always one day after
        // this call.
        cancelBonusAlarm(context);
        if (!isLocalPushSuppressed(context)) {
            notifyLocalPush(context);
        }
        scheduleBonusAlarm(context);
    }

    /**
     * Joins entries as setId,stampId with '&' between them and none after the last. For example,
     * (1,3),(2,0) become "1,3&2,0", the format loadBonusStamps splits.
     */
    private static void saveBonusStamps(List<StampRepository.Stamp> bonusStamps) {
        int size = bonusStamps.size();
        StringBuilder stampStrBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            StampRepository.Stamp st = bonusStamps.get(i);
            stampStrBuilder.append(st.setId + "," + st.stampId);
            if (i != size - 1) {
                stampStrBuilder.append("&");
            }
        }
        AppPrefs.getInstance().setBonusStamp(stampStrBuilder.toString());
    }

    public static void scheduleBonusAlarm(Context context) {
        // 24*60*60*1000 is 86,400,000, which fits in an int before it is added to the long current
        // time.
        long bonusTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        new AlarmScheduler(context).schedule(
                0, bonusTime,
                createBonusPendingIntent(context));
    }

    private static void notifyLocalPush(Context context) {
        // Status 0 posts the one-day notice at once and moves to 1, with no interval check.
        int pushStatus = AppPrefs.getInstance().getLocalPushStatus();
        if (pushStatus == 0) {
            pushStatus += 1;
            AppPrefs.getInstance().setLocalPushStatus(pushStatus);
            showLocalPush(context, R.string.notification_1day_title, R.string.notification_1day_text);
        } else if (pushStatus < FirebaseRemoteConfig.getInstance()
                .getLong("notification_interval")) {
            // Below the remote interval the status steps by one day: status 2 becomes 3 and waits
            // until three days after the start time. Until then nothing is saved, so the same
            // check repeats on later calls.
            pushStatus += 1;
            if (!isIntervalElapsed(pushStatus)) {
                return;
            }
            AppPrefs.getInstance().setLocalPushStatus(pushStatus);
            int completeRate = StampRepository.getInstance().getCompleteRate();
            // Below 75 percent completion the plain text is used; at 75 or more the notification
            // also shows the stamp images.
            if (completeRate < 75) {
                showLocalPush(context, R.string.notification_local_push_title, R.string.notification_local_push_text);
                return;
            }
            showLocalPushWithStamps(context,
                    R.string.notification_local_push_title,
                    R.string.notification_local_push_1_text, true);
        } else {
            // Past the interval the status steps by a week. For example, with interval 3 and
            // status 3 the candidate is 10, posted once ten days have passed since the start.
            pushStatus += 7;
            if (!isIntervalElapsed(pushStatus)) {
                return;
            }
            AppPrefs.getInstance().setLocalPushStatus(pushStatus);
            int rate = StampRepository.getInstance().getCompleteRate();
            if (rate < 75) {
                showLocalPush(context, R.string.notification_local_push_title, R.string.notification_local_push_text);
            } else {
                showLocalPushWithStamps(context, R.string.notification_local_push_title, R.string.notification_local_push_1_text, true);
            }
        }
    }

    private static boolean isLocalPushSuppressed(Context context) {
        return false;
    }
}
