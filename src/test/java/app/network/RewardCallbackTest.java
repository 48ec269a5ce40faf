/*
 * Checks the reward notices built by RewardRequest: reward posts an AES-encrypted body to the
 * server, while buildEncryptedRequest and buildSigmobRequest return requests directly. Each sign
 * is the lowercase MD5 hex of three request fields, the device IMEI set through the
 * TelephonyManager shadow, and SALT; md5 recomputes it for comparison. rewards decrypts the stored
 * bodies with the app's init encryptKey and the IV from JniUtil, then keeps those with a given
 * orderNo. arrived wraps rewards for polling.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.android.tbnativec.JniUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import json.JsonUtil;
import support.TestSupport;
import util.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class RewardCallbackTest {
    private static final String IMEI = "864000000000017";
    private static final String SALT = "YOUR_SIGN_SALT";

    private static Activity activityWithImei() {
        Activity activity = TestSupport.activity();
        // The IMEI is part of every sign and is sent as imei, so it is fixed here.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei(IMEI);
        return activity;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros, so a digest that starts with zero bytes still gives 32
        // hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rewards(String orderNo) throws Exception {
        Map<String, Object> init = (Map<String, Object>) ((Map<String, Object>) TestSupport.server().apps.get("tbdemo")).get("init");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((String) init.get("encryptKey")).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new JniUtil().getIv().getBytes(StandardCharsets.UTF_8)));
        List<Map<String, Object>> found = new ArrayList<>();
        // Iterates a copy, since the server may add rewards while this runs.
        for (String data : new ArrayList<>(TestSupport.server().rewards)) {
            Map<String, Object> reward;
            try {
                reward = JsonUtil.fromJson(new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8), Map.class);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                continue;
            }
            if (orderNo.equals(reward.get("orderNo"))) {
                found.add(reward);
            }
        }
        return found;
    }

    private static boolean arrived(String orderNo) {
        try {
            return !rewards(orderNo).isEmpty();
        } catch (Exception e) {
            // Turns any failure into an AssertionError, so the method throws no checked exception
            // and can be called from the waitFor lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void rewardPostsSignedDataUnderTheInitKey() throws Exception {
        Activity activity = activityWithImei();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        RewardRequest.reward(activity, "job10-reward", "user-10", "order-job10", "coins");
        TestSupport.waitFor(() -> arrived("order-job10"));
        Map<String, Object> reward = rewards("order-job10").get(0);
        assertEquals("job10-reward", reward.get("positionId"));
        assertEquals("user-10", reward.get("userKey"));
        assertEquals("coins", reward.get("extraData"));
        assertEquals(true, reward.get("reward"));
        assertEquals(IMEI, reward.get("imei"));
        // The sign input here is job10-reward, user-10, order-job10, the IMEI and SALT, joined
        // with no separator.
        assertEquals(md5("job10-reward" + "user-10" + "order-job10" + IMEI + SALT), reward.get("sign"));
    }

    @Test
    public void emptyIdsSendAndBuildNothing() throws Exception {
        Activity activity = activityWithImei();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        RewardRequest.reward(activity, "", "user-10", "order-job10-none", "coins");
        RewardRequest.reward(activity, "job10-none", "", "order-job10-none", "coins");
        // Only this valid call is awaited. The two earlier calls, with an empty position id or an
        // empty user id, must have posted nothing under order-job10-none.
        RewardRequest.reward(activity, "job10-none", "user-10", "order-job10-after", "coins");
        TestSupport.waitFor(() -> arrived("order-job10-after"));
        assertTrue(rewards("order-job10-none").isEmpty());
        // On an empty position id, the encrypted builder returns an empty string and the Sigmob
        // builder returns null.
        assertEquals("", RewardRequest.buildEncryptedRequest(activity, "", "third", "user", "order", "extra"));
        assertNull(RewardRequest.buildSigmobRequest(activity, "", "trans", "sig", "trace", "extra"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void builtRequestsSignTheirOwnFields() throws Exception {
        Activity activity = activityWithImei();
        // No init is done here; the encrypted request is decrypted with AesCipher and read as
        // JSON.
        Map<String, Object> encrypted = JsonUtil.fromJson(AesCipher.decrypt(
                RewardRequest.buildEncryptedRequest(activity, "pos-e", "third-e", "user-e", "order-e", "extra-e")), Map.class);
        assertEquals("pos-e", encrypted.get("positionId"));
        assertEquals("third-e", encrypted.get("thirdPositionId"));
        assertEquals("extra-e", encrypted.get("extraData"));
        assertEquals(md5("pos-e" + "user-e" + "order-e" + IMEI + SALT), encrypted.get("sign"));

        // The Sigmob builder maps its first four arguments, in order, to positionId,
        // thirdPositionId, userKey and orderNo. It signs positionId, userKey and orderNo.
        Map<String, Object> sigmob = RewardRequest.buildSigmobRequest(activity, "user-s", "trans-s", "sig-s", "trace-s", "extra-s");
        assertEquals("user-s", sigmob.get("positionId"));
        assertEquals("trans-s", sigmob.get("thirdPositionId"));
        assertEquals("sig-s", sigmob.get("userKey"));
        assertEquals("trace-s", sigmob.get("orderNo"));
        assertEquals("extra-s", sigmob.get("extraData"));
        assertEquals(md5("user-s" + "sig-s" + "trace-s" + IMEI + SALT), sigmob.get("sign"));
    }
}
