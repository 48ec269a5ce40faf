/*
 * Initialises the SDK through TbManager and, only after init succeeds, starts a splash, an
 * interstitial and a reward video load, printing each callback to standard output with its ad
 * name. The ended set is shared state: each load's closing callback (fail, dismiss or close) adds
 * that ad's name, and an init failure adds all three at once. isDone compares the set's size with
 * three, so a host can poll it to learn when nothing more is expected.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import ad.tb.TbManager;
import app.log.AdEventListener;
import model.AdConfig;
import model.InteractionConfig;
import model.RewardAdRequest;
import model.SplashConfig;

/**
 * What an app does: initialise the SDK, then load a splash, an interstitial and a reward video,
 * printing what each callback receives.
 */
public class ExampleActivity extends Activity {
    /**
     * Holds only the names "splash", "interaction" and "reward". Because it is a set, a repeated
     * closing callback for the same ad still counts once.
     */
    private final Set<String> ended = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdConfig config = new AdConfig.AdConfigBuilder().appId("tbdemo-1").directDownload(false).build();
        TbManager.init(this, config, new TbManager.InitCallback() {
            @Override
            public void onStart() {
                print("init", "onStart");
            }

            @Override
            public void onSuccess() {
                print("init", "onSuccess");
                // Loads start here rather than in onCreate, so no load is requested before init
                // has succeeded.
                loadAds();
            }

            @Override
            public void onFail(String errorMsg) {
                print("init", "onFail " + errorMsg);
                // With init failed no load will ever run, so all three names are added at once to
                // let isDone turn true.
                ended.add("splash");
                ended.add("interaction");
                ended.add("reward");
            }
        });
    }

    private void loadAds() {
        TbManager.loadSplash(new SplashConfig.SplashConfigBuilder().codeId("splash_direct").build(), this, new TbManager.SplashCallback() {
            public void onFail(String errorMsg) { end("splash", "onFail " + errorMsg); }
            public void onTick(long millisUntilFinished) { print("splash", "onTick " + millisUntilFinished); }
            public void onDismiss() { end("splash", "onDismiss"); }
            public void onExposure(int code) { print("splash", "onExposure " + code); }
            public void onClick() { print("splash", "onClick"); }
        });
        // The interaction ends only on onFail or onDismiss; the video and status callbacks just
        // print.
        TbManager.loadInteraction(new InteractionConfig.InterstitialAdRequestBuilder().codeId("interaction_direct").width(300).build(), this, new TbManager.InteractionCallback() {
            public void onFail(String errorMsg) { end("interaction", "onFail " + errorMsg); }
            public void onClick() { print("interaction", "onClick"); }
            public void onExposure(int code) { print("interaction", "onExposure " + code); }
            public void onVideoComplete() { print("interaction", "onVideoComplete"); }
            public void onVideoReady() { print("interaction", "onVideoReady"); }
            public void onAdStatus(Integer code, String msg) { print("interaction", "onAdStatus " + code + " " + msg); }
            public void onDismiss() { end("interaction", "onDismiss"); }
        });
        TbManager.loadRewardVideo(new RewardAdRequest.RewardAdRequestBuilder().codeId("reward_direct").userId("user-1").build(), this, new TbManager.RewardVideoCallback() {
            public void onFail(String errorMsg) { end("reward", "onFail " + errorMsg); }
            public void onSkippedVideo() { print("reward", "onSkippedVideo"); }
            public void onRewardVerify() { print("reward", "onRewardVerify"); }
            public void onClose() { end("reward", "onClose"); }
            public void onReward(String rewardName, int rewardAmount) { print("reward", "onReward " + rewardAmount); }
            public void onAdStatus(Integer code, String msg) { print("reward", "onAdStatus " + code); }
            public void onAdEvent(AdEventListener listener) { print("reward", "onAdEvent " + listener.getStatus()); }
            public void onClick() { print("reward", "onClick"); }
        });
    }

    private void print(String ad, String what) {
        System.out.println("[example] " + ad + ": " + what);
    }

    /**
     * Prints first, then records the ad as finished. print alone is used for callbacks that do not
     * end a load, such as ticks, exposures and clicks.
     */
    private void end(String ad, String what) {
        print(ad, what);
        ended.add(ad);
    }

    /**
     * true once init failed or each of the three loads has reached its last callback.
     */
    public boolean isDone() {
        return ended.size() == 3;
    }
}
