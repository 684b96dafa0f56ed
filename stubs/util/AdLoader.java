// Stand-in for the house ad service, which can't be had here: shows a placeholder image and "Ad".
package util;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import org.garvivo.android.inuharikostamp.R;

public class AdLoader {
    public void load(Activity activity, ImageView imageView, TextView textView) {
        imageView.setImageResource(R.drawable.img_ad);
        textView.setText("Ad");
    }
}
