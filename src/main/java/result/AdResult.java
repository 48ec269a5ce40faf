package result;

/**
 * The ad platforms, by the type number the server gives each position.
 */
public enum AdResult {
    TYPE_CSJ(1),
    TYPE_GDT(2),
    TYPE_KS(3),
    TYPE_BD(4),
    TYPE_SigMob(5),
    TYPE_GDT2(6),
    TYPE_KS2(7),
    TYPE_Mintegral(8),
    TYPE_Ym(9),
    TYPE_YmNovel(10),
    TYPE_BeiZi(11),
    TYPE_InMobi(12),
    TYPE_Octopus(13),
    TYPE_OctopusGroup(14),
    TYPE_YouT(15),
    TYPE_TopOnSDK(16),
    TYPE_QB(17),
    TYPE_SigMobBid(18);

    private final int type;
    /**
     * The platform's own app id, as the init data gives it.
     */
    private String appId = "";

    AdResult(int type) {
        this.type = type;
    }

    /**
     * null for a type no platform has.
     */
    public static AdResult of(int type) {
        for (AdResult adResult : values()) {
            if (adResult.type == type) {
                return adResult;
            }
        }
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
