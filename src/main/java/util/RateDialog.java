/*
 * Builds the rating prompt anew on each show call. It inflates the layout into a title-less
 * CustomDialog and wires two buttons, both of which cancel the dialog. The yes button first hands
 * the app's own package name to ActivityLauncher.openStorePage.
 */
package util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.garvivo.android.inuharikostamp.R;

/**
 * Asks the user to rate the app; yes opens the app's store page.
 */
public class RateDialog {
    private final Activity activity;

    public RateDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_rate, null);
        // Declared final so the anonymous click listeners below can capture it and cancel it.
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setCustomView(view);

        view.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page is started before the dialog is cancelled, so the prompt is gone
                // when the user comes back.
                ActivityLauncher.openStorePage(activity, activity.getPackageName());
                dialog.cancel();
            }
        });

        view.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
