// Stand-in for the GDT ad SDK: video events of a native ad's media view; not the real SDK.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADMediaListener {
    void onVideoInit();

    void onVideoLoading();

    void onVideoReady();

    void onVideoLoaded(int videoDuration);

    void onVideoStart();

    void onVideoPause();

    void onVideoCompleted();

    void onVideoResume();

    void onVideoClicked();

    void onVideoError(AdError error);

    void onVideoStop();
}
