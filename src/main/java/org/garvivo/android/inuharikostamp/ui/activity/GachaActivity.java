/*
 * Plays a gacha animation and draws a stamp when it ends. A null draw shows the lose layout;
 * otherwise the stamp is shown, marked obtained and its set flagged as new. The remote config
 * value one_more_stamp_button (win, lose or both) decides whether a button offers a rewarded ad
 * whose reward grants one more obtainable stamp in a dialog. A banner ad loads at creation. Each
 * resume shows a hint when notification or alarm permission is missing, and tapping the hint opens
 * the matching settings screen.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.stamp.AppPrefs;
import app.stamp.NotificationPermissionHelper;
import stamp.SoundManager;
import app.stamp.StampRepository;

import util.ActivityLauncher;
import util.BannerAd;
import util.CustomDialog;
import util.RewardedAds;
import util.Tracker;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.ui.view.GachaAnimImageView;

public class GachaActivity extends Activity {
    private void initAd() {
        // The container lives in the layout that initViews sets, so this must run after initViews.
        LinearLayout adContainer = findViewById(R.id.ad_container);
        BannerAd ad = new BannerAd(this);
        ad.load();
        ad.show(adContainer);
    }

    /*
    ガチャのハズレ結果を表示.
     */
    private void showLoseResult() {
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutGachaEnd).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.TextMsg)).setText(R.string.gacha_miss);
        findViewById(R.id.ImageGetStamp).setVisibility(View.GONE);
        // Any other value, including an empty string for a missing key, hides the button.
        final String show = FirebaseRemoteConfig.getInstance().getString("one_more_stamp_button");
        if (TextUtils.equals(show, "lose") || TextUtils.equals(show, "both")) {
            showOneMoreButton(R.string.gacha_one_more_stamp_lose);
        } else {
            findViewById(R.id.ButtonOneMoreStamp).setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the win and lose paths; only the label differs.
     */
    private void showOneMoreButton(int textResId) {
        Button btn = findViewById(R.id.ButtonOneMoreStamp);
        btn.setText(textResId);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra stamp is granted only in the earned-reward callback, not when the
                // button is clicked.
                RewardedAds.getInstance().show(GachaActivity.this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // Hiding the button first keeps a second ad from being started from this
                        // result.
                        findViewById(R.id.ButtonOneMoreStamp).setVisibility(View.GONE);
                        // 取得可能なスタンプを一つ取得済にする.
                        StampRepository.Stamp stamp = StampRepository.getInstance().pickObtainableStamp();
                        // With every stamp obtained there is none left to give.
                        if (stamp == null) {
                            return;
                        }
                        // These are the same two updates a gacha win makes: mark the stamp
                        // obtained and flag its set as new.
                        StampRepository.getInstance().setStampObtained(stamp.setId, stamp.stampId, true);
                        AppPrefs.getInstance().setNewCreator(stamp.setId, true);
                        // ダイアログ表示.
                        LayoutInflater inflater = LayoutInflater.from(GachaActivity.this);
                        // Inflated with a null parent because the dialog takes ownership of the
                        // view.
                        final View customView = inflater.inflate(R.layout.dialog_got_one_more_stamp, null);
                        final CustomDialog customDialog = new CustomDialog(GachaActivity.this);
                        customDialog.setCustomView(customView);
                        ((ImageView)customView.findViewById(R.id.ImageStamp)).setImageResource(StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId]);
                        // Touches outside the dialog are ignored, so it closes only through the
                        // back button below.
                        customDialog.setCanceledOnTouchOutside(false);
                        customDialog.show();
                        customView.findViewById(R.id.ButtonBack).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.cancel();
                            }
                        });
                        // 効果音.
                        if (AppPrefs.getInstance().isEnableSound()) {
                            SoundManager.getInstance().playWinSound(getApplicationContext());
                        }
                    }
                });
            }
        });
        // setOnClickListener makes the button clickable; it stays off until the ad has loaded.
        btn.setClickable(false);

        // 広告読み込み.
        RewardedAds.getInstance().load(this, new RewardedAds.AdLoadCallback() {
            // A failed load leaves the button unclickable with its original background.
            @Override
            public void onAdFailedToLoad() {
            }

            @Override
            public void onAdLoaded() {
                // Switching to the inverted selector background shows the user that the button is
                // now ready.
                btn.setBackgroundResource(R.drawable.btn_normal_invert_selector);
                btn.setClickable(true);
            }
        });
    }

    /*
    ガチャの結果を表示.
     */
    private void showWinResult(StampRepository.Stamp stamp) {
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutGachaEnd).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.TextMsg)).setText(R.string.gacha_success);
        ((ImageView)findViewById(R.id.ImageGetStamp)).setImageResource(StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId]);
        // Same rule as the lose path, with win in place of lose.
        final String show = FirebaseRemoteConfig.getInstance().getString("one_more_stamp_button");
        if (TextUtils.equals(show, "win") || TextUtils.equals(show, "both")) {
            showOneMoreButton(R.string.gacha_one_more_stamp_win);
        } else {
            findViewById(R.id.ButtonOneMoreStamp).setVisibility(View.GONE);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_gacha);
        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 効果音.
        if (AppPrefs.getInstance().isEnableSound()) {
            // Resets the sound player before the animation whose end plays the result sounds.
            SoundManager.getInstance().reset();
        }
        // ガチャアニメーション.
        GachaAnimImageView animImageView = findViewById(R.id.GachaAnimView);
        animImageView.setOnListener(new GachaAnimImageView.GachaAnimListener() {
            @Override
            public void onAnimationEnd() {
                // The sound setting is read once, so the result sound and the win or lose sound
                // agree for this draw.
                boolean enableSound = AppPrefs.getInstance().isEnableSound();
                if (enableSound) {
                    SoundManager.getInstance().playResultSound(getApplicationContext());
                }
                // A null return means a miss; any stamp returned is a hit.
                StampRepository.Stamp stamp = StampRepository.getInstance().drawGacha();
                if (stamp == null) {
                    // ガチャ失敗.
                    if (enableSound) {
                        SoundManager.getInstance().playLoseSound(getApplicationContext());
                    }
                    showLoseResult();
                } else {
                    // ガチャ成功.
                    if (enableSound) {
                        SoundManager.getInstance().playWinSound(getApplicationContext());
                    }
                    showWinResult(stamp);
                    // The win is saved after the result is displayed; these two calls are what
                    // persist it.
                    StampRepository.getInstance().setStampObtained(stamp.setId, stamp.stampId, true);
                    AppPrefs.getInstance().setNewCreator(stamp.setId, true);
                }
            }
        });
        // Started after the listener is attached, so the end of the animation reaches the draw
        // above.
        animImageView.start();
        findViewById(R.id.LayoutHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks follow the same order as onResume, so a tap opens the settings for
                // the message being shown: notifications first, then alarms. With both granted, a
                // tap does nothing.
                if (!NotificationPermissionHelper.hasNotificationPermission(getApplicationContext())) {
                    NotificationPermissionHelper.openNotificationSettings(getApplicationContext());
                    Tracker.getInstance().trackEvent("permission", "notification");
                } else if (!NotificationPermissionHelper.canScheduleAlarms(GachaActivity.this)) {
                    NotificationPermissionHelper.openAlarmSettings(getApplicationContext());
                    Tracker.getInstance().trackEvent("permission", "alarm");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs first because initAd looks up its container in the layout that initViews
        // sets.
        initViews();
        initAd();
        super.onCreate(savedInstanceState);
        ActivityLauncher.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

    @Override
    protected void onResume() {
        // This runs on every resume, so the hint goes away once the user grants the permission in
        // settings and comes back.
        super.onResume();
        // 必要ならば通知許可、アラーム許可を促す.
        if (!NotificationPermissionHelper.hasNotificationPermission(getApplicationContext())) {
            findViewById(R.id.LayoutHint).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_hint)).setText(R.string.hint_notification);
            Tracker.getInstance().trackView("permission_message", "notification");
        } else if (!NotificationPermissionHelper.canScheduleAlarms(this)) {
            findViewById(R.id.LayoutHint).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_hint)).setText(R.string.hint_alarm_schedule);
            Tracker.getInstance().trackView("permission_message", "alarm");
        } else {
            // With both permissions granted, the hint is hidden.
            findViewById(R.id.LayoutHint).setVisibility(View.GONE);
        }
    }
}
