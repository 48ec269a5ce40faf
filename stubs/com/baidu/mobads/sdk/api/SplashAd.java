// Stand-in for the Baidu ad SDK: a placeholder splash showing its code id, closing itself after 5 s; not the real SDK.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.ViewGroup;

import platform.Placeholder;

public class SplashAd {

    private final Context context;
    private final String codeId;
    private final SplashInteractionListener listener;

    public SplashAd(Context context, String codeId, RequestParameters parameters, SplashInteractionListener listener) {
        this.context = context;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void load() {
        Placeholder.load(codeId, listener::onAdLoaded, () -> listener.onAdFailed("没有广告"));
    }

    // Shows in the container, or over the activity's content when there is none.
    public void show(ViewGroup container) {
        Placeholder.show(context, container, Placeholder.view(context, codeId, v -> listener.onAdClick()), listener::onAdDismissed);
        listener.onAdPresent();
    }
}
