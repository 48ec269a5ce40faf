// Stand-in for the adapters of the ad platforms this program does not hold: every load reports the platform as not available, so the waterfall moves on.
package platform;

import android.app.Activity;

import java.util.List;

import ad.position.AdLoader;
import ad.position.PositionFactory;
import app.qb.manager.QbManagerHolder;
import model.AdPosition;
import model.AdRequest;
import result.AdResult;

public abstract class UnavailablePlatform implements AdLoader {
    private static final String MESSAGE = "该广告平台不可用";
    private AdPosition position;
    private int status = 0;

    @Override
    public AdResult getAdResult() {
        return AdResult.of(position.getPlatformType());
    }

    @Override
    public void loadWithCallback(AdRequest request, QbManagerHolder.LoadCallback callback, List<Integer> list) {
        position = request.getPosition();
        status = -1;
        list.add(1);
        if (callback != null) {
            callback.onDone();
            return;
        }
        switch (position.getAdScene()) {
            case TYPE_splash:
                request.getSplashCallback().onFail(MESSAGE);
                break;
            case TYPE_interaction:
                request.getInteractionCallback().onFail(MESSAGE);
                break;
            case TYPE_rewardVideo:
                request.getRewardVideoCallback().onFail(MESSAGE);
                break;
            case TYPE_banner:
                request.getExpressCallback().onFail(MESSAGE);
                break;
            case TYPE_Feed:
                request.getInteractionAdCallback().onFail(MESSAGE);
                break;
            case TYPE_drawFeed:
                request.getBannerCallback().onFail(MESSAGE);
                break;
            case TYPE_native:
                request.getNativeAdCallback().onFail(MESSAGE);
                break;
        }
    }

    @Override
    public void load(AdRequest request, AdPosition position) {
        this.position = PositionFactory.registerPosition(request, position, this);
        status = -1;
        QbManagerHolder.biddingLoad(request);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getEcpm() {
        return -1;
    }

    @Override
    public String getErrorMessage() {
        return status == -1 ? MESSAGE : "";
    }

    @Override
    public void notifyResult(int code, int value, AdResult adResult) {
    }

    @Override
    public void show(Activity activity) {
        status = 2;
    }
}
