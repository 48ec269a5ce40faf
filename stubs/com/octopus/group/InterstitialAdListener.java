// Stand-in for the Octopus ad SDK: the interstitial events the project listens to; not the real SDK.
package com.octopus.group;

public interface InterstitialAdListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdShown();

    void onAdClick();

    void onAdClosed();
}
