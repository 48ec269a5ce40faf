package app.ad;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.octopus.group.InterstitialAd;
import com.octopus.group.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.tb.TbManager;

import app.log.TagConstants;

import app.qb.manager.QbManagerHolder;

import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;

import app.network.RewardRequest;

import ad.position.AdLoader;
import ad.position.PositionFactory;

import result.AdResult;
import baidu.AdEventConstants;

/**
 * Interstitial loader built on the Octopus SDK. status is 0 before any load, 1 once loaded, -1
 * after a refused or failed bidding load, and 2 once show has been called.
 */
public class OctopusGroupInterstitialAdapter implements AdLoader {

    boolean[] flags = new boolean[] { false, false, false, false, false, false };

    boolean handedOver = false;
    private InterstitialAd interstitialAd;
    private Map<String, Object> extras = null;
    private int status = 0;
    private int ecpm = -1;
    private String failMessage = "";
    private AdPosition requestConfig;
    private String posId;

    /**
     * Reports one event of this load. The event ID joins the event code and the milliseconds since
     * loadTime, e.g. "9_120".
     */
    private void report(AdRequest adRequest, AdPosition position, Date loadTime, String eventCode, String message) {
        AdEventBuilder adEventBuilder = new AdEventBuilder();
        adEventBuilder.setActivity(adRequest.getActivity());
        adEventBuilder.setPositionId(adRequest.getPositionId());
        adEventBuilder.setSdkId(position.getPlatformType());
        adEventBuilder.setEventType(eventCode);//广告事件代码
        adEventBuilder.setMessage(message);  // 事件详情
        adEventBuilder.setRequestId(adRequest.getRequestId());
        adEventBuilder.setEventId(eventCode + "_" + (new Date().getTime() - loadTime.getTime()));
        adEventBuilder.setUserId(adRequest.getUserId());
        adEventBuilder.setCodeId(position.getCodeId());
        adEventBuilder.setPosId(posId);
        adEventBuilder.setEcpm(ecpm == -1 ? null : ecpm);
        RewardRequest.reportAction(adEventBuilder);
    }

    /**
     * The checks both paths make before the SDK is asked: the init flag, then the request and show
     * limits. Returns why the load is refused, or null when it may go on.
     */
    private String refusal(AdRequest adRequest, AdPosition position, Date loadTime) {
        String message = null;
        // Only an explicit FALSE counts as uninitialized. A position with no entry passes.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(position.getPosId()))) {
            message = "请求失败，未初始化";
        } else {
            int waitSecond = PositionFactory.checkFrequencyLimit(adRequest.getActivity(), position, loadTime);
            if (-1 != waitSecond) {
                message = "超过请求次数，请" + waitSecond + "秒后再试";
            } else {
                // A fresh map on every attempt, handed to the show-frequency check.
                extras = new HashMap<String, Object>();
                waitSecond = PositionFactory.checkFrequencyLimitWithMap(adRequest.getActivity(), position, loadTime, extras);
                if (-1 != waitSecond) {
                    message = "超过展现次数，请" + waitSecond + "秒后再试";
                }
            }
        }
        if (message != null) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadInteraction_OctopusGroupInterstitial_" + message);
            report(adRequest, position, loadTime, AdEventConstants.AD_EVENT_TYPE_ERROR, message);
        }
        return message;
    }

    @Override
    public AdResult getAdResult() {
        return AdResult.of(requestConfig.getPlatformType());
    }

    @Override
    public void loadWithCallback(AdRequest adRequest, QbManagerHolder.LoadCallback loadCallback, List<Integer> list) {

        adRequest.prepare();

        AdPosition requestConfig = adRequest.getPosition();
        this.posId = requestConfig.getPosId();
        this.requestConfig = requestConfig;

        Date loadTime = new Date();
        String message = requestConfig.getCodeId().isEmpty() ? "该类型代码位ID没有申请，请联系管理员" : refusal(adRequest, requestConfig, loadTime);
        if (message != null) {
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getInteractionCallback().onFail(message);
            }
            return;
        }
        start(adRequest, requestConfig, loadTime, loadCallback, list, false);
    }

    @Override
    public void load(AdRequest adRequest, AdPosition requestConfig) {

        adRequest.prepare();

        // The registered position replaces the passed-in config.
        requestConfig = PositionFactory.registerPosition(adRequest, requestConfig, this);
        this.posId = requestConfig.getPosId();
        this.requestConfig = requestConfig;

        Date loadTime = new Date();
        failMessage = requestConfig.getCodeId().isEmpty() ? "该类型代码位ID没有申请，请联系管理员" : refusal(adRequest, requestConfig, loadTime);
        if (failMessage != null) {
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            return;
        }
        failMessage = "";
        start(adRequest, requestConfig, loadTime, null, new ArrayList<Integer>(), true);
    }

    /**
     * Reports the request and asks the SDK for the ad. A bidding load settles through status and
     * ecpm; a direct load hands the loaded ad over through the LoadCallback, or shows it when there
     * is none.
     */
    private void start(final AdRequest adRequest, final AdPosition position, final Date loadTime,
                       final QbManagerHolder.LoadCallback loadCallback, final List<Integer> list, final boolean bidding) {
        final Activity activity = adRequest.getActivity();
        handedOver = false;
        flags[4] = false;
        Log.d(TagConstants.tbManagerHolderPosition, "___"
                + Process.myPid()
                + "___OctopusGroupInterstitial_TbAppTest_loadId=" + position.getCodeId());
        report(adRequest, position, loadTime, "9", "");
        // 10000L is passed to the SDK ad together with the code ID.
        interstitialAd = new InterstitialAd(activity, position.getCodeId(), new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadInteraction_OctopusGroupInterstitial_onAdLoaded");
                list.add(1);
                if (bidding) {
                    // status and price are set before biddingLoad, which reads them.
                    status = 1;
                    ecpm = PositionFactory.priceOrDefault(0, adRequest, position);
                    QbManagerHolder.biddingLoad(adRequest);
                } else if (loadCallback != null) {
                    loadCallback.onSuccess(adRequest.getDoneList());
                } else {
                    show(activity);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadInteraction_OctopusGroupInterstitial_onAdFailedToLoad=" + errorCode);
                list.add(1);
                if (bidding) {
                    adRequest.getDoneList().add(true);
                    failMessage = errorCode + ":onAdFailedToLoad";
                    status = -1;
                    QbManagerHolder.biddingLoad(adRequest);
                } else if (loadCallback == null && !flags[4]) {
                    flags[4] = true;
                    adRequest.getInteractionCallback().onFail(errorCode + ":onAdFailedToLoad");
                    adRequest.getDoneList().add(true);
                }
                // hand over to the next loader only once and only within 6 seconds of the request
                if (loadCallback != null && !handedOver && new Date().getTime() - loadTime.getTime() <= 6000L) {
                    handedOver = true;
                    loadCallback.onDone();
                }
                report(adRequest, position, loadTime, AdEventConstants.AD_EVENT_TYPE_ERROR, errorCode + ":onAdFailedToLoad");
            }

            @Override
            public void onAdShown() {
                // The first show reaches the caller under the show rate, is reported as event 3
                // and counts against the show limit.
                if (!flags[1]) {
                    flags[1] = true;
                    if (position.isCallbackEnabled() && PositionFactory.randomHit(adRequest.getShowRate())) {
                        adRequest.getInteractionCallback().onExposure(PositionFactory.percentOf(ecpm, adRequest));
                    }
                    report(adRequest, position, loadTime, AdEventConstants.AD_EVENT_TYPE_START, "");
                    PositionFactory.persistSaveLimit(extras, activity, position);
                }
            }

            @Override
            public void onAdClick() {
                // Every click reaches the caller under the click rate; only the first is reported.
                if (position.isCallbackEnabled() && PositionFactory.randomHit(adRequest.getClickRate())) {
                    adRequest.getInteractionCallback().onClick();
                }
                if (!flags[2]) {
                    flags[2] = true;
                    report(adRequest, position, loadTime, AdEventConstants.AD_EVENT_TYPE_CLICK, "");
                }
            }

            @Override
            public void onAdClosed() {
                adRequest.getDoneList().add(true);
                adRequest.getInteractionCallback().onDismiss();
                // The end of the ad is reported as event 4, like the reward video's completion.
                report(adRequest, position, loadTime, AdEventConstants.AD_EVENT_TYPE_FINISH, "");
                PositionFactory.handleBackFlow(adRequest.getBackFlow(), activity);
            }
        }, 10000L);
        interstitialAd.loadAd();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getEcpm() {
        return ecpm;
    }

    @Override
    public String getErrorMessage() {
        return failMessage;
    }

    @Override
    public void notifyResult(int code, int value, AdResult adResult) {
    }

    @Override
    public void show(Activity activity) {
        // Set to 2 even when nothing ends up being shown.
        status = 2;

        if (interstitialAd == null) return;
        // The ad is shown only if the SDK reports it loaded. Otherwise the call does nothing.
        if (interstitialAd.isLoaded()) {
            interstitialAd.showAd(activity);
        }
    }
}
