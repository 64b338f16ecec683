/*
 * One instance, made on first use, is shared by all callers. The context, the coinsToAward amount
 * and every listener are never read, and onError is never called.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service, which can't be had here: there are no banners, native ads or
 * interstitials; a rewarded video is always ready and at once reports that it rewarded the player
 * and closed, so the reward paths run.
 */
public class AdManager {

    public interface RewardCallback {
        void onRewarded();
        void onClosed();
        void onError(Exception e);
    }

    private static AdManager instance;

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager();
        return instance;
    }

    public boolean isRewardedVideoReady() {
        return true;
    }

    public void showRewardedVideo(Activity activity, int coinsToAward, RewardCallback callback) {
        callback.onRewarded();
        callback.onClosed();
    }

    public void clearRewardCallbacks() {
    }

    public void clearBanner(Activity activity, Object listener) {
    }

    public boolean isBannerEnabled() {
        return false;
    }

    public boolean isNativeEnabled() {
        return false;
    }

    public void loadBanner(Activity activity, RelativeLayout holder, String unitId) {
    }

    public void loadOwnBannerWaterfall(Activity activity, RelativeLayout holder) {
    }

    public void loadNative(Activity activity, RelativeLayout holder, boolean leftHanded, String unitId) {
    }

    public void showInterstitial(Activity activity, Object listener) {
    }

    public void attach(Activity activity, Object listener) {
    }

    /** The ad service's returning-user mark, which no service gives here. */
    public boolean isReturningUser(Context context) {
        return false;
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public boolean shouldShowInterstitial() {
        return false;
    }

    public boolean wasInterstitialShown() {
        return false;
    }

    public boolean hasPendingAd() {
        return false;
    }

    public void showPendingAd() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroyBanner() {
    }

    public void release() {
    }
}
