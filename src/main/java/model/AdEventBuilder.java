/*
 * Carries the fields of one event report as a mutable bean: the caller sets each value through the
 * setters, then hands the object to the reporter, which reads it back through the getters.
 */
package model;

import android.content.Context;

/**
 * The values of one event report, in the order RewardRequest.reportAction sends them.
 */
public class AdEventBuilder {
    /**
     * Typed as Context, so any context is accepted here.
     */
    private Context activity;
    private String positionId;
    /**
     * Boxed, so it can be null when a caller never sets it.
     */
    private Integer sdkId;
    private String eventType;
    private String message;
    private String requestId;
    /**
     * BeiZiSplashAdapter.report builds it as the event type, "_", then milliseconds since the
     * request began, so type "9" after 250 ms gives "9_250".
     */
    private String eventId;
    private String userId;
    private String codeId;
    /**
     * Kept apart from positionId; the splash adapter fills it from the slot config's getPosId.
     */
    private String posId;
    /**
     * Boxed so a report can carry null for no price; the splash adapter passes null whenever its
     * ecpm is still -1.
     */
    private Integer ecpm;

    public Context getActivity() {
        return activity;
    }

    public void setActivity(Context activity) {
        this.activity = activity;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public Integer getSdkId() {
        return sdkId;
    }

    public void setSdkId(Integer sdkId) {
        this.sdkId = sdkId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public Integer getEcpm() {
        return ecpm;
    }

    public void setEcpm(Integer ecpm) {
        this.ecpm = ecpm;
    }
}
