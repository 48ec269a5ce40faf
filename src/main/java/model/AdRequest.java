/*
 * Carries the state of one load of an app-facing position between the code that starts it and the
 * platform adapters. Going in are the activity, the position data and the lists of platform
 * positions (all, bidding, sorted). Coming back are the loaders collected in cacheList and
 * displayList, the best loader and the one app callback set for the scene. It is a mutable bean
 * with no locking, so every caller works on the same instance. prepare must run before requestId
 * or doneList is read, and it needs the activity to be set first.
 */
package model;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.position.AdLoader;
import ad.tb.TbManager;
import util.AdImageUtils;

/**
 * One load of an app-facing position: its platform positions, what the adapters report back, and
 * the app's callback for the scene.
 */
public class AdRequest {
    private Activity activity;
    private AdPosition position;
    private List<AdPosition> allPositions = new ArrayList<>();
    private List<AdPosition> biddingPositions = new ArrayList<>();
    // The position data gives no valuation list, so handleValuationPrice runs the price waterfall.
    private List<AdPosition> valuationPositions;
    private List<AdPosition> sortedPositions = new ArrayList<>();
    private AdLoader bestLoader;
    private int defaultPrice;
    /**
     * Starts at 1 rather than 0, so a request built without setMaxConcurrent never holds 0 here.
     */
    private int maxConcurrent = 1;
    private boolean finished;
    /**
     * percent, showRate and clickRate start at 100, while the other numbers start at 0 or 1.
     */
    private int percent = 100;
    private int cacheMode = 1;
    private int displayMode = 1;
    /**
     * The two loader lists have getters but no setters, so callers fill them in place and the same
     * list objects last for the whole life of the request.
     */
    private List<AdLoader> cacheList = new ArrayList<>();
    private List<AdLoader> displayList = new ArrayList<>();
    private String positionId = "";
    /**
     * Stays "" until prepare fills it or setRequestId gives a value.
     */
    private String requestId = "";
    private String userId = "";
    private String requestExtras = "";
    /**
     * Null until prepare creates it, and it has no setter, so getDoneList returns null on a
     * request that was never prepared.
     */
    private List<Boolean> doneList;
    private ViewGroup container;
    private Dialog dialog;
    private View closeView;
    /**
     * Starts as an empty map, but setBackFlow may replace it with any map, null included.
     */
    private Map<String, Object> backFlow = new HashMap<>();
    private int width;
    private int height;
    private int adCount = 1;
    private int showRate = 100;
    private int clickRate = 100;
    /**
     * One callback field per ad form. Any form the app never set reads as null, so a caller has to
     * check the field it reads.
     */
    private TbManager.SplashCallback splashCallback;
    private TbManager.RewardVideoCallback rewardVideoCallback;
    private TbManager.InteractionCallback interactionCallback;
    private TbManager.ExpressCallback expressCallback;
    private TbManager.BannerCallback bannerCallback;
    private TbManager.NativeAdCallback nativeAdCallback;
    private TbManager.InteractionAdCallback interactionAdCallback;
    private TbManager.FeedCallback feedCallback;

    /**
     * Every load calls this before it reads the request: it makes sure the request id and the done
     * list exist.
     */
    public void prepare() {
        // TextUtils.isEmpty treats null and "" alike, so both get a new id. A non-empty id given
        // through setRequestId is kept as it is.
        if (TextUtils.isEmpty(requestId)) {
            // The id is an MD5 of the device's ANDROID_ID, positionId and System.nanoTime, so two
            // requests for the same position get different ids. The device id is read through
            // activity, so the activity must be set before prepare.
            requestId = AdImageUtils.getRequestId(activity, positionId);
        }
        // Created only once, so a second call to prepare keeps any entries already added.
        if (doneList == null) {
            doneList = new ArrayList<>();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public AdPosition getPosition() {
        return position;
    }

    public void setPosition(AdPosition position) {
        this.position = position;
    }

    public List<AdPosition> getAllPositions() {
        return allPositions;
    }

    /**
     * Replaces the list object, so a list obtained earlier from getAllPositions no longer reflects
     * what the request holds.
     */
    public void setAllPositions(List<AdPosition> allPositions) {
        this.allPositions = allPositions;
    }

    public List<AdPosition> getBiddingPositions() {
        return biddingPositions;
    }

    public void setBiddingPositions(List<AdPosition> biddingPositions) {
        this.biddingPositions = biddingPositions;
    }

    /**
     * Returns null, because nothing in this class assigns the field, so a caller must handle null.
     */
    public List<AdPosition> getValuationPositions() {
        return valuationPositions;
    }

    public void setSortedPositions(List<AdPosition> sortedPositions) {
        this.sortedPositions = sortedPositions;
    }

    public AdLoader getBestLoader() {
        return bestLoader;
    }

    public void setBestLoader(AdLoader bestLoader) {
        this.bestLoader = bestLoader;
    }

    public int getDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(int defaultPrice) {
        this.defaultPrice = defaultPrice;
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Returns the live list itself, so whatever a caller adds is seen by every other holder of
     * this request.
     */
    public List<AdLoader> getCacheList() {
        return cacheList;
    }

    public List<AdLoader> getDisplayList() {
        return displayList;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRequestExtras() {
        return requestExtras;
    }

    public void setRequestExtras(String requestExtras) {
        this.requestExtras = requestExtras;
    }

    public List<Boolean> getDoneList() {
        return doneList;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public View getCloseView() {
        return closeView;
    }

    public void setCloseView(View closeView) {
        this.closeView = closeView;
    }

    public Map<String, Object> getBackFlow() {
        return backFlow;
    }

    public void setBackFlow(Map<String, Object> backFlow) {
        this.backFlow = backFlow;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public int getShowRate() {
        return showRate;
    }

    public void setShowRate(int showRate) {
        this.showRate = showRate;
    }

    public int getClickRate() {
        return clickRate;
    }

    public void setClickRate(int clickRate) {
        this.clickRate = clickRate;
    }

    public TbManager.SplashCallback getSplashCallback() {
        return splashCallback;
    }

    public void setSplashCallback(TbManager.SplashCallback splashCallback) {
        this.splashCallback = splashCallback;
    }

    public TbManager.RewardVideoCallback getRewardVideoCallback() {
        return rewardVideoCallback;
    }

    public void setRewardVideoCallback(TbManager.RewardVideoCallback rewardVideoCallback) {
        this.rewardVideoCallback = rewardVideoCallback;
    }

    public TbManager.InteractionCallback getInteractionCallback() {
        return interactionCallback;
    }

    public void setInteractionCallback(TbManager.InteractionCallback interactionCallback) {
        this.interactionCallback = interactionCallback;
    }

    public TbManager.ExpressCallback getExpressCallback() {
        return expressCallback;
    }

    public void setExpressCallback(TbManager.ExpressCallback expressCallback) {
        this.expressCallback = expressCallback;
    }

    public TbManager.BannerCallback getBannerCallback() {
        return bannerCallback;
    }

    public void setBannerCallback(TbManager.BannerCallback bannerCallback) {
        this.bannerCallback = bannerCallback;
    }

    public TbManager.NativeAdCallback getNativeAdCallback() {
        return nativeAdCallback;
    }

    public void setNativeAdCallback(TbManager.NativeAdCallback nativeAdCallback) {
        this.nativeAdCallback = nativeAdCallback;
    }

    public TbManager.InteractionAdCallback getInteractionAdCallback() {
        return interactionAdCallback;
    }

    public void setInteractionAdCallback(TbManager.InteractionAdCallback interactionAdCallback) {
        this.interactionAdCallback = interactionAdCallback;
    }

    public TbManager.FeedCallback getFeedCallback() {
        return feedCallback;
    }

    public void setFeedCallback(TbManager.FeedCallback feedCallback) {
        this.feedCallback = feedCallback;
    }
}
