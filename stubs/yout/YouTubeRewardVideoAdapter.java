// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package yout;

import platform.UnavailablePlatform;

public class YouTubeRewardVideoAdapter extends UnavailablePlatform {}
