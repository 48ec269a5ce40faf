/*
 * Holds response error codes; only the invalid-token code has a paired message.
 */
package baidu;

public interface AdRespCode {
    int ERROR_CODE_TOKEN_INVALID = 40001;
    String ERROR_MSG_TOKEN_INVALID = "广告已关闭，token已失效";
    int ERROR_CODE_AD_EMPTY = 40002;
}
