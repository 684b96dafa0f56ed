/*
 * The main screen reacts to stamp taps and to its own visibility. Resuming cancels a pending gacha
 * notification. Pausing schedules one again, but only while the setting is on, so the reminder
 * applies only while the screen is not in front. A locked stamp in a set opens the gacha. An
 * obtained one opens the send dialog over that set's obtained stamps. A filled history slot opens
 * the send dialog over the whole history.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import android.os.Bundle;

import app.stamp.AppPrefs;
import app.stamp.StampHelper;
import app.stamp.StampRepository;

import java.util.ArrayList;
import java.util.List;

import org.garvivo.android.inuharikostamp.R;

/**
 * The main screen: the header pages of the creator sets and the send history.
 */
public class MainActivity extends StampBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupViews();
        initAds();
        loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, so a reminder scheduled at the last pause does
        // not fire while the user is here.
        StampHelper.cancelGachaNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The setting is read at each pause, so turning it off stops scheduling from the next
        // pause on.
        if (AppPrefs.getInstance().isEnableGachaNotification()) {
            StampHelper.scheduleGachaNotification(this);
        }
    }

    /**
     * A locked stamp opens the gacha; an obtained one opens the send dialog on its set's obtained
     * stamps.
     */
    @Override
    protected void onStampClick(int row, int index) {
        if (isStampLocked(row, index)) {
            openStampGame();
            return;
        }
        // The dialog shows only the obtained stamps of the tapped set, in stamp order.
        List<StampRepository.Stamp> stamps = new ArrayList<>();
        for (int stampId = 0; stampId < StampRepository.STAMP_COUNT; stampId++) {
            if (!isStampLocked(row, stampId)) {
                stamps.add(StampRepository.getInstance().getStamp(row, stampId));
            }
        }
        // The tapped index is mapped into the filtered list. With stamps 0, 2 and 5 obtained,
        // tapping 5 gives the list [0, 2, 5] and position 2. indexOf finds the stamp because
        // getStamp returns the same instance that was added.
        StampHelper.showSendIconDialog(this, stamps, stamps.indexOf(StampRepository.getInstance().getStamp(row, index)), false);
    }

    @Override
    protected void onHomeStampClick(int index) {
        // An empty history slot gives null and the tap is ignored. Otherwise the slot index is
        // also the stamp's position in the copied history list.
        if (StampRepository.getInstance().getStampAt(index) != null) {
            StampHelper.showSendIconDialog(this, StampRepository.getInstance().getHistoryStamps(), index, false);
        }
    }
}
