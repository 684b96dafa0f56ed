/*
 * The settings screen. Two switches mirror AppPrefs flags, and a row opens the app's store page.
 * Each change is written to AppPrefs at once, so there is no separate save step. The gacha
 * notification switch only changes the flag. MainActivity reads it when it pauses and
 * LineStampAlarmReceiver reads it when the alarm fires, so the change takes effect at those
 * points.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.stamp.AppPrefs;

import util.ActivityLauncher;

import org.garvivo.android.inuharikostamp.R;

public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The back image only closes this screen. The settings were already saved as they changed.
        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Switch soundSwitch = findViewById(R.id.SwitchSound);
        // The switch is set before its listener is attached, so this initial state is not written
        // back as a change.
        soundSwitch.setChecked(AppPrefs.getInstance().isEnableSound());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setEnableSound(isChecked);
            }
        });

        Switch notificationSwitch = findViewById(R.id.SwitchGachaNotification);
        // As with the sound switch, the saved value is shown before the listener is attached.
        notificationSwitch.setChecked(AppPrefs.getInstance().isEnableGachaNotification());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning this off does not cancel an alarm already scheduled. The receiver checks
                // this flag when the alarm fires and then posts nothing.
                AppPrefs.getInstance().setEnableGachaNotification(isChecked);
            }
        });

        // The setting button's badge stays hidden once the review row was tapped.
        findViewById(R.id.LayoutReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before the store page opens, so it is kept even if the user
                // never comes back to this screen.
                AppPrefs.getInstance().setTappedReviewInSetting(true);
                ActivityLauncher.openStorePage(SettingActivity.this, getPackageName());
            }
        });
    }
}
