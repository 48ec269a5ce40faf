// Stand-in for the GDT ad SDK: loads placeholder express ad views built from the code id; not the real SDK.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import platform.Placeholder;

/**
 * ADSize, the confirm policy and the video option are ignored. loadAD gives count placeholder
 * views that share one listener, or AdError 5004 on Placeholder's failure callback.
 */
public class NativeExpressAD {

    private final Context context;
    private final String codeId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize adSize, String codeId, NativeExpressADListener listener) {
        this.context = context;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
    }

    public void setVideoOption(VideoOption option) {
    }

    public void loadAD(final int count) {
        Placeholder.load(codeId, () -> {
            List<NativeExpressADView> ads = new ArrayList<NativeExpressADView>();
            for (int i = 0; i < count; i++) {
                ads.add(new NativeExpressADView(context, codeId, listener));
            }
            listener.onADLoaded(ads);
        }, () -> listener.onNoAD(new AdError(5004, "没有广告")));
    }

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> adList);

        void onRenderSuccess(NativeExpressADView adView);

        void onRenderFail(NativeExpressADView adView);

        void onADExposure(NativeExpressADView adView);

        void onADClicked(NativeExpressADView adView);

        void onADClosed(NativeExpressADView adView);

        void onADLeftApplication(NativeExpressADView adView);

        void onNoAD(AdError error);
    }
}
