package app.log;

import android.view.View;

import ad.position.AdLoader;

/**
 * The name under which TbManager's callbacks hand a loader to the app.
 */
public interface AdRequestListener extends AdLoader {
    /** The loaded ad's view, for the app to place in its layout. */
    View getAdView();
}
