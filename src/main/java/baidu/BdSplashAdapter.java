/*
 * Loads and shows a splash ad through the Baidu SDK as an AdLoader, on two paths. loadWithCallback
 * notifies a LoadCallback or the request's splash callback, and can show the ad itself. load is
 * the bidding path: it only records state, resultCode and errorMessage, which the caller reads
 * through getStatus, getEcpm and getErrorMessage before it calls show. Both paths pass the same
 * gates first: a non-empty code id, the position's init flag, a request-frequency check and a
 * show-frequency check that fills extras. Each load replaces splashAd, and reportSplashEvent tags
 * every event with the time elapsed since the request.
 */
package baidu;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;
import ad.position.AdLoader;
import ad.position.PositionFactory;
import result.AdResult;
import ad.tb.TbManager;
import util.AdCacheUtil;
import json.JsonUtil;
import app.log.TagConstants;
import app.network.RewardRequest;
import app.qb.manager.QbManagerHolder;
import value.ValueUtil;

/**
 * 百度开屏全屏广告SDK
 */
public class BdSplashAdapter implements AdLoader {
	boolean[] flags = new boolean[6];
	private AdRequest request;
	boolean loaded = false;
	private String posId;
	private boolean started = false;
	/**
	 * Lets only one finish event be reported per load, whether it comes from
	 * onAdDismissedWithoutAd or onAdAnimationFinish. Both load methods reset it before they create
	 * the ad.
	 */
	private boolean finished = false;

	/**
	 * Holds the ad from the latest load on either path. A new load replaces it, and show uses
	 * whichever ad is current.
	 */
	SplashAd splashAd;
	private Map<String, Object> extras = null;

	private AdPosition adConfig ;
	/**
	 * Set only by load, because loadWithCallback keeps its own local time. The bidding listener
	 * reads this field when an event fires, so a later load shifts the elapsed times of older
	 * events.
	 */
	private Date requestTime;
	/**
	 * The direct path never sets -1 on its early returns. State stays as it was until a listener
	 * callback arrives.
	 */
	private int state = 0; //0-未初始化 2-加载成功 -1加载失败
	/**
	 * Starts at -1, and only the bidding listener's onAdDismissed and onAdFailed overwrite it.
	 * Nothing shown here resets it between loads.
	 */
	private int resultCode = -1;
	private String errorMessage = "";


	/**
	 * Direct-load path. An empty ad code or a frequency limit adds 1 to eCodeList. Each early
	 * return calls onDone when a callback is given. Otherwise each failure goes to the listener's
	 * onFail, and a loaded ad is shown.
	 */
	@Override
	public void loadWithCallback(final AdRequest request, QbManagerHolder.LoadCallback call, List<Integer> eCodeList) {
		request.prepare();
		String requestId = request.getRequestId();
		String positionId = request.getPositionId();
		Activity activity =  request.getActivity();
		AdPosition config = request.getPosition();
		this.posId = config.getPosId();
		// show reads request, so the direct path keeps it as well.
		this.request = request;
		// With no ad code, no event is reported.
		if (config.getCodeId().isEmpty()) {
			Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "loadSplash_BdSplash_该类型代码位ID没有申请，请联系管理员");
			eCodeList.add(1);
			if (call != null) {
				call.onDone();
			} else {
				request.getSplashCallback().onFail("该类型代码位ID没有申请，请联系管理员");
			}
			return;
		}
		// This local value shadows the requestTime field, so the field keeps the time from the
		// last bidding load.
		Date requestTime = new Date();
		// Only an explicit FALSE for this position blocks the load. A missing entry passes,
		// because Boolean.FALSE.equals(null) is false. Unlike the other gates, this branch adds
		// nothing to eCodeList.
		if (Boolean.FALSE.equals(TbManager.loadingFlags.get(config.getPosId()))) {
			Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionInitState_load___未初始化");
			if (call != null) {
				call.onDone();
			} else {
				request.getSplashCallback().onFail("请求失败，未初始化");
			}
            reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, request.getUserId(), config.getCodeId());
			return;
		}
		// A result of -1 means allowed. Any other value is put into the message as the seconds to
		// wait, so 30 gives "超过请求次数，请30秒后再试".
		int checkResult = PositionFactory.checkFrequencyLimit(activity, config, requestTime);
		if (-1 != checkResult) {
			Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "loadSplash_BdSplash_超过请求次数，请" + checkResult + "秒后再试");
			eCodeList.add(1);
			if(call != null) {
				call.onDone();
			} else {
				request.getSplashCallback().onFail("超过请求次数，请" + checkResult + "秒后再试");
			}
            reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + checkResult + "秒后再试", requestId, request.getUserId(), config.getCodeId());
			return;
		}
		// A fresh map per load. The show check fills it, and onAdPresent passes the same map to
		// persistSaveLimit.
		extras = new HashMap<>();
		checkResult = PositionFactory.checkFrequencyLimitWithMap(activity, config, requestTime, extras);
		if (-1 != checkResult) {
			Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "loadSplash_BdSplash_超过展现次数，请" + checkResult + "秒后再试");
			eCodeList.add(1);
			if(call != null) {
				call.onDone();
			}else{
				request.getSplashCallback().onFail("超过展现次数，请" + checkResult + "秒后再试");
			}
            reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + checkResult + "秒后再试", requestId, request.getUserId(), config.getCodeId());
			return;
		}

		// Reset before the new listener exists, so the flags from a previous ad cannot suppress
		// events for this one.
		started = false;
		finished = false;
		List doneList = request.getDoneList();

		loaded = false;

		// Event type 9 is reported only after every gate has passed and before the SDK load
		// starts.
		reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), "9", "", requestId, request.getUserId(), config.getCodeId());
		// The listener captures this call's locals, including the local requestTime. Later loads
		// therefore do not change the times that this load's events report.
		SplashInteractionListener baiduListener = new SplashInteractionListener() {
			@Override
			public void onAdDismissed() {
				// Every dismissal reaches the splash callback as onFail with the token-invalid
				// message and is also reported as an error, even after the ad was presented.
				request.getSplashCallback().onFail(AdRespCode.ERROR_MSG_TOKEN_INVALID);
				reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, AdRespCode.ERROR_MSG_TOKEN_INVALID, requestId, request.getUserId(), config.getCodeId());
			}

			@Override
			public void onAdPresent() {
				started = true;
				PositionFactory.persistSaveLimit(extras, activity, config);
				reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, config.getCodeId(), requestId, request.getUserId(), config.getCodeId());
			}

			@Override
			public void onAdLoaded() {
                // With a LoadCallback, the ad is not shown here. onSuccess receives the request's
                // done list, and showing is left to a later show call. Without one, the ad is
                // shown at once.
                state = 2;
				loaded = true;
				if (call != null) {
					call.onSuccess(doneList);
				} else {
					show(activity);
				}
			}

			@Override
			public void onAdFailed(String failMsg) {
                // On this path a failure sets state and errorMessage but leaves resultCode alone
                // and reports no error event.
                state = -1;
				errorMessage = failMsg;
				if (call != null) {
					call.onDone();
				} else {
					request.getSplashCallback().onFail(failMsg);
				}
			}

			@Override
			public void onAdClick() {
				reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), config.getCodeId());
			}

			@Override
			public void onAdDismissedWithoutAd() {
				// Whichever of this and onAdAnimationFinish fires first reports the finish event
				// with its own message. The other one is then skipped.
				if(!finished) {
					reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_FINISH, "自跳转", requestId, request.getUserId(), config.getCodeId());
					finished = true;
				}
			}

			@Override
			public void onAdAnimationStart() {
				// do nothing
			}

			@Override
			public void onAdAnimationFinish() {
				if(!finished) {
					reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_FINISH, "全屏未点击", requestId, request.getUserId(), config.getCodeId());
					finished = true;
				}
			}
		};
		// The same three extras are sent on both load paths.
		RequestParameters.Builder builder = new RequestParameters.Builder();
		builder.addExtra("timeout", "4200");
		builder.addExtra("displayDownloadInfo", "true");
		builder.addExtra("use_dialog_frame", "true");
		RequestParameters requestParameters = builder.build();
		splashAd = new SplashAd(activity, config.getCodeId(), requestParameters, baiduListener);

		// Outcomes arrive only through baiduListener. This method returns without waiting for one.
		splashAd.load();
	}

	@Override
	public int getStatus() {
		// 0 before any outcome, 2 after onAdLoaded or any show call, -1 after a failure on the
		// bidding path or an onAdFailed on either path.
		return this.state;
	}

    /**
     * Bidding path. Nothing is shown and no callback is made. The outcome is left in state,
     * resultCode and errorMessage for getStatus and getEcpm. Every early failure sets state
     * -1 and hands the request to QbManagerHolder.biddingLoad.
     */
    @Override
    public void load(final AdRequest request, AdPosition adPosition) {
        request.prepare();
        String requestId = request.getRequestId();
        String positionId = request.getPositionId();
        Activity activity =  request.getActivity();
        // From here on, config is whatever registerPosition returns for this request, the passed
        // position and this adapter, not adPosition itself.
        AdPosition config = PositionFactory.registerPosition(request, adPosition, this);
        this.posId = config.getPosId();
		// getAdResult needs adConfig, which only this method sets.
		this.adConfig = config;
		this.request = request;
        // Unlike the later gates, an empty code id reports no event. The request still goes to
        // biddingLoad with state -1.
        if (config.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "loadSplash_BdSplash_该类型代码位ID没有申请，请联系管理员");
            this.errorMessage = "该类型代码位ID没有申请，请联系管理员";
			this.state = -1;
			QbManagerHolder.biddingLoad(request);
            return;
        }
		// Stored in the field rather than a local, because the bidding listener below reads the
		// field.
		requestTime = new Date();
        // A missing flag passes this gate, as on the direct path.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(config.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionInitState_load___未初始化");
			this.errorMessage = "请求失败，未初始化";
			this.state = -1;
			QbManagerHolder.biddingLoad(request);
            reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, request.getUserId(), config.getCodeId());
            return;
        }
        int checkResult = PositionFactory.checkFrequencyLimit(activity, config, requestTime);
        if (-1 != checkResult) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "loadSplash_BdSplash_超过请求次数，请" + checkResult + "秒后再试");
			this.errorMessage = "超过请求次数，请" + checkResult + "秒后再试";
			this.state = -1;
			QbManagerHolder.biddingLoad(request);
            reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + checkResult + "秒后再试", requestId, request.getUserId(), config.getCodeId());
            return;
        }
        extras = new HashMap<>();
        // The same extras map is later passed by onAdPresent to persistSaveLimit, so the limit it
        // recorded is saved only when the ad actually appears.
        checkResult = PositionFactory.checkFrequencyLimitWithMap(activity, config, requestTime, extras);
        if (-1 != checkResult) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "loadSplash_BdSplash_超过展现次数，请" + checkResult + "秒后再试");
			this.errorMessage = "超过展现次数，请" + checkResult + "秒后再试";
			this.state = -1;
			QbManagerHolder.biddingLoad(request);
			reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + checkResult + "秒后再试", requestId, request.getUserId(), config.getCodeId());
            return;
        }

        started = false;
        finished = false;
        List doneList = request.getDoneList();

        loaded = false;
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "BdSplash_TbAppTest_loadId=" + config.getCodeId());
        String configJson = AdCacheUtil.getConfig(activity.getApplicationContext());
        int applyStatus = ValueUtil.toInt(JsonUtil.fromJson(configJson, Map.class).get(""), 1);
        // Event type 9 is reported only when applyStatus is 1. The same 1 is the fallback given to
        // toInt.
        if (applyStatus == 1) {
            reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), "9", "", requestId, request.getUserId(), config.getCodeId());
        }

        SplashInteractionListener baiduListener = new SplashInteractionListener() {
            @Override
            public void onAdDismissed() {
				// On this path a dismissal is stored as a failure. The token-invalid code and
				// message are set, and state becomes -1.
				resultCode = AdRespCode.ERROR_CODE_TOKEN_INVALID;
				errorMessage = AdRespCode.ERROR_MSG_TOKEN_INVALID;
				state = -1;
				reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, AdRespCode.ERROR_MSG_TOKEN_INVALID, requestId, request.getUserId(), config.getCodeId());
            }

            @Override
            public void onAdPresent() {
                started = true;
                PositionFactory.persistSaveLimit(extras, activity, config);
				reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, config.getCodeId(), requestId, request.getUserId(), config.getCodeId());
            }

            @Override
            public void onAdLoaded() {
				// Only the state changes. The caller polls getStatus and then calls show.
				state = 2;
            }

            @Override
            public void onAdFailed(String failMsg) {
				// A load failure stores the ad-empty code, so the caller can tell it apart from a
				// dismissal through getEcpm.
				resultCode = AdRespCode.ERROR_CODE_AD_EMPTY;
				errorMessage = failMsg;
				state = -1;
            }

            @Override
            public void onAdClick() {
                reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), config.getCodeId());
            }

            @Override
            public void onAdDismissedWithoutAd() {
                if (!finished) {
                    reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_FINISH, "自跳转", requestId, request.getUserId(), config.getCodeId());
                    finished = true;
                }
            }

            @Override
            public void onAdAnimationStart() {
                // do nothing
            }

            @Override
            public void onAdAnimationFinish() {
                // Reports the finish event only if the self-skip path has not reported it already.
                if (!finished) {
                    reportSplashEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_FINISH, "全屏未点击", requestId, request.getUserId(), config.getCodeId());
                    finished = true;
                }
            }
        };
        RequestParameters.Builder builder = new RequestParameters.Builder();
        builder.addExtra("timeout", "4200");
        builder.addExtra("displayDownloadInfo", "true");
        builder.addExtra("use_dialog_frame", "true");
        RequestParameters requestParameters = builder.build();
        splashAd = new SplashAd(activity, config.getCodeId(), requestParameters, baiduListener);

        splashAd.load();
    }

    @Override
    public int getEcpm() {
        // Returns resultCode, which stays -1 until the bidding listener stores an AdRespCode
        // value.
        return this.resultCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
	public void show(Activity activity) {
    	// state becomes 2 even when the null check below skips the display.
    	state = 2;
        // Does nothing until a load has set request. The ad is shown in the request's container.
        if (splashAd!=null && request!=null) {
            splashAd.show(request.getContainer());
        }
	}


	@Override
	public void notifyResult(int code, int value, AdResult adResult) {

	}

	/**
	 * 广告事件上报
	 */
	private void reportSplashEvent(Date requestDate, Activity activity, String positionId, int platformType, String eventType, String message, String requestId, String userId, String codeId) {
		// Each eventId is the event type joined to the milliseconds since requestDate. A type 9
		// event sent 1200 ms after the request becomes "9_1200".
		String eventId = eventType + "_" + (new Date().getTime() - requestDate.getTime());
		AdEventBuilder builder = new AdEventBuilder();
		builder.setActivity(activity);
		builder.setPositionId(positionId);
		builder.setSdkId(platformType);
		builder.setEventType(eventType);
		builder.setMessage(message);
		builder.setRequestId(requestId);
		builder.setEventId(eventId);
		builder.setUserId(userId);
		builder.setCodeId(codeId);
		// posId is the one from the latest load on this adapter.
		builder.setPosId(posId);
		// A resultCode of -1 is sent as a null ecpm. Any code stored by the bidding listener is
		// sent as is, so later events of the same adapter carry that code.
		builder.setEcpm(resultCode == -1?null:resultCode);
		RewardRequest.reportAction(builder);
	}

    @Override
    public AdResult getAdResult() {
		// adConfig is set only by load.
		return AdResult.of(adConfig.getPlatformType());
    }
}
