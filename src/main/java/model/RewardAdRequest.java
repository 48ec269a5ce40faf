/*
 * Describes a reward-video request built through the nested builder. RewardAdRequestBuilder writes
 * each field straight into one RewardAdRequest and build returns that same object. The getters on
 * the outer class are the only read path.
 */
package model;

import ad.tb.TbManager;

/**
 * A reward-video request: the position id, the throttle interval in ms and the user to reward.
 */
public class RewardAdRequest {
    /**
     * Unset strings read as "" and requestInterval reads as 0.
     */
    private String codeId = "";
    private int requestInterval;
    private String channelNum = "";
    private String channelVersion = "";
    private String userId = "";
    /**
     * Vertical unless the builder sets another value. orientation(null) stores null, since the
     * builder does no check.
     */
    private TbManager.VideoOrientation orientation = TbManager.VideoOrientation.VIDEO_VERTICAL;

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

    public String getUserId() {
        return userId;
    }

    /**
     * The builder keeps one instance and mutates it, so calls made after build still change the
     * returned request. Reusing a builder for a second request changes the first one too.
     */
    public static class RewardAdRequestBuilder {
        private final RewardAdRequest config = new RewardAdRequest();

        public RewardAdRequestBuilder codeId(String codeId) {
            config.codeId = codeId;
            return this;
        }

        public RewardAdRequestBuilder requestInterval(int requestInterval) {
            config.requestInterval = requestInterval;
            return this;
        }

        public RewardAdRequestBuilder channelNum(String channelNum) {
            config.channelNum = channelNum;
            return this;
        }

        public RewardAdRequestBuilder channelVersion(String channelVersion) {
            config.channelVersion = channelVersion;
            return this;
        }

        public RewardAdRequestBuilder userId(String userId) {
            config.userId = userId;
            return this;
        }

        public RewardAdRequestBuilder orientation(TbManager.VideoOrientation orientation) {
            config.orientation = orientation;
            return this;
        }

        public RewardAdRequest build() {
            return config;
        }
    }
}
