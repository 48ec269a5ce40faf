/*
 * Turns TbManager callbacks into lists of short strings and finds ad views by their text. Each
 * callback appends either fail: plus the message or a fixed word, and some callbacks record
 * nothing, so tests can compare a list against the expected order. shown and view both walk the
 * activity's content view through views, which collects TextViews depth-first in child order.
 */
package support;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ad.tb.TbManager;
import app.log.AdEventListener;

/** Callbacks that write what they hear into a list, and the ad views an activity shows. */
public final class Calls {

    /**
     * Records fail, dismiss, exposure with its code, and click; ticks are ignored.
     */
    public static TbManager.SplashCallback splash(final List<String> calls) {
        return new TbManager.SplashCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onTick(long millisUntilFinished) { }
            public void onDismiss() { calls.add("dismiss"); }
            public void onExposure(int code) { calls.add("exposure:" + code); }
            public void onClick() { calls.add("click"); }
        };
    }

    /**
     * Video readiness, completion and status are not recorded, so interstitial lists hold only
     * fail, click, exposure and dismiss.
     */
    public static TbManager.InteractionCallback interaction(final List<String> calls) {
        return new TbManager.InteractionCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onClick() { calls.add("click"); }
            public void onExposure(int code) { calls.add("exposure:" + code); }
            public void onVideoComplete() { }
            public void onVideoReady() { }
            public void onAdStatus(Integer code, String msg) { }
            public void onDismiss() { calls.add("dismiss"); }
        };
    }

    /**
     * Skips are not recorded; every other callback adds a word, so the order of status, event,
     * verify, reward and close can be checked.
     */
    public static TbManager.RewardVideoCallback reward(final List<String> calls) {
        return new TbManager.RewardVideoCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onSkippedVideo() { }
            public void onRewardVerify() { calls.add("verify"); }
            public void onClose() { calls.add("close"); }
            public void onReward(String rewardName, int rewardAmount) { calls.add("reward"); }
            public void onAdStatus(Integer code, String msg) { calls.add("status"); }
            public void onAdEvent(AdEventListener listener) { calls.add("event"); }
            public void onClick() { calls.add("click"); }
        };
    }

    public static List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Ad views show their code id as text, so these texts list which ads are on screen.
        for (TextView view : views(activity.findViewById(android.R.id.content), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    public static TextView view(Activity activity, String text) {
        for (TextView view : views(activity.findViewById(android.R.id.content), new ArrayList<>())) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        // Fails the test at once when no TextView in the tree has that text, rather than returning
        // null.
        throw new AssertionError("not shown: " + text);
    }

    private static List<TextView> views(View view, List<TextView> found) {
        // A TextView is collected and not searched further. Other non-group views, or a null
        // content view, add nothing.
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
