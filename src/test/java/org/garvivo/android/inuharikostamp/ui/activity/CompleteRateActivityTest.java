/*
 * Robolectric test that walks from the main screen to the completion screen with three stamps
 * obtained. It checks the new marker on the main screen, the percentage and count texts, and the
 * saved last rate. It then checks the rating dialog the screen opens, the grid of obtained stamps
 * and the dialog a tap opens. Last, the marker must hide once the main screen resumes after the
 * rate was recorded.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.stamp.AppPrefs;
import app.stamp.StampRepository;

import org.garvivo.android.inuharikostamp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CompleteRateActivityTest {
    @Test
    public void showsRateCountAndGridAndHidesTheNewMarker() {
        StampRepository repository = StampRepository.getInstance();
        repository.setStampObtained(0, 0, true);
        repository.setStampObtained(5, 5, true);
        repository.setStampObtained(23, 9, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View newMarker = main.get().findViewById(R.id.ImageCompleteNew);
        // Before the completion screen has been visited, the main screen shows the new marker.
        assertEquals(View.VISIBLE, newMarker.getVisibility());

        CompleteRateActivity activity = Robolectric.buildActivity(CompleteRateActivity.class).setup().get();
        // Runs work the screen posted to the main looper before its views and dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();

        // 3 of 240 is 1.25%, shown truncated.
        assertTrue(((TextView) activity.findViewById(R.id.TextCompleteRate)).getText().toString().contains("1.2%"));
        assertEquals("3 / 240", ((TextView) activity.findViewById(R.id.TextAvailableStamp)).getText().toString());
        // The truncated integer rate, 1, is saved as the last seen rate.
        assertEquals(1, AppPrefs.getInstance().getLastCompleteRate());

        Dialog rateDialog = ShadowDialog.getLatestDialog();
        // Yes on the rating dialog opens the store page for this app's own package.
        rateDialog.findViewById(R.id.ButtonYes).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith(activity.getPackageName()));

        RecyclerView list = activity.findViewById(R.id.sticker_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 1 is (5,5), the second obtained stamp in set order, and its tap dialog shows
        // R.drawable.stamp_06_06.
        list.getChildAt(1).performClick();
        ImageView icon = ShadowDialog.getLatestDialog().findViewById(R.id.ImageIcon);
        assertEquals(R.drawable.stamp_06_06, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());

        main.pause().resume();
        // After pausing and resuming, the main screen hides the marker because the rate was
        // recorded.
        assertEquals(View.GONE, newMarker.getVisibility());
    }
}
