// Stand-in for the rewarded ad service, which can't be had here: load reports a loaded ad; show of a
// loaded ad plays nothing and reports the earned reward; show with nothing loaded does nothing.
package util;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedAds {
    public interface AdLoadCallback {
        void onAdFailedToLoad();
        void onAdLoaded();
    }

    private static final RewardedAds INSTANCE = new RewardedAds();

    private boolean loaded;

    public static RewardedAds getInstance() {
        return INSTANCE;
    }

    public void load(Activity activity, AdLoadCallback callback) {
        loaded = true;
        callback.onAdLoaded();
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (loaded) {
            loaded = false;
            listener.onUserEarnedReward(new RewardItem() {
            });
        }
    }
}
