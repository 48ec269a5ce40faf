// Stand-in for the GDT ad SDK: a placeholder express ad view showing its code id; not the real SDK.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.compliance.DownloadConfirmListener;

import platform.Placeholder;

/**
 * The pattern and eCPM come from the code id, as in NativeUnifiedADData, and the confirm listener
 * is never called. render() posts to the main looper, puts the placeholder view in, and reports
 * render and exposure. Any media listener then gets init, ready (15000) and start.
 */
public class NativeExpressADView extends FrameLayout {

    private final String codeId;
    private final NativeExpressAD.NativeExpressADListener listener;
    private NativeExpressMediaListener mediaListener;
    private DownloadConfirmListener confirmListener;

    NativeExpressADView(Context context, String codeId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.codeId = codeId;
        this.listener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeExpressADView.this.listener.onADClicked(NativeExpressADView.this);
            }
        });
    }

    public static class AdData {
        private final int patternType;

        AdData(int patternType) {
            this.patternType = patternType;
        }

        public int getAdPatternType() {
            return patternType;
        }
    }

    public AdData getBoundData() {
        return new AdData(NativeUnifiedADData.patternOf(codeId));
    }

    public int getECPM() {
        return NativeUnifiedADData.priceOf(codeId);
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
        confirmListener = listener;
    }

    public void setMediaListener(NativeExpressMediaListener listener) {
        mediaListener = listener;
    }

    // Renders the placeholder into this view, then reports the render and the exposure.
    public void render() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                addView(Placeholder.view(getContext(), codeId, null), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                listener.onRenderSuccess(NativeExpressADView.this);
                listener.onADExposure(NativeExpressADView.this);
                if (mediaListener != null) {
                    mediaListener.onVideoInit(NativeExpressADView.this);
                    mediaListener.onVideoReady(NativeExpressADView.this, 15000);
                    mediaListener.onVideoStart(NativeExpressADView.this);
                }
            }
        });
    }
}
