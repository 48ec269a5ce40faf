package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog that shows the given view, such as an interstitial with its close control.
 */
public class AdCloseDialog extends Dialog {
    public AdCloseDialog(Context context, View view, boolean cancelable, boolean noTitle) {
        super(context);
        if (noTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setCancelable(cancelable);
        setContentView(view);
    }
}
