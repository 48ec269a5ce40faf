package ads.feed;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;
import ad.position.PositionFactory;
import result.AdResult;
import ad.tb.TbManager;
import util.AdCacheUtil;
import helper.DownloadConfirmHelper;
import app.log.AdResponseListener;
import app.log.AdViewHolder;
import app.log.RequestInfo;
import app.log.TagConstants;
import app.network.RewardRequest;
import app.qb.manager.QbManagerHolder;

/**
 * Loads Tencent GDT native ads for one position and reports each outcome. Bidding is not
 * supported, so load only records a failure.
 */
public class GdtNativeLoader implements AdResponseListener {
    private Date startTime;
    private int state = -0;
    private Map<String, Object> extras = null;

    int index;
    /**
     * Only slot 4 is written in this class. Each load clears it, so one load reports onFail for
     * no-ad at most once.
     */
    boolean[] failFlags = new boolean[]{false, false, false, false, false, false};
    private String adId;
    private AdPosition config;
    AdRequest request;
    private int errorCode = -1;
    private String message = "";
    /**
     * Each loadWithCallback that passes its checks resets it, so each load hands over once.
     */
    private boolean fallbackSent = false;

    public GdtNativeLoader(int index){
        this.index = index;
    }

    private void reportEvent(Date startDate, Activity codeContext, String contentId, int type, String action, String code_no, String codeIdTest, String request_id, String adp) {
        Date endDate = new Date();
        // Adds the elapsed time to the action, e.g. action "7" after 350 ms gives "7_350".
        String actionT = action + "_" + (endDate.getTime() - startDate.getTime());
        AdEventBuilder builder = new AdEventBuilder();
        builder.setActivity(codeContext);
        builder.setPositionId(contentId);
        builder.setSdkId(type);
        builder.setEventType(action);
        builder.setMessage(code_no);
        builder.setRequestId(codeIdTest);
        builder.setEventId(actionT);
        builder.setUserId(request_id);
        builder.setCodeId(adp);
        builder.setPosId(adId);
        // -1 means no error and is sent as null.
        builder.setEcpm(errorCode == -1 ? null : errorCode);
        RewardRequest.reportAction(builder);
    }

    @Override
    public AdResult getAdResult() {
        // Reads the field that both load paths set, so one of them must run first.
        return AdResult.of(config.getPlatformType());
    }

    @Override
    public void loadWithCallback(final AdRequest adRequest, final QbManagerHolder.LoadCallback callback, final List<Integer> loadSuccessType) {
        final String request_id = adRequest.getRequestId();
        final String codeIdTest = adRequest.getRequestId();
        final String contentId = adRequest.getPositionId();
        final Activity codeContext = adRequest.getActivity();
        AdPosition config = adRequest.getPosition();
        adId = config.getPosId();
        this.config = config;
        request = adRequest;
        // An empty load id ends the request without a report.
        if (config.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_该类型代码位ID没有申请，请联系管理员");
            loadSuccessType.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }
        final Date d = new Date();
        // Only an explicit FALSE blocks. A missing entry yields null and the load goes on.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(config.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___PositionInitState_load___" +
                    "未初始化");
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("请求失败，未初始化");
            }
            reportEvent(d, codeContext, contentId, config.getPlatformType(), "7", "请求失败，未初始化", codeIdTest, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // Returns -1 when the request is allowed, otherwise the seconds to wait.
        int timer = PositionFactory.checkFrequencyLimit(codeContext, config, d);
        if (-1 != timer) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_超过请求次数，请" + timer + "秒后再试");
            loadSuccessType.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("超过请求次数，请" + timer + "秒后再试");
            }
            reportEvent(d, codeContext, contentId, index, "7", "超过请求次数，请" + timer + "秒后再试", codeIdTest, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // A fresh map for each load, passed to the display-count check.
        extras = new HashMap<>();
        int extraTimes = PositionFactory.checkFrequencyLimitWithMap(codeContext, config, d, extras);
        if (-1 != extraTimes) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_超过展现次数，请" + extraTimes + "秒后再试");
            loadSuccessType.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("超过展现次数，请" + extraTimes + "秒后再试");
            }
            reportEvent(d, codeContext, contentId, index, "7", "超过展现次数，请" + extraTimes + "秒后再试", codeIdTest, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // Reset only after all three checks pass, so the early returns leave the flags as they
        // were.
        fallbackSent = false;
        failFlags[4] = false;
        reportEvent(d, codeContext, contentId, config.getPlatformType(), "9", "", codeIdTest, adRequest.getUserId(), config.getCodeId());
        final AdPosition config1 = config;
        String loadId = config.getCodeId();
        NativeADUnifiedListener listener = new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> nativeUnifiedADData) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_onADLoaded");
                loadSuccessType.add(1);
                for (NativeUnifiedADData v : nativeUnifiedADData) {
                    // On mobile data, app downloads go through the confirm listener first.
                    if (!QbManagerHolder.isWifi(codeContext.getApplicationContext())) {
                        v.setDownloadConfirmListener(DownloadConfirmHelper.confirmListener);
                    }
                    final int patternType = v.getAdPatternType();
                    v.getTitle();
                    v.getDesc();
                    if (1 == patternType) {
                        v.getIconUrl();
                        v.getImgUrl();
                    } else if (3 == patternType) {
                        v.getImgList();
                    } else if (4 == patternType) {
                        v.getImgUrl();
                    }
                    AdViewHolder adViewHold = new AdViewHolder();
                    adViewHold.tag = v;
                    adViewHold.view = null;
                    // Queued with no view yet, one entry per returned ad.
                    PositionFactory.pendingEntries.add(adViewHold);
                }
                RequestInfo requestInfo = new RequestInfo();
                requestInfo.priority = index;
                requestInfo.title = contentId;
                requestInfo.subtitle= codeIdTest;
                requestInfo.content = request_id;
                requestInfo.date = d;
                adRequest.getNativeAdCallback().onLoad(GdtNativeLoader.this, nativeUnifiedADData, requestInfo);
                // Cleared on both success and no-ad, so the next request is not held back.
                AdCacheUtil.setFlag(codeContext, false);
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_onNoAD=" + adError.getErrorCode() + ":" + adError.getErrorMsg());
                loadSuccessType.add(1);
                AdCacheUtil.setFlag(codeContext, false);
                // With no callback, the listener is the only one told of the failure.
                if (callback == null && !failFlags[4]) {
                    failFlags[4] = true;
                    adRequest.getNativeAdCallback().onFail(adError.getErrorCode() + ":" + adError.getErrorMsg().replace("优量汇", ""));
                }
                // hand over to the next source only once, and only within 6 s of the request
                if (null != callback && !fallbackSent && (new Date()).getTime() - d.getTime() <= 6000) {
                    fallbackSent = true;
                    callback.onDone();
                }
                reportEvent(d, codeContext, contentId, index, "7", adError.getErrorCode() + ":" + adError.getErrorMsg(), codeIdTest, adRequest.getUserId(), config1.getCodeId());
            }
        };
        NativeUnifiedAD nativeUnifiedAD = new NativeUnifiedAD(codeContext, loadId, listener);
        nativeUnifiedAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // Always asks for at least one ad, so a count of 0 or below becomes 1.
        nativeUnifiedAD.loadData(Math.max(adRequest.getAdCount(), 1));
    }

    @Override
    public int getStatus() {
        return state;
    }

    @Override
    public void load(final AdRequest adRequest, AdPosition positionToBid) {
        adRequest.getRequestId();
        final String codeIdTest = adRequest.getRequestId();
        final String contentId = adRequest.getPositionId();
        final Activity codeContext = adRequest.getActivity();
        AdPosition config = PositionFactory.registerPosition(adRequest, positionToBid, GdtNativeLoader.this);
        adId = config.getPosId();
        this.config = config;
        startTime = new Date();
        Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_该类型代码位不支持bidding");
        // getStatus returns -1 from here on, marking this source as failed for bidding.
        state = -1;
        // Hands the request back so bidding can go on without this source.
        QbManagerHolder.biddingLoad(adRequest);
        message = "该类型代码位不支持bidding";
        reportEvent(startTime, codeContext, contentId, config.getPlatformType(), "7", "该类型代码位不支持bidding", codeIdTest, adRequest.getUserId(), config.getCodeId());
        Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() +
                "___GdtNative_TbAppTest_loadId=" + config.getCodeId() + "该类型代码位不支持bidding");

    }

    @Override
    public void notifyResult(int loseReason, int biddingPrice, AdResult result) {

    }

    @Override
    public int getEcpm() {
        return this.errorCode;
    }

    @Override
    public String getErrorMessage() {
        return message;
    }

    @Override
    public void show(Activity thisActivity) {
        // Only marks the state; a load already in flight is not stopped here.
        this.state = 2;
    }

}
