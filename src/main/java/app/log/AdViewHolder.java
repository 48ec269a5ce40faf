package app.log;

import android.view.View;

/**
 * A loaded ad and the view it is shown in, if any yet.
 */
public class AdViewHolder {
    public Object tag;
    public View view;
}
