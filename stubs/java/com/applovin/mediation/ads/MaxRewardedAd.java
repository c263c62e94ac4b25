// Stand-in for the AppLovin MAX SDK (not served here): a rewarded ad unit, one instance per unit id. Once the
// SDK is initialized every load fills; a shown ad pays revenue and rewards the player; callbacks come on the
// main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final String FORMAT = "REWARDED";
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile MaxRewardedAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, id -> new MaxRewardedAd(id, activity));
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        if (!AppLovinSdk.getInstance(activity).isInitialized()) {
            MaxError error = new MaxError(MaxError.SDK_NOT_INITIALIZED, "SDK not initialized");
            handler.post(() -> listener.onAdLoadFailed(adUnitId, error));
            return;
        }
        handler.post(() -> {
            MaxAd ad = new MaxAd(adUnitId, FORMAT, new MaxAdWaterfallInfo("Default Waterfall", null));
            loadedAd = ad;
            listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        MaxAd ad = loadedAd;
        if (ad == null) {
            MaxError error = new MaxError(MaxError.AD_NOT_READY, "ad not ready");
            handler.post(() -> listener.onAdDisplayFailed(new MaxAd(adUnitId, FORMAT, null), error));
            return;
        }
        // A shown ad is used up: the next show needs a new load.
        loadedAd = null;
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            listener.onRewardedVideoStarted(ad);
            listener.onRewardedVideoCompleted(ad);
            listener.onUserRewarded(ad, new MaxReward(MaxReward.DEFAULT_AMOUNT, MaxReward.DEFAULT_LABEL));
            listener.onAdHidden(ad);
        });
    }
}
