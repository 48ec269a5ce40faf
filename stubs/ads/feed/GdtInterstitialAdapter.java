// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package ads.feed;

import platform.UnavailablePlatform;

public class GdtInterstitialAdapter extends UnavailablePlatform {
    public GdtInterstitialAdapter(int type) {
    }
}
