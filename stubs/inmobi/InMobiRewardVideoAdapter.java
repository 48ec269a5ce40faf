// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package inmobi;

import platform.UnavailablePlatform;

public class InMobiRewardVideoAdapter extends UnavailablePlatform {}
