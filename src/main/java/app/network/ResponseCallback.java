/*
 * Result sink for NetworkClient GET requests; both methods run on the main thread.
 */
package app.network;

import java.util.Map;

/**
 * 请求回调
 */
public interface ResponseCallback {

    void onSuccess(Map<String, Object> map);

    void onFailure(int code, String msg);

}
