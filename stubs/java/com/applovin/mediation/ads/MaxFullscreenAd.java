// Stand-in for the AppLovin MAX SDK (not served here): what its interstitial and rewarded ad units share. Once
// the SDK is initialized every load fills; a shown ad pays revenue; callbacks come on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final String format;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, String format, Activity activity) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = activity;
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
            MaxAd ad = new MaxAd(adUnitId, format, new MaxAdWaterfallInfo("Default Waterfall", null));
            loadedAd = ad;
            listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        MaxAd ad = loadedAd;
        if (ad == null) {
            MaxError error = new MaxError(MaxError.AD_NOT_READY, "ad not ready");
            handler.post(() -> listener.onAdDisplayFailed(new MaxAd(adUnitId, format, null), error));
            return;
        }
        // A shown ad is used up: the next show needs a new load.
        loadedAd = null;
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onWatched(ad);
            listener.onAdHidden(ad);
        });
    }

    /** Releases what the ad loaded; a show already under way still reports to its listener. */
    public void destroy() {
        loadedAd = null;
    }

    /** What happens between display and hide besides the revenue; nothing for an interstitial. */
    void onWatched(MaxAd ad) {
    }
}
