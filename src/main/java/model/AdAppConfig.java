package model;

/**
 * What a platform init is started with: the platform's app id and whether it is a re-init.
 */
public class AdAppConfig {
    private int reInit;
    private String platformId = "";

    public int getReInit() {
        return reInit;
    }

    public void setReInit(int reInit) {
        this.reInit = reInit;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }
}
