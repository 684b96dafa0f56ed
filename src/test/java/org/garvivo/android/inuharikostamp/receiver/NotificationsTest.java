/*
 * Robolectric tests of the scheduled local notifications and the install referrer receiver. Alarms
 * are found in the shadow AlarmManager by the suffix of their PendingIntent action and fired by
 * hand. The main looper is then drained so the receiver runs before posted notifications are read.
 * In these tests each fired bonus alarm leaves a new one scheduled and advances a push status in
 * AppPrefs. The star alarm is set when MainActivity pauses with the setting on and is removed when
 * it resumes.
 */
package org.garvivo.android.inuharikostamp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.stamp.AppPrefs;
import app.stamp.StampRepository;

import java.util.List;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.ui.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = AppPrefs.getInstance();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matching on the action's suffix ignores any prefix; the first match is returned, or
            // null when none is scheduled.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the scheduled bonus alarm and returns the notifications posted. */
    private List<Notification> fireBonusAlarm() {
        alarms.fireAlarm(alarm("BOUNS_NOTIFICATION"));
        // Firing only sends the broadcast; idling the main looper lets the receiver run before
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void freshInstallGetsTheDayOnePushAndTheNextAlarm() {
        long trigger = alarm("BOUNS_NOTIFICATION").getTriggerAtMs();
        // A fresh install has a bonus alarm about one day ahead; a minute of slack covers the time
        // the test takes to run.
        assertTrue(Math.abs(trigger - System.currentTimeMillis() - DAY) < 60 * 1000);

        List<Notification> posted = fireBonusAlarm();

        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.notification_1day_title), title(posted.get(0)));
        // After the day-one push the status reads 1 and another bonus alarm is scheduled.
        assertEquals(1, prefs.getLocalPushStatus());
        assertNotNull(alarm("BOUNS_NOTIFICATION"));
    }

    @Test
    public void pushBeforeItsDayPostsNothing() {
        prefs.setLocalPushStatus(1);

        // At status 1, without moving the start time back, firing posts nothing and leaves both
        // the status and the alarm as they were.
        assertTrue(fireBonusAlarm().isEmpty());
        assertEquals(1, prefs.getLocalPushStatus());
        assertNotNull(alarm("BOUNS_NOTIFICATION"));
    }

    @Test
    public void pushAtThreeQuartersShowsBonusStampsThatTheMainScreenGrants() {
        for (int i = 0; i < 180; i++) {
            // Obtains flat indices 0 to 179, three quarters of the 240 stamps.
            StampRepository.getInstance().setStampObtained(i / 10, i % 10, true);
        }
        prefs.setLocalPushStatus(1);
        // Moving the start three days back makes the status-1 push due.
        prefs.setLocalPushStartTime(System.currentTimeMillis() - 3 * DAY);

        List<Notification> posted = fireBonusAlarm();

        assertEquals(1, posted.size());
        // The bonus push carries an expanded content view.
        assertNotNull(posted.get(0).bigContentView);
        assertEquals(2, prefs.getLocalPushStatus());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity grants the saved bonus: 180 plus four gives 184, shows the fourth
        // slot in its dialog and clears the saved bonus.
        assertEquals(184, StampRepository.getInstance().getAvailableStampCount());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.LayoutContent04).getVisibility());
        assertEquals("", prefs.getBonusStamp());
    }

    @Test
    public void starAlarmFromTheMainScreenNotifiesOnlyWithTheSettingOn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        prefs.setGameGachaStar(3);
        // Pausing with the gacha notification setting off schedules no star alarm, even with stars
        // set.
        main.pause();
        assertNull(alarm("GACHA_NOTIFICATION"));

        prefs.setEnableGachaNotification(true);
        main.resume().pause();
        ShadowAlarmManager.ScheduledAlarm starAlarm = alarm("GACHA_NOTIFICATION");
        // The star alarm lies more than nine minutes ahead of now.
        assertTrue(starAlarm.getTriggerAtMs() - System.currentTimeMillis() > 9 * 60 * 1000);
        alarms.fireAlarm(starAlarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(app.getString(R.string.notification_gacha_title), title(posted.get(0)));

        // Resuming the main screen cancels the pending star alarm.
        main.resume();
        assertNull(alarm("GACHA_NOTIFICATION"));
    }

    @Test
    public void installReferrerIsStoredEncodedAndEmptyIgnored() {
        InstallReferrerReceiver receiver = new InstallReferrerReceiver();
        // An empty referrer is stored as organic.
        receiver.onReceive(app, new Intent().putExtra("referrer", ""));
        assertEquals("organic", prefs.getInstallReferrer());

        receiver.onReceive(app, new Intent().putExtra("referrer", "utm_source=a b"));
        // A non-empty referrer is URL-encoded: = becomes %3D and the space becomes +.
        assertEquals("utm_source%3Da+b", prefs.getInstallReferrer());
    }
}
