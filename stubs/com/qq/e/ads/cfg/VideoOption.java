// Stand-in for the GDT ad SDK: the video options the project builds; not the real SDK.
package com.qq.e.ads.cfg;

/**
 * NativeExpressAD.setVideoOption in these stubs ignores the option, unlike the SDK, which applies
 * it.
 */
public class VideoOption {

    public int autoPlayPolicy;
    public boolean autoPlayMuted;
    public boolean needCoverImage;

    public static class AutoPlayPolicy {
        public static final int WIFI = 0;
    }

    public static class Builder {
        private final VideoOption option = new VideoOption();

        public Builder setAutoPlayPolicy(int policy) {
            option.autoPlayPolicy = policy;
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            option.autoPlayMuted = muted;
            return this;
        }

        public Builder setNeedCoverImage(boolean need) {
            option.needCoverImage = need;
            return this;
        }

        public VideoOption build() {
            return option;
        }
    }
}
