/*
 * Runs HTTP requests on a shared thread pool and fails over across a two-entry server list chosen
 * from the cached server type and test mode. Each public entry point resolves a base URL from
 * AdCacheUtil and starts a retry helper at index 0. A failed attempt queues a fresh task for index
 * + 1 until the list runs out. GET results are parsed as JSON maps and delivered to a
 * ResponseCallback through the main-thread handler, while POSTs report nothing back and only log.
 * The executor and handler are static and shared by every call.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.log.NetworkConstants;
import app.log.TagConstants;
import json.JsonUtil;
import util.AdCacheUtil;
import util.AesCipher;
import value.ValueUtil;

public class NetworkClient {

    // Executor
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(18);

    // Handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The string is sent unchanged as the request body, so callers must pass already-encoded JSON.
     * Nothing is returned and the outcome is only logged.
     */
    public static void postReward(final Context context, final String path, final String data) {
        final String baseUrl = AdCacheUtil.getApiBaseUrl(context);
        NetworkClient.postRewardWithRetry(context, baseUrl, path, data, 0);
    }

    /**
     * The map is passed on by reference and gets a remark entry written into it on every attempt,
     * so it must be mutable.
     */
    public static void postUpload(final Context context, final String path, final Map<String, Object> data, String remark) {
        final String baseUrl = AdCacheUtil.getUploadBaseUrl(context);
        NetworkClient.postUploadWithRetry(context, baseUrl, path, data, remark, 0);
    }

    /**
     * After the last attempt the callback gets one onSuccess or onFailure, posted to the main
     * thread.
     */
    public static void get(final Context context, final ResponseCallback callback, final String path) {
        final String baseUrl = AdCacheUtil.getApiBaseUrl(context);
        NetworkClient.getWithRetry(context, callback, baseUrl, path, 0);
    }

    /**
     * Fetches the IRC setting straight from urls[index] and ignores any cached base URL. It fails
     * over on a non-200 status, on a body whose code is not 1, or on any exception, and only the
     * last index reports to the callback. Callers start with index 0. An index at or past the list
     * length throws inside the task and goes straight to onFailure.
     */
    public static void getBaseUrl(final Context context, final ResponseCallback callback, final int index) {
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___i=" + index);
        // 启线程
        if (NetworkClient.executor == null) {
            NetworkClient.executor = Executors.newScheduledThreadPool(18);
        }
        // 启handler
        if (NetworkClient.mainHandler == null) {
            NetworkClient.mainHandler = new Handler(Looper.getMainLooper());
        }
        // 启线程
        NetworkClient.executor.execute(new Runnable() {
            // The server type is read inside the task, so each attempt sees the current cached
            // value. A stored 0 falls back to the default type: for example, stored 0 with default
            // 3 selects the charlie pair.
            public void run() {
                // IRC
                int serverType = AdCacheUtil.getServerType(context);
                // 默认
                int defaultServerType = AdCacheUtil.getDefaultServerType(context);
                // 根据测试环境
                String[] urls = NetworkClient.selectUrls(context, serverType == 0 ? defaultServerType : serverType);
                try {
                    // url
                    String path = urls[index] + ":8084" + "/sets/v2/irc?appId=" + AdCacheUtil.getAppId(context);
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___path=" + path);
                    // URL
                    URL url = new URL(path);
                    // HttpURLConnection
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // 请求方式
                    conn.setRequestMethod("GET");
                    // 连接超时时间
                    conn.setConnectTimeout(3000);
                    // 读取超时时间
                    conn.setReadTimeout(3000);
                    // 响应码
                    final int code = conn.getResponseCode();
                    // Connect and read timeouts are 3000 ms each, so an unreachable host costs a
                    // few seconds before the next index is tried.
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___responseCode=" + code);
                    // 请求失败
                    if (code != 200) {
                        // With the two-entry lists, a failure at index 0 queues index 1 and a
                        // failure at index 1 reports. The retry runs as a new pool task, so this
                        // one just returns.
                        if (urls.length > index + 1) {
                            NetworkClient.getBaseUrl(context, callback, index + 1);
                        } else {
                            // 主线程
                            NetworkClient.mainHandler.post(new Runnable() {
                                public void run() {
                                    // 回调
                                    callback.onFailure(-1, NetworkConstants.FAIL_PREFIX + code);
                                }
                            });
                        }
                        // Returning here keeps the body of a failed response from being read or
                        // parsed.
                        return;
                    }
                    // 输入流
                    InputStream inputStream = conn.getInputStream();
                    // 获取字符
                    String response = NetworkClient.readResponse(inputStream);
                    // The body must be a JSON object with a numeric code field. Only code 1 counts
                    // as success; any other value fails over to the next server just like a
                    // transport error.
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___result=" + response);
                    // 结果Map
                    final Map resultMap = JsonUtil.fromJson(response, Map.class);
                    // code
                    final int resultCode = ValueUtil.toInt(resultMap.get("code"));
                    // code
                    if (1 != resultCode) {
                        if (urls.length > index + 1) {
                            NetworkClient.getBaseUrl(context, callback, index + 1);
                        } else {
                            // 主线程
                            NetworkClient.mainHandler.post(new Runnable() {
                                public void run() {
                                    // msg is looked up when the posted task runs on the main
                                    // thread, from the map captured at parse time.
                                    String msg = ValueUtil.toStr(resultMap.get("msg"));
                                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___onFailure=" + msg);
                                    // 回调
                                    callback.onFailure(resultCode, msg);
                                }
                            });
                        }
                        return;
                    }
                    // 主线程
                    NetworkClient.mainHandler.post(new Runnable() {
                        public void run() {
                            Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___result.code=1");
                            // 回调
                            callback.onSuccess(resultMap);
                        }
                    });
                } catch (Exception e) {
                    // The exception is captured by the posted task, which reads its message later
                    // on the main thread.
                    Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_getBaseUrl___Exception=" + e.getMessage());
                    if (urls.length > index + 1) {
                        NetworkClient.getBaseUrl(context, callback, index + 1);
                    } else {
                        // 主线程
                        NetworkClient.mainHandler.post(new Runnable() {
                            public void run() {
                                // msg
                                String msg = e.getMessage();
                                // A message containing 10000ms is replaced with a fixed Chinese
                                // timeout text. Other messages, including null, pass through as
                                // they are.
                                if (msg != null && msg.contains("10000ms")) {
                                    msg = "网络连接10000ms超时异常";
                                }
                                // 回调
                                callback.onFailure(-1, msg);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks the two-entry list for serverType 1 to 7 (alpha through golf); testMode 0 selects the
     * irc list and any other value the test list. Any other type, 0 included, returns a fresh
     * two-slot array of nulls. Concatenation then yields URLs beginning with null, so attempts
     * that build from the list fail while parsing the URL. The returned arrays are the shared
     * ServerUrls constants, not copies, so callers must not write to them.
     */
    public static String[] selectUrls(Context context, int serverType) {
        String[] urls = new String[2];
        int testMode = AdCacheUtil.getTestMode(context);
        switch (serverType) {
            case 1:
                urls = testMode == 0 ? ServerUrls.ircAlphaUrls : ServerUrls.testAlphaUrls;
                break;
            case 2:
                urls = testMode == 0 ? ServerUrls.ircBravoUrls : ServerUrls.testBravoUrls;
                break;
            case 3:
                urls = testMode == 0 ? ServerUrls.ircCharlieUrls : ServerUrls.testCharlieUrls;
                break;
            case 4:
                urls = testMode == 0 ? ServerUrls.ircDeltaUrls : ServerUrls.testDeltaUrls;
                break;
            case 5:
                urls = testMode == 0 ? ServerUrls.ircEchoUrls : ServerUrls.testEchoUrls;
                break;
            case 6:
                urls = testMode == 0 ? ServerUrls.ircFoxtrotUrls : ServerUrls.testFoxtrotUrls;
                break;
            case 7:
                urls = testMode == 0 ? ServerUrls.ircGolfUrls : ServerUrls.testGolfUrls;
                break;
        }
        return urls;
    }

    /**
     * Drains the stream in 32-char chunks using the platform default charset, then closes the
     * reader, which also closes the stream. A read error is logged and the text collected so far
     * is returned. The result is therefore an empty string when nothing could be read, and the
     * method never throws.
     */
    private static String readResponse(InputStream inputStream) {
        // 输出
        StringBuilder output = new StringBuilder();
        // InputStreamReader
        InputStreamReader reader = null;
        try {
            // InputStreamReader
            reader = new InputStreamReader(inputStream);
            // char[]
            char[] buffer = new char[32];
            // count
            int count = -1;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the > 0 test
            // ends the loop exactly at end of stream.
            while ((count = reader.read(buffer)) > 0) {
                output.append(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_readResponse2Str___Exception=" + e.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_readResponse2Str___Exception2=" + e.getMessage());
                }
            }
        }
        return output.toString();
    }

    /**
     * Sends body as bytes in the platform default charset, then closes the stream, which completes
     * the request body. Errors are logged rather than thrown, so the caller goes on to read the
     * response even when the write failed.
     */
    private static void writeRequest(HttpURLConnection conn, String body) {
        // DataOutputStream
        DataOutputStream dataOutputStream = null;
        try {
            // 写入流
            dataOutputStream = new DataOutputStream(conn.getOutputStream());
            // 需要发送的信息
            dataOutputStream.write(body.getBytes());
            // 刷新该dataOutputStream
            dataOutputStream.flush();
        } catch (Exception e) {
            Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_writeStr2Request___Exception=" + e.getMessage());
        } finally {
            if (null != dataOutputStream) {
                try {
                    dataOutputStream.close();
                } catch (Exception e2) {
                    Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_writeStr2Request___Exception2=" + e2.getMessage());
                }
            }
        }
    }

    /**
     * The server type is resolved on the caller's thread before the task is queued, unlike
     * getBaseUrl. A non-empty baseUrl is used for every attempt. Failover therefore only changes
     * host when the cached base URL is empty; otherwise the same URL is posted again. When the
     * last index fails, nothing is reported.
     */
    private static void postRewardWithRetry(final Context context, final String baseUrl, final String path, final String data, final int index) {
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postReward1___path=" + baseUrl + path);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postReward1___data=" + data);
        // 启线程
        if (NetworkClient.executor == null) {
            NetworkClient.executor = Executors.newScheduledThreadPool(18);
        }
        // 启handler
        if (NetworkClient.mainHandler == null) {
            NetworkClient.mainHandler = new Handler(Looper.getMainLooper());
        }
        // IRC
        int serverType = AdCacheUtil.getServerType(context);
        // 默认
        int defaultServerType = AdCacheUtil.getDefaultServerType(context);
        // 根据测试环境
        final String[] urls = NetworkClient.selectUrls(context, serverType == 0 ? defaultServerType : serverType);
        // 启线程
        NetworkClient.executor.execute(new Runnable() {
            public void run() {
                try {
                    // url
                    String url = TextUtils.isEmpty(baseUrl) ? urls[index] + ":8084" : baseUrl;
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postReward1___path=" + url + path);
                    // URL
                    URL requestUrl = new URL(url + path);
                    // HttpURLConnection
                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                    // 请求方式
                    conn.setRequestMethod("POST");
                    // 连接超时时间
                    conn.setConnectTimeout(10000);
                    // 读取超时时间
                    conn.setReadTimeout(10000);
                    // 允许输出
                    conn.setDoOutput(true);
                    // 允许输入
                    conn.setDoInput(true);
                    // 不用缓存
                    conn.setUseCaches(false);
                    // Content-Type
                    conn.setRequestProperty("Content-Type", "application/json");
                    // 写入Request
                    NetworkClient.writeRequest(conn, data);
                    // 输入流
                    InputStream inputStream = conn.getInputStream();
                    // 获取字符
                    NetworkClient.readResponse(inputStream);
                    // 响应码
                    final int code = conn.getResponseCode();
                    // The response body is read and discarded, and only the status decides whether
                    // to retry. For statuses of 400 and above getInputStream throws first, so
                    // those arrive in the catch branch, which retries the same way.
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postReward1___responseCode=" + code);
                    // 请求失败
                    if (code != 200) {
                        // POSTs have no callback, so running out of servers here ends silently.
                        if (urls.length > index + 1) {
                            NetworkClient.postRewardWithRetry(context, baseUrl, path, data, index + 1);
                        }
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postReward1___Exception=" + e.getMessage());
                    e.printStackTrace();
                    if (urls.length > index + 1) {
                        NetworkClient.postRewardWithRetry(context, baseUrl, path, data, index + 1);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other helpers, the payload is built and encrypted on the caller's thread before
     * the task is queued, and each retry rebuilds it. The remark entry is overwritten on each
     * attempt with the attempt index: for example, remark e1 at index 1 becomes e1,url1, so the
     * server can tell which host received it.
     */
    private static void postUploadWithRetry(final Context context, final String baseUrl, final String path, final Map<String, Object> data, final String remark, final int index) {
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postUpload1___path=" + baseUrl + path);
        // Writes into the caller's map. On a retry, the same map is written again from a pool
        // thread.
        data.put("remark", remark + ",url" + index);
        final String json = JsonUtil.toJson(data);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postUpload1___json=" + json);
        final String encrypt = AesCipher.encrypt(json);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postUpload1___encrypt=" + encrypt);
        // 启线程
        if (NetworkClient.executor == null) {
            NetworkClient.executor = Executors.newScheduledThreadPool(18);
        }
        // 启handler
        if (NetworkClient.mainHandler == null) {
            NetworkClient.mainHandler = new Handler(Looper.getMainLooper());
        }
        // IRC
        int serverType = AdCacheUtil.getServerType(context);
        // 默认
        int defaultServerType = AdCacheUtil.getDefaultServerType(context);
        // 根据测试环境
        final String[] urls = NetworkClient.selectUrls(context, serverType == 0 ? defaultServerType : serverType);
        // 启线程
        NetworkClient.executor.execute(new Runnable() {
            public void run() {
                // An empty baseUrl gives urls[index] plus port 8088, not the 8084 used by the
                // other requests. The encrypted string is sent wrapped in a JSON object with a
                // single data field.
                try {
                    // url
                    String url = TextUtils.isEmpty(baseUrl) ? urls[index] + ":8088" : baseUrl;
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postUpload1___path=" + url + path);
                    // URL
                    URL requestUrl = new URL(url + path);
                    // HttpURLConnection
                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                    // 请求方式
                    conn.setRequestMethod("POST");
                    // 连接超时时间
                    conn.setConnectTimeout(10000);
                    // 读取超时时间
                    conn.setReadTimeout(10000);
                    // 允许输出
                    conn.setDoOutput(true);
                    // 允许输入
                    conn.setDoInput(true);
                    // 不用缓存
                    conn.setUseCaches(false);
                    // Content-Type
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Map
                    Map<String, String> dataMap = new HashMap<String, String>();
                    // data
                    dataMap.put("data", encrypt);
                    // 写入Request
                    NetworkClient.writeRequest(conn, JsonUtil.toJson(dataMap));
                    // 输入流
                    InputStream inputStream = conn.getInputStream();
                    // 获取字符
                    NetworkClient.readResponse(inputStream);
                    // 响应码
                    final int code = conn.getResponseCode();
                    // Same status handling as postRewardWithRetry: the body is discarded, a
                    // non-200 status or an exception moves to the next index, and the last failure
                    // is dropped.
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postUpload1___responseCode=" + code);
                    // 请求失败
                    if (code != 200) {
                        if (urls.length > index + 1) {
                            NetworkClient.postUploadWithRetry(context, baseUrl, path, data, remark, index + 1);
                        }
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_postUpload1___Exception=" + e.getMessage());
                    e.printStackTrace();
                    if (urls.length > index + 1) {
                        NetworkClient.postUploadWithRetry(context, baseUrl, path, data, remark, index + 1);
                    }
                }
            }
        });
    }

    /**
     * Parses and delivers results like getBaseUrl, but the URL is the cached baseUrl, or
     * urls[index] plus port 8084, followed by path. Only a non-200 status or an exception fails
     * over.
     */
    private static void getWithRetry(final Context context, final ResponseCallback callback, final String baseUrl, final String path, final int index) {
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___path=" + baseUrl + path);
        // 启线程
        if (NetworkClient.executor == null) {
            NetworkClient.executor = Executors.newScheduledThreadPool(18);
        }
        // 启handler
        if (NetworkClient.mainHandler == null) {
            NetworkClient.mainHandler = new Handler(Looper.getMainLooper());
        }
        // IRC
        int serverType = AdCacheUtil.getServerType(context);
        // 默认
        int defaultServerType = AdCacheUtil.getDefaultServerType(context);
        // 根据测试环境
        final String[] urls = NetworkClient.selectUrls(context, serverType == 0 ? defaultServerType : serverType);
        // 启线程
        NetworkClient.executor.execute(new Runnable() {
            public void run() {
                try {
                    // url
                    String url = TextUtils.isEmpty(baseUrl) ? urls[index] + ":8084" : baseUrl;
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___path=" + url + path);
                    // URL
                    URL requestUrl = new URL(url + path);
                    // HttpURLConnection
                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                    // 请求方式
                    conn.setRequestMethod("GET");
                    // 连接超时时间
                    conn.setConnectTimeout(3000);
                    // 读取超时时间
                    conn.setReadTimeout(3000);
                    // 响应码
                    final int code = conn.getResponseCode();
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___responseCode=" + code);
                    // 请求失败
                    if (code != 200) {
                        if (urls.length > index + 1) {
                            NetworkClient.getWithRetry(context, callback, baseUrl, path, index + 1);
                        } else {
                            // 主线程
                            NetworkClient.mainHandler.post(new Runnable() {
                                public void run() {
                                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___onFailure=请求失败:" + code);
                                    // 回调
                                    callback.onFailure(-1, NetworkConstants.FAIL_PREFIX + code);
                                }
                            });
                        }
                        return;
                    }
                    // 输入流
                    InputStream inputStream = conn.getInputStream();
                    // 获取字符
                    String response = NetworkClient.readResponse(inputStream);
                    // A parsed body whose code is not 1 goes straight to onFailure with the
                    // server's code and msg. Unlike getBaseUrl, it does not try the next server.
                    Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___result=" + response);
                    // 结果Map
                    final Map resultMap = JsonUtil.fromJson(response, Map.class);
                    // code
                    final int resultCode = ValueUtil.toInt(resultMap.get("code"));
                    // code
                    if (1 == resultCode) {
                        // 主线程
                        NetworkClient.mainHandler.post(new Runnable() {
                            public void run() {
                                Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___result.code=1");
                                // 回调
                                callback.onSuccess(resultMap);
                            }
                        });
                    } else {
                        // 主线程
                        NetworkClient.mainHandler.post(new Runnable() {
                            public void run() {
                                String msg = ValueUtil.toStr(resultMap.get("msg"));
                                Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___onFailure=" + msg);
                                // 回调
                                callback.onFailure(resultCode, msg);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TagConstants.network, "___" + android.os.Process.myPid() + "___Network_get1___Exception=" + e.getMessage());
                    // When baseUrl is set, this retries the same URL once more, since index only
                    // matters for an empty baseUrl.
                    if (urls.length > index + 1) {
                        NetworkClient.getWithRetry(context, callback, baseUrl, path, index + 1);
                    } else {
                        // 主线程
                        NetworkClient.mainHandler.post(new Runnable() {
                            public void run() {
                                // msg
                                String msg = e.getMessage();
                                if (msg != null && msg.contains("10000ms")) {
                                    msg = "网络连接10000ms超时异常";
                                }
                                // 回调
                                callback.onFailure(-1, msg);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }
}
