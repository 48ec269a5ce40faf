/*
 * Builds signed reward and statistics payloads from ad-event data and device identifiers.
 * Reward-style maps carry the IMEI and an MD5 signature over positionId (or userId), userKey (or
 * sign), orderNo (or traceId), the IMEI and a fixed suffix, concatenated in that order. reward
 * encrypts its JSON with JniUtil and the cached key and sends it through NetworkClient.postReward.
 * reportAction hands a plain map to NetworkClient.postUpload, which encrypts it there, and the two
 * build methods only return payloads. No method waits for or reports a server reply.
 */
package app.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.tbnativec.JniUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.log.TagConstants;
import json.JsonUtil;
import util.AdCacheUtil;
import util.AesCipher;
import util.DeviceId;
import util.DeviceInfo;
import util.Md5Util;
import value.ValueUtil;

import model.AdEventBuilder;

public class RewardRequest {

    /**
     * Returns an empty string when positionId is empty, otherwise the AesCipher-encrypted JSON.
     * thirdPositionId and extraData are sent but not covered by the signature. A null field is
     * concatenated into the signature source as the text null.
     */
    public static String buildEncryptedRequest(final Context context, final String positionId, final String thirdPositionId, final String userKey, final String orderNo, final String extraData) {
        if (TextUtils.isEmpty(positionId)) {
            return "";
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // positionId
        map.put("positionId", positionId);
        // thirdPositionId
        map.put("thirdPositionId", thirdPositionId);
        // userKey
        map.put("userKey", userKey);
        // orderNo
        map.put("orderNo", orderNo);
        // extraData
        map.put("extraData", extraData);
        // imei
        String imei = DeviceId.getImei(context);
        //  imei
        map.put("imei", imei);
        // 字符串
        String signSource = positionId + userKey + orderNo + imei + "YOUR_SIGN_SALT";
        // sign
        map.put("sign", Md5Util.md5(signSource));
        // 需要发送给公司后台汇递奖励的Json
        String json = JsonUtil.toJson(map);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___SdkRequest_reward2___json=" + json);
        // 需要发送给公司后台汇递奖励的json数据逻辑加密
        String encrypt = AesCipher.encrypt(json);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___SdkRequest_reward2___encrypt=" + encrypt);
        return encrypt;
    }

    /**
     * 汇递
     */
    public static void reward(final Context context, final String positionId, final String userKey, final String orderNo, final String extraData) {
        if (TextUtils.isEmpty(positionId)) {
            return;
        }
        if (TextUtils.isEmpty(userKey)) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // positionId
        map.put("positionId", positionId);
        // userKey
        map.put("userKey", userKey);
        // reward
        map.put("reward", true);
        // orderNo
        map.put("orderNo", orderNo);
        // extraData
        map.put("extraData", extraData);
        // imei
        String imei = DeviceId.getImei(context);
        //  imei
        map.put("imei", imei);
        // 字符串
        String signSource = positionId + userKey + orderNo + imei + "YOUR_SIGN_SALT";
        // sign
        map.put("sign", Md5Util.md5(signSource));
        // 需要发送给公司后台汇递奖励的Json
        String json = JsonUtil.toJson(map);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___SdkRequest_reward___json=" + json);
        // 获取key
        String key = AdCacheUtil.getEncryptKey(context.getApplicationContext());
        JniUtil jniUtil = new JniUtil();
        String encrypt = jniUtil.encrypt(json, key, jniUtil.getIv());
        // The post is fire-and-forget: a failed delivery is retried at most once and then dropped,
        // and this method never learns the outcome.
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___SdkRequest_reward___encrypt=" + encrypt);
        // 需要发送给服务端汇递奖励的json数据逻辑加密
        Map<String, String> dataMap = new HashMap<String, String>();
        // data
        dataMap.put("data", encrypt);
        // 发送给公司后台汇递奖励
        NetworkClient.postReward(context, "/cb/v8/spRed", JsonUtil.toJson(dataMap));
    }

    /**
     * 统计
     */
    public static void reportAction(AdEventBuilder adEventBuilder) {

        // The context comes from getActivity and is used for the device lookups and the cached
        // upload base URL.
        Context context = adEventBuilder.getActivity();
        String positionId = adEventBuilder.getPositionId();
        Integer sdkId = adEventBuilder.getSdkId();
        String eventTypes = adEventBuilder.getEventType();
        String errorNum = adEventBuilder.getMessage();
        String orderNo = adEventBuilder.getRequestId();
        String extraData = adEventBuilder.getEventId();
        String appUserId = adEventBuilder.getUserId();
        String thirdPositionId = adEventBuilder.getCodeId();
        String posId = adEventBuilder.getPosId();
        Integer cpm = adEventBuilder.getEcpm();

        if (TextUtils.isEmpty(positionId)) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // time
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // ip
        String ip = DeviceInfo.getIp(context);
        // 运营商
        int operator = DeviceInfo.getOperator(context);
        // imei
        String imei = DeviceId.getImei(context);
        //	actionList
        List<Integer> actionList = new ArrayList<Integer>();
        // eventTypes is a comma-separated list of action codes, each converted with
        // ValueUtil.toInt. For example, "1,3" gives [1, 3] and "2" gives [2].
        if (eventTypes.contains(",")) {
            for (String code : eventTypes.split(",")) {
                actionList.add(ValueUtil.toInt(code));
            }
        } else {
            actionList.add(ValueUtil.toInt(eventTypes));
        }
        // time
        map.put("time", time);
        // positionId
        map.put("positionId", positionId);
        // sdkId
        map.put("sdkId", sdkId);
        // os
        map.put("os", 1);
        // actionList
        map.put("actionList", actionList);
        // ip
        map.put("ip", ip);
        // operator
        map.put("operator", operator);
        // imei
        map.put("imei", imei);
        // errorNum
        map.put("errorNum", errorNum);
        // orderNo
        map.put("orderNo", orderNo);
        //   厂商/品牌 型号
        map.put("model", Build.BRAND + " " + Build.MODEL);
        //   系统版本
        map.put("version", "Android" + Build.VERSION.RELEASE);
        String versionStr = "1.23.12.11";
        if (!TextUtils.isEmpty(versionStr)) {
            extraData = extraData + "," + "v" + versionStr;
        }
        //   appId
        if (!TextUtils.isEmpty(posId)) {
            extraData = extraData + "," + "appId=" + posId;
        }
        // appUserId
        map.put("appUserId", appUserId);
        // thirdPositionId
        if (!TextUtils.isEmpty(thirdPositionId)) {
            // thirdPositionId and cpm are included only when present, so the server must accept
            // payloads without them.
            map.put("thirdPositionId", thirdPositionId);
        }
        if (cpm != null) {
            map.put("cpm", cpm);
        }
        // 上报统计，extraData作为remark
        NetworkClient.postUpload(context, "/dataActions/upload/v3", map, extraData);
    }

    /**
     * Returns null when userId is empty; otherwise returns the unencrypted map, with userId,
     * transId, sign and traceId stored under positionId, thirdPositionId, userKey and orderNo. The
     * signature covers userId, sign, traceId and the IMEI. The JSON string is built only for the
     * log line.
     */
    public static Map<String, Object> buildSigmobRequest(final Context context, final String userId, final String transId, final String sign, final String traceId, final String extra) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        // positionId
        map.put("positionId", userId);
        // thirdPositionId
        map.put("thirdPositionId", transId);
        // userKey
        map.put("userKey", sign);
        // orderNo
        map.put("orderNo", traceId);
        // extraData
        map.put("extraData", extra);
        // imei
        String imei = DeviceId.getImei(context);
        //  imei
        map.put("imei", imei);
        // 字符串
        String signSource = userId + sign + traceId + imei + "YOUR_SIGN_SALT";
        // sign
        map.put("sign", Md5Util.md5(signSource));
        // 需要发送给公司后台汇递奖励的Json
        String json = JsonUtil.toJson(map);
        Log.d(TagConstants.network, "___" + android.os.Process.myPid() + "___SdkRequest_reward_sigmob___json=" + json);
        return map;
    }

}
