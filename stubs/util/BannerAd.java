// Stand-in for the banner ad service, which can't be had here: show puts a placeholder banner into
// the container and makes it visible.
package util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BannerAd {
    private final Activity activity;

    public BannerAd(Activity activity) {
        this.activity = activity;
    }

    public void load() {
    }

    public void show(LinearLayout container) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.GRAY);
        container.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        container.setVisibility(View.VISIBLE);
    }
}
