// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package sigmobbid;

import platform.UnavailablePlatform;

public class SigMobBidSplashAdapter extends UnavailablePlatform {}
