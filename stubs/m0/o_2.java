// Stand-in for the BeiZi ad SDK: a placeholder splash showing its unit id, closing itself after 5 s; not the real SDK.
package m0;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import platform.Placeholder;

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
        Placeholder.load(unitId, listener::onAdLoaded, () -> listener.d(3));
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
        Placeholder.show(context, container, Placeholder.view(context, unitId, null), listener::onAdClosed);
    }
}
