// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package ads.feed;

import platform.UnavailablePlatform;

public class GdtSplashAdapter extends UnavailablePlatform {
    public GdtSplashAdapter(int type) {
    }
}
