/*
 * Robolectric tests of GachaActivity, which runs a draw when it starts and shows the result after
 * an animation. drawAfterAnimation starts the activity and advances the main looper by two
 * seconds. The sounds played are read from the SoundManager singleton's private SoundPool through
 * its shadow. The tests cover a winning first draw, muted sound, and a miss when nothing is left.
 * They also cover the reward button that grants one more stamp, and the permission hint that asks
 * for notifications, then exact alarms, then hides.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.stamp.AppPrefs;
import app.stamp.StampRepository;
import stamp.SoundManager;

import java.time.Duration;

import org.garvivo.android.inuharikostamp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GachaActivityTest {
    private final AppPrefs prefs = AppPrefs.getInstance();
    private final StampRepository repository = StampRepository.getInstance();

    private Activity drawAfterAnimation() {
        Activity activity = Robolectric.buildActivity(GachaActivity.class).setup().get();
        // Two seconds of simulated time let the draw animation finish so the result views are
        // filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private ShadowSoundPool sounds() {
        // soundPool is private to SoundManager, so it is read by reflection to see which raw
        // resources were played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool"));
    }

    private String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.TextMsg)).getText().toString();
    }

    @Test
    public void firstDrawWinsShowsAndObtainsTheStamp() {
        Activity activity = drawAfterAnimation();

        assertEquals(activity.getString(R.string.gacha_success), message(activity));
        StampRepository.Stamp stamp = repository.getAvailableStamps().get(0);
        // Only the drawn stamp is obtained, and its set is flagged as new.
        assertEquals(1, repository.getAvailableStampCount());
        assertTrue(prefs.isNewCreator(stamp.setId));
        ImageView shown = activity.findViewById(R.id.ImageGetStamp);
        // STAMP_RES_IDS is indexed by set id, then by stamp id.
        assertEquals(StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId], shadowOf(shown.getDrawable()).getCreatedFromResId());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_win));
    }

    @Test
    public void soundOffPlaysNothing() {
        prefs.setEnableSound(false);
        drawAfterAnimation();

        assertFalse(sounds().wasResourcePlayed(R.raw.sound_result));
        assertFalse(sounds().wasResourcePlayed(R.raw.sound_win));
    }

    @Test
    public void drawWithNothingLeftMisses() {
        for (int i = 0; i < 240; i++) {
            // Obtains all 240 stamps so the draw has nothing left to give.
            repository.setStampObtained(i / 10, i % 10, true);
        }
        Activity activity = drawAfterAnimation();

        assertEquals(activity.getString(R.string.gacha_miss), message(activity));
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_lose));

        View button = activity.findViewById(R.id.ButtonOneMoreStamp);
        button.performClick();
        // With nothing left the reward button still hides on click, and the count stays at 240.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(240, repository.getAvailableStampCount());
    }

    @Test
    public void rewardGrantsOneMoreStamp() {
        Activity activity = drawAfterAnimation();
        View button = activity.findViewById(R.id.ButtonOneMoreStamp);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The click grants a second stamp, taking the count from 1 to 2, hides the button and
        // shows a dialog.
        button.performClick();

        assertEquals(2, repository.getAvailableStampCount());
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hintShowsUntilNotificationsAndAlarmsAreAllowed() {
        ActivityController<GachaActivity> controller = Robolectric.buildActivity(GachaActivity.class).setup();
        Activity activity = controller.get();
        View hint = activity.findViewById(R.id.LayoutHint);
        TextView hintText = activity.findViewById(R.id.text_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Without POST_NOTIFICATIONS granted, the hint asks for notifications first.
        assertEquals(activity.getString(R.string.hint_notification), hintText.getText().toString());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The hint is checked again on resume, so pausing and resuming picks up the new grant.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.hint_alarm_schedule), hintText.getText().toString());

        // Allowing exact alarms in the shadow meets the last condition, so the hint hides.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.pause().resume();
        assertEquals(View.GONE, hint.getVisibility());
    }
}
