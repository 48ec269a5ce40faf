// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package ads.feed;

import platform.UnavailablePlatform;

public class GdtBannerAdapter extends UnavailablePlatform {
    public GdtBannerAdapter(int type) {
    }
}
