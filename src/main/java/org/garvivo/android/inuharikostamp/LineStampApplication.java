/*
 * Runs once when the process starts. It keeps a static reference to this application, starts the
 * mobile ads SDK with an empty completion callback, then initializes preferences, ads, stamp data,
 * sound and tracking in that order. On first launch it seeds the local push start time, and on
 * every launch it reschedules the bonus alarm.
 */
package org.garvivo.android.inuharikostamp;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.stamp.AdsInitializer;
import app.stamp.AppPrefs;
import app.stamp.LocalPushHelper;
import stamp.SoundManager;
import app.stamp.StampRepository;

import util.Tracker;

public class LineStampApplication extends Application{
    private static LineStampApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Preferences are initialized before the other helpers and before the push start-time
        // check below reads them.
        AppPrefs appPrefs = AppPrefs.getInstance();
        appPrefs.init(getApplicationContext());
        AdsInitializer.init(getApplicationContext());
        // データ初期化.
        StampRepository.getInstance().initData();
        SoundManager.getInstance().init(getApplicationContext());
        Tracker.getInstance().init(getApplicationContext());
        // ローカルプッシュ開始時刻がセットされていない場合は現在時刻をセットしておく.
        if (appPrefs.getLocalPushStartTime() == 0) {
            // A stored value of 0 counts as unset, so the first launch records the current time in
            // milliseconds and later launches keep that first value.
            appPrefs.setLocalPushStartTime(System.currentTimeMillis());
        }
        // Bonus reschedule.
        LocalPushHelper.rescheduleBonusAlarm(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
