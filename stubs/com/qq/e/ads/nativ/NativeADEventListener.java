// Stand-in for the GDT ad SDK: events of a bound native ad; not the real SDK.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADStatusChanged();

    void onADError(AdError error);

    void onADExposed();

    void onADClicked();
}
