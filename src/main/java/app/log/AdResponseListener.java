package app.log;

import ad.position.AdLoader;

/**
 * The name under which TbManager's callbacks hand a loader to the app.
 */
public interface AdResponseListener extends AdLoader {
}
