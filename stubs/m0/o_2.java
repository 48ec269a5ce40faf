// Stand-in for the BeiZi ad SDK: a placeholder splash showing its unit id, closing itself after 5 s; not the real SDK.
package m0;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class o_2 {

    private final Context context;
    private final String unitId;
    private final m0.a_2 listener;
    private a_2 extraListener;

    // An extra listener the project sets without members.
    public interface a_2 {
    }

    public o_2(Context context, View skipView, String unitId, m0.a_2 listener, long timeoutMs) {
        this.context = context;
        this.unitId = unitId;
        this.listener = listener;
    }

    // Loads the splash for the given size.
    public void a(int width, int height) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (unitId.startsWith("fail")) {
                    listener.d(3);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    // Shows over the activity's content.
    public void b() {
        d(null);
    }

    public void c(a_2 listener) {
        extraListener = listener;
    }

    // Shows in the container, or over the activity's content when it is null.
    public void d(ViewGroup container) {
        final TextView view = new TextView(context);
        view.setText(unitId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (container != null) {
            container.addView(view, params);
        } else if (context instanceof Activity) {
            ((Activity) context).addContentView(view, params);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                listener.onAdClosed();
            }
        }, 5000);
    }
}
