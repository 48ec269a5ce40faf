// Stand-in for the Baidu ad SDK: the splash events the project listens to; not the real SDK.
package com.baidu.mobads.sdk.api;

public interface SplashInteractionListener {
    void onAdDismissed();

    void onAdPresent();

    void onAdLoaded();

    void onAdFailed(String failMsg);

    void onAdClick();

    void onAdDismissedWithoutAd();

    void onAdAnimationStart();

    void onAdAnimationFinish();
}
