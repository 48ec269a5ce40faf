// Stand-in for the Baidu ad SDK: a placeholder splash showing its code id, closing itself after 5 s; not the real SDK.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (codeId.startsWith("fail")) {
                    listener.onAdFailed("没有广告");
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    // Shows in the container, or over the activity's content when there is none.
    public void show(ViewGroup container) {
        final TextView view = new TextView(context);
        view.setText(codeId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (container != null) {
            container.addView(view, params);
        } else if (context instanceof Activity) {
            ((Activity) context).addContentView(view, params);
        }
        listener.onAdPresent();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                listener.onAdDismissed();
            }
        }, 5000);
    }
}
