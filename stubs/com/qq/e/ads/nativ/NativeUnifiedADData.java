// Stand-in for the GDT ad SDK: a placeholder native ad whose data is built from the code id; not the real SDK.
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.Placeholder;

/**
 * All data comes from the code id: the pattern is 2 if it contains "video", else 3 for "three",
 * else 1. The eCPM is a trailing "_p" number ("x_p120" gives 120), else -1. "app" marks an app ad.
 * Image URLs are empty, with three of them for pattern 3. Every non-null click or CTA view gets
 * one listener; it reports the click and, for an app ad with a confirm listener, asks to confirm,
 * setting status 4 on confirm. Exposure and video events are posted.
 */
public class NativeUnifiedADData {

    private final String codeId;
    private int appStatus = 0;
    private int progress = 0;
    private DownloadConfirmListener confirmListener;
    private NativeADEventListener eventListener;

    NativeUnifiedADData(String codeId) {
        this.codeId = codeId;
    }

    // 2 for a code id with "video", 3 for one with "three", else 1.
    static int patternOf(String codeId) {
        if (codeId.contains("video")) {
            return 2;
        }
        return codeId.contains("three") ? 3 : 1;
    }

    // The price in a "_p<number>" suffix of the code id, else -1.
    static int priceOf(String codeId) {
        Matcher m = Pattern.compile("_p(\\d+)$").matcher(codeId);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
        confirmListener = listener;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        eventListener = listener;
    }

    public int getAdPatternType() {
        return patternOf(codeId);
    }

    public String getTitle() {
        return "title " + codeId;
    }

    public String getDesc() {
        return "desc " + codeId;
    }

    public String getIconUrl() {
        return "";
    }

    public String getImgUrl() {
        return "";
    }

    public List<String> getImgList() {
        List<String> list = new ArrayList<String>();
        int n = getAdPatternType() == 3 ? 3 : 1;
        for (int i = 0; i < n; i++) {
            list.add("");
        }
        return list;
    }

    public boolean isAppAd() {
        return codeId.contains("app");
    }

    public int getAppStatus() {
        return appStatus;
    }

    public int getProgress() {
        return progress;
    }

    public int getECPM() {
        return priceOf(codeId);
    }

    public void bindAdToView(final Context context, NativeAdContainer container, FrameLayout.LayoutParams params, List<View> clickViews, List<View> ctaViews) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onADClicked();
                }
                // An app download is asked for first; a confirm starts it (status 4).
                if (isAppAd() && confirmListener != null) {
                    confirmListener.onDownloadConfirm((Activity) context, 0, "", new DownloadConfirmCallBack() {
                        @Override
                        public void onConfirm() {
                            appStatus = 4;
                            if (eventListener != null) {
                                eventListener.onADStatusChanged();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
        };
        List<View> views = new ArrayList<View>();
        if (clickViews != null) {
            views.addAll(clickViews);
        }
        if (ctaViews != null) {
            views.addAll(ctaViews);
        }
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
        // The project sets its event listener right after binding, so the exposure is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onADExposed();
                }
            }
        });
    }

    public void bindMediaView(MediaView mediaView, VideoOption option, final NativeADMediaListener listener) {
        mediaView.removeAllViews();
        mediaView.addView(Placeholder.view(mediaView.getContext(), codeId, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoInit();
                listener.onVideoLoaded(15000);
                listener.onVideoReady();
                listener.onVideoStart();
            }
        });
    }
}
