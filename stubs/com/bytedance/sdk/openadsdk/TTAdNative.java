// Stand-in for the CSJ ad SDK: loads placeholder express ads built from the AdSlot; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import platform.Placeholder;

/**
 * Ads come from Placeholder, not from the network; a failure gives code 20001 with a fixed
 * message.
 */
public class TTAdNative {

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(final AdSlot adSlot, final NativeExpressAdListener listener) {
        Placeholder.load(adSlot.codeId, () -> {
            List<TTNativeExpressAd> ads = new ArrayList<TTNativeExpressAd>();
            for (int i = 0; i < adSlot.adCount; i++) {
                ads.add(new TTNativeExpressAd(context, adSlot));
            }
            listener.onNativeExpressAdLoad(ads);
        }, () -> listener.onError(20001, "没有广告"));
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
