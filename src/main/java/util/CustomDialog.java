package util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog without a title whose whole content is the view that the caller inflated.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context);
        // A window feature must be requested before content is set, which is why this happens in
        // the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setCustomView(View view) {
        setContentView(view);
    }
}
