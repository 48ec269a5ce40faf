/*
 * Describes an interstitial request built through the nested builder. The config class has getters
 * only, and its fields are written only by InterstitialAdRequestBuilder, which sets them on a
 * single instance that build returns.
 */
package model;

/**
 * An interstitial request: the position id, the throttle interval in ms and the ad width.
 */
public class InteractionConfig {
    /**
     * Strings default to "" and numbers to 0, so any value the builder never sets reads as empty
     * or 0 rather than null.
     */
    private String codeId = "";
    private int requestInterval;
    private String channelNum = "";
    private String channelVersion = "";
    private int width;

    public String getCodeId() {
        return codeId;
    }

    public int getRequestInterval() {
        return requestInterval;
    }

    public String getChannelNum() {
        return channelNum;
    }

    public String getChannelVersion() {
        return channelVersion;
    }

    public int getWidth() {
        return width;
    }

    /**
     * build returns the same object every time, so a builder call made after build also changes a
     * config that has already been handed out.
     */
    public static class InterstitialAdRequestBuilder {
        private final InteractionConfig config = new InteractionConfig();

        public InterstitialAdRequestBuilder codeId(String codeId) {
            config.codeId = codeId;
            return this;
        }

        public InterstitialAdRequestBuilder requestInterval(int requestInterval) {
            config.requestInterval = requestInterval;
            return this;
        }

        public InterstitialAdRequestBuilder channelNum(String channelNum) {
            config.channelNum = channelNum;
            return this;
        }

        public InterstitialAdRequestBuilder channelVersion(String channelVersion) {
            config.channelVersion = channelVersion;
            return this;
        }

        public InterstitialAdRequestBuilder width(int width) {
            config.width = width;
            return this;
        }

        public InteractionConfig build() {
            return config;
        }
    }
}
