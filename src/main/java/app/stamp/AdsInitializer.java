/*
 * Creates the app's notification channel and posts notifications that open MainActivity with a
 * given action. A notification can also carry an expanded view that shows four stamp images. init
 * creates the channel that showNotification posts to. On Android 8 and later a notification sent
 * to a channel that does not exist is not shown, so init has to run first.
 */
package app.stamp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.List;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.ui.activity.MainActivity;

/**
 * Creates the app's notification channel and posts its notifications.
 */
public class AdsInitializer {
    private static final String CHANNEL_ID = "stamp_notification";
    /**
     * These are the four image slots of the expanded layout. showNotification fills them in order
     * from stampIds, so stampIds needs at least four entries whenever isShowStamps is true.
     */
    private static final int[] STAMP_IMAGE_IDS = {
            R.id.ImageStamp1,
            R.id.ImageStamp2,
            R.id.ImageStamp3,
            R.id.ImageStamp4,
    };

    public static void init(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens MainActivity with the given action; a notification replaces
     * the last one of the same action.
     */
    public static void showNotification(Context context, String action, int titleRes, int textRes,
                                        List<Integer> stampIds, boolean isShowStamps) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        // Every call uses request code 0. Pending intents to MainActivity therefore differ only by
        // action: calls with different actions get separate pending intents, and a repeated action
        // updates the existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // stampIds is read only on this branch, so callers that pass false may pass null, as the
        // alarm receiver does.
        if (isShowStamps) {
            RemoteViews stampViews = new RemoteViews(context.getPackageName(), R.layout.notification_stamps);
            for (int i = 0; i < STAMP_IMAGE_IDS.length; i++) {
                stampViews.setImageViewResource(STAMP_IMAGE_IDS[i], stampIds.get(i));
            }
            builder.setCustomBigContentView(stampViews);
        }
        // The action is used as the tag, so notifications with different actions stay side by
        // side.
        context.getSystemService(NotificationManager.class).notify(action, 0, builder.build());
    }
}
