// Stand-in for the Octopus ad SDK: a placeholder splash showing its code id, closing itself after 5 s; not the real SDK.
package com.octopus.group;

import android.content.Context;
import android.view.ViewGroup;

import platform.Placeholder;

public class SplashAd {

    private final Context context;
    private final String codeId;
    private final AdListener listener;

    public SplashAd(Context context, String codeId, AdListener listener, long timeoutMs) {
        this.context = context;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void loadAd(int width, int height) {
        Placeholder.load(codeId, listener::onAdLoaded, () -> listener.onAdFailedToLoad(3));
    }

    // Shows in the container, or over the activity's content when there is none.
    public void show(ViewGroup container) {
        Placeholder.show(context, container, Placeholder.view(context, codeId, v -> listener.onAdClicked()), () -> {
            listener.onAdTick(0);
            listener.onAdClosed();
        });
        listener.onAdShown();
    }
}
