/*
 * Robolectric tests of MainActivity and SettingActivity through the AppPrefs values they read and
 * write. The main screen shows one stamp set per page, chosen by header tabs, with covers over
 * locked stamps and link slots after the ten stamps. It also shows a row of gacha stars that
 * refill over time. A tap opens the send dialog for an obtained stamp or the gacha for a locked
 * one. linkOpened taps a slot, confirms its dialog and returns the URI of the started intent.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.stamp.AppPrefs;

import org.garvivo.android.inuharikostamp.LineStampApplication;
import org.garvivo.android.inuharikostamp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppPrefs prefs = AppPrefs.getInstance();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private int shownResId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The start: the app and the launcher activity of the manifest come up on the saved page. */
    @Test
    public void startsOnSavedPageWithLockedStampsCovered() throws Exception {
        LineStampApplication app = (LineStampApplication) RuntimeEnvironment.getApplication();
        // setStampEnable marks (0,0) obtained, so its cover hides while the cover of (0,1) stays.
        prefs.setStampEnable(0, 0, true);
        // The launcher intent comes from the manifest, so the test checks that the launcher
        // activity is MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity instanceof MainActivity);
        assertEquals(app.getString(R.string.creators_stamp_name_01), ((TextView) activity.findViewById(R.id.TextTitle)).getText().toString());
        assertEquals(R.drawable.stamp_01_01, shownResId(activity.findViewById(R.id.ImageContent01)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ViewCover01).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ViewCover02).getVisibility());
        // Slot 11, after the ten stamps, holds the store link image.
        assertEquals(R.drawable.img_link_store, shownResId(activity.findViewById(R.id.ImageContent11)));
    }

    @Test
    public void headerSwitchesPageSavesPositionAndClearsBadge() {
        // Set index 4 belongs to header 05.
        prefs.setNewCreator(4, true);
        MainActivity activity = start();
        View badge = activity.findViewById(R.id.ImageHeaderNew05);
        assertEquals(View.VISIBLE, badge.getVisibility());

        activity.findViewById(R.id.LayoutHeader05).performClick();

        // The saved position is 5 while the page shows set 4, such as stamp_05_03 in slot 3.
        assertEquals(5, prefs.getHeaderPosition());
        assertEquals(R.drawable.stamp_05_03, shownResId(activity.findViewById(R.id.ImageContent03)));
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(prefs.isNewCreator(4));
    }

    @Test
    public void starsRefillOneEveryFiveMinutes() {
        prefs.setGameGachaStar(2);
        // Eleven minutes at one star per five minutes gives two, so 2 becomes 4, and the remaining
        // recovery time is at least a minute.
        prefs.setLastLaunchTime(System.currentTimeMillis() - 11 * 60 * 1000);
        MainActivity activity = start();

        assertEquals(4, prefs.getGameGachaStar());
        assertFalse(activity.findViewById(R.id.ImageStar1).isEnabled());
        assertTrue(activity.findViewById(R.id.ImageStar2).isEnabled());
        assertTrue(prefs.getRecoverTimeForStar() >= 60 * 1000);
    }

    @Test
    public void stampTapSendsObtainedAndPlaysGachaForLocked() {
        prefs.setStampEnable(0, 0, true);
        MainActivity activity = start();

        activity.findViewById(R.id.LayoutContent01).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ButtonSend));

        // Tapping a locked slot spends a star through ActivityLauncher.openGame and starts
        // GachaActivity; the stored count is then 4.
        activity.findViewById(R.id.LayoutContent02).performClick();
        assertEquals(GachaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, prefs.getGameGachaStar());

        prefs.setGameGachaStar(0);
        // With no stars left, no activity starts and the no-star toast shows.
        activity.findViewById(R.id.LayoutContent02).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.gacha_no_star), ShadowToast.getTextOfLatestToast());
    }

    private String linkOpened(MainActivity activity, int slotId) {
        activity.findViewById(slotId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonYes).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void eachLinkKindOpensItsOwnDialog() {
        MainActivity activity = start();
        // On the first page, slot 11 opens a store link and slot 12 a social link.
        assertTrue(linkOpened(activity, R.id.LayoutContent11).startsWith("https://store.line.me/"));
        assertTrue(linkOpened(activity, R.id.LayoutContent12).startsWith("https://twitter.com/"));

        // On header 24's page, slot 11 links to the suggested app's store page with a referrer
        // parameter appended to the package id.
        activity.findViewById(R.id.LayoutHeader24).performClick();
        assertTrue(linkOpened(activity, R.id.LayoutContent11)
                .endsWith("id=org.garvivo.android.linestampcreators&referrer=stamp_organic"));
    }

    @Test
    public void settingSwitchesStoreTheirValues() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Each click flips a switch from its starting value: sound to off, gacha notifications to
        // on.
        activity.findViewById(R.id.SwitchSound).performClick();
        activity.findViewById(R.id.SwitchGachaNotification).performClick();
        // The review row records its tap and opens this app's store page.
        activity.findViewById(R.id.LayoutReview).performClick();

        assertFalse(prefs.isEnableSound());
        assertTrue(prefs.isEnableGachaNotification());
        assertTrue(prefs.isTappedReviewInSetting());
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith(activity.getPackageName()));
    }
}
