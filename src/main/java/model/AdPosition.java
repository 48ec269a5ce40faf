/*
 * Holds one platform position as a plain mutable bean: which platform serves it (platformType,
 * platformId, codeId), its scene and price, and its count, interval and day limits. A new object
 * starts with empty strings, both count limits at -1 and every other number at 0, so an unset
 * limit reads as "none" rather than as zero. AdRequest keeps lists of these objects for the
 * platform positions of one load.
 */
package model;

import adtype.AdScene;

/**
 * One platform position of an app-facing position: who serves it, at which price, and its
 * request and show limits (-1 for none).
 */
public class AdPosition {
    /**
     * The ids start as "" rather than null, so a position built without setting them still returns
     * non-null strings from the getters.
     */
    private String posId = "";
    private int platformType;
    private String platformId = "";
    private String codeId = "";
    private AdScene adScene;
    private int price;
    private boolean requested;
    /**
     * Starts at -1, the "no limit" value. A setter call with 0 stores 0, which is not the same as
     * "none".
     */
    private int maxCount = -1;
    private int intervalSeconds;
    /**
     * A second count and interval pair with the same defaults as maxCount and intervalSeconds: -1
     * for the count and 0 for the interval.
     */
    private int mapMaxCount = -1;
    private int mapIntervalSeconds;
    private int limitDays;
    private boolean callbackEnabled;


    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public int getPlatformType() {
        return platformType;
    }

    public void setPlatformType(int platformType) {
        this.platformType = platformType;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public AdScene getAdScene() {
        return adScene;
    }

    public void setAdScene(AdScene adScene) {
        this.adScene = adScene;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public int getMapMaxCount() {
        return mapMaxCount;
    }

    public void setMapMaxCount(int mapMaxCount) {
        this.mapMaxCount = mapMaxCount;
    }

    public int getMapIntervalSeconds() {
        return mapIntervalSeconds;
    }

    public void setMapIntervalSeconds(int mapIntervalSeconds) {
        this.mapIntervalSeconds = mapIntervalSeconds;
    }

    public int getLimitDays() {
        return limitDays;
    }

    public void setLimitDays(int limitDays) {
        this.limitDays = limitDays;
    }

    public boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }
}
