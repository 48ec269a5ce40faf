// Stand-in adapter: this platform's SDK is not part of the program, so every load reports it as not available.
package octopus;

import platform.UnavailablePlatform;

public class OctopusRewardVideoAdapter extends UnavailablePlatform {}
