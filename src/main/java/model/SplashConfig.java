/*
 * Describes a splash request built through SplashConfigBuilder. The builder writes into one shared
 * SplashConfig, and the getters read it back.
 */
package model;

/**
 * A splash request: the position id and the throttle interval in ms.
 */
public class SplashConfig {
    /**
     * Unset strings read as "" and an unset requestInterval reads as 0.
     */
    private String codeId = "";
    private int requestInterval;
    private String channelNum = "";
    private String channelVersion = "";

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

    /**
     * build hands out the builder's own instance rather than a copy, so later setter calls still
     * change it.
     */
    public static class SplashConfigBuilder {
        private final SplashConfig config = new SplashConfig();

        public SplashConfigBuilder codeId(String codeId) {
            config.codeId = codeId;
            return this;
        }

        public SplashConfigBuilder requestInterval(int requestInterval) {
            config.requestInterval = requestInterval;
            return this;
        }

        public SplashConfigBuilder channelNum(String channelNum) {
            config.channelNum = channelNum;
            return this;
        }

        public SplashConfigBuilder channelVersion(String channelVersion) {
            config.channelVersion = channelVersion;
            return this;
        }

        public SplashConfig build() {
            return config;
        }
    }
}
