// Stand-in for the Octopus ad SDK: the splash events the project listens to; not the real SDK.
package com.octopus.group;

public interface AdListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdShown();

    void onAdClicked();

    void onAdTick(long millisUntilFinished);

    void onAdClosed();
}
