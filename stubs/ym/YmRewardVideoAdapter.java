// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package ym;

import platform.UnavailablePlatform;

public class YmRewardVideoAdapter extends UnavailablePlatform {}
