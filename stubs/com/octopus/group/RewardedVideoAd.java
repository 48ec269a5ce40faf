// Stand-in for the Octopus ad SDK: a placeholder reward video showing its code id, rewarding and closing after 5 s; not the real SDK.
package com.octopus.group;

import android.app.Activity;
import android.content.Context;

import platform.Placeholder;

public class RewardedVideoAd {

    private final String codeId;
    private final RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String codeId, RewardedVideoAdListener listener, long timeoutMs) {
        this.codeId = codeId;
        this.listener = listener;
    }

    public void loadAd() {
        Placeholder.load(codeId, () -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }, () -> listener.onRewardedVideoAdFailedToLoad(3));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void showAd(Activity activity) {
        Placeholder.show(activity, null, Placeholder.view(activity, codeId, v -> listener.onRewardedVideoClick()), () -> {
            listener.onRewardedVideoComplete();
            listener.onRewarded();
            listener.onRewardedVideoAdClosed();
        });
        listener.onRewardedVideoAdShown();
    }
}
