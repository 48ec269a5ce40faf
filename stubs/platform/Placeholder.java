// Part of the ad SDK stand-ins, not any SDK: the load they fake and the placeholder ad they show, the code id on a grey panel.
package platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Placeholder {

    // Posts the load's outcome: failed for a code id starting with "fail", else loaded.
    public static void load(String codeId, Runnable loaded, Runnable failed) {
        new Handler(Looper.getMainLooper()).post(codeId.startsWith("fail") ? failed : loaded);
    }

    // The placeholder view of a code id; a tap goes to onClick when there is one.
    public static TextView view(Context context, String codeId, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(codeId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        if (onClick != null) {
            view.setOnClickListener(onClick);
        }
        return view;
    }

    // Shows the view in the container, or over the activity's content when there is none, and
    // after 5 s removes it and runs closed.
    public static void show(Context context, ViewGroup container, final View view, final Runnable closed) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (container != null) {
            container.addView(view, params);
        } else if (context instanceof Activity) {
            ((Activity) context).addContentView(view, params);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            closed.run();
        }, 5000);
    }
}
