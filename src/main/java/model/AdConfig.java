/*
 * Holds the values the SDK is initialised with, filled through the nested builder; fields not set
 * keep their defaults, an empty appId and zero or false for the rest.
 */
package model;

/**
 * What the app initialises the SDK with; appId is "<id>-<url group>".
 */
public class AdConfig {
    /**
     * Starts as "" so getAppId returns null only if appId(null) was passed.
     */
    private String appId = "";
    private int option;
    private int setting;
    private boolean directDownload;
    private boolean supportMultiProcess;
    private boolean initX5;

    public String getAppId() {
        return appId;
    }

    public int getOption() {
        return option;
    }

    public int getSetting() {
        return setting;
    }

    public boolean isDirectDownload() {
        return directDownload;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    public boolean isInitX5() {
        return initX5;
    }

    public static class AdConfigBuilder {
        /**
         * Each setter writes into this one instance and build() returns it without copying, so a
         * setter called after build() changes the config already handed out, and repeated build()
         * calls return the same object.
         */
        private final AdConfig config = new AdConfig();

        public AdConfigBuilder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public AdConfigBuilder option(int option) {
            config.option = option;
            return this;
        }

        public AdConfigBuilder setting(int setting) {
            config.setting = setting;
            return this;
        }

        public AdConfigBuilder directDownload(boolean directDownload) {
            config.directDownload = directDownload;
            return this;
        }

        public AdConfigBuilder supportMultiProcess(boolean supportMultiProcess) {
            config.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public AdConfigBuilder initX5(boolean initX5) {
            config.initX5 = initX5;
            return this;
        }

        /**
         * Does no validation; an unset appId stays "".
         */
        public AdConfig build() {
            return config;
        }
    }
}
