package app.log;

public interface NetworkConstants {
    /**
     * Prefix of the message a callback gets when a request fails.
     */
    String FAIL_PREFIX = "请求失败:";
    /**
     * Cache id under which the base URLs' request time is kept.
     */
    String BASE_URL_ID = "tb_base_url";
}
