// Stand-in for the Octopus ad SDK: a placeholder interstitial played as the reward video stand-in's placeholder (its code id over the activity, closing itself after 5 s); not the real SDK.
package com.octopus.group;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

    private final RewardedVideoAd ad;

    public InterstitialAd(Context context, String codeId, final InterstitialAdListener listener, long timeoutMs) {
        ad = new RewardedVideoAd(context, codeId, new RewardedVideoAdListener() {
            public void onRewardedVideoAdLoaded() { listener.onAdLoaded(); }
            public void onRewardedVideoAdFailedToLoad(int errorCode) { listener.onAdFailedToLoad(errorCode); }
            public void onRewardedVideoAdShown() { listener.onAdShown(); }
            public void onRewardedVideoClick() { listener.onAdClick(); }
            public void onRewarded() { }
            public void onRewardedVideoComplete() { }
            public void onRewardedVideoAdClosed() { listener.onAdClosed(); }
        }, timeoutMs);
    }

    public void loadAd() {
        ad.loadAd();
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void showAd(Activity activity) {
        ad.showAd(activity);
    }
}
