// Stand-in for the GDT ad SDK: loads placeholder native ads built from the code id; not the real SDK.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import platform.Placeholder;

/**
 * The context and the policy are ignored; loadData makes count ads based on the code id, or gives
 * AdError 5004 on failure.
 */
public class NativeUnifiedAD {

    private final String codeId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String codeId, NativeADUnifiedListener listener) {
        this.codeId = codeId;
        this.listener = listener;
    }

    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
    }

    public void loadData(final int count) {
        Placeholder.load(codeId, () -> {
            List<NativeUnifiedADData> ads = new ArrayList<NativeUnifiedADData>();
            for (int i = 0; i < count; i++) {
                ads.add(new NativeUnifiedADData(codeId));
            }
            listener.onADLoaded(ads);
        }, () -> listener.onNoAD(new AdError(5004, "没有广告")));
    }
}
