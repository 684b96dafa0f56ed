/*
 * An image view that spins two full turns over 1.5 seconds on start() and then calls the listener.
 * The listener must be set before the spin ends, because the end action calls it directly.
 */
package org.garvivo.android.inuharikostamp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The gacha capsule: start() spins it and then tells the listener once that it has stopped.
 */
public class GachaAnimImageView extends ImageView {
    public interface GachaAnimListener {
        void onAnimationEnd();
    }

    /**
     * The duration is in milliseconds, as setDuration expects.
     */
    private static final long DURATION = 1500;

    private GachaAnimListener listener;

    public GachaAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnListener(GachaAnimListener listener) {
        this.listener = listener;
    }

    public void start() {
        // rotationBy adds to the current rotation, so each start turns the view another 720
        // degrees. That is two whole turns, ending at the angle the spin began from.
        animate().rotationBy(720f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The end action runs on the UI thread once the spin completes.
                listener.onAnimationEnd();
            }
        });
    }
}
