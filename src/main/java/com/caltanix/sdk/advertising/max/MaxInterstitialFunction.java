/*
 * Wraps one AppLovin MAX interstitial for the SDK's ad layer. loadAd builds and starts a
 * MaxInterstitialAd on the current activity, isAdLoaded asks whether it is ready, and showAd
 * displays it. All three share the single ad object held by the one instance, so a show can only
 * succeed after a load has finished and reported ready. Before each load the MAX targeting data is
 * reset, and keywords from the config param "ad_max_keywords" may be applied. Listener callbacks
 * pass each lifecycle event to CGMaxHelper's delegate and to CGAdvertising's lifecycle log, and
 * the revenue listener sends each paid event down several reporting paths.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MaxInterstitialFunction implements AdFunction {

    /**
     * The ad object from the latest loadAd that reached an activity. It stays null until the first
     * such call, and isAdLoaded treats null as not loaded.
     */
    private MaxInterstitialAd interstitialAd;
    private String requestId = "";

    public static MaxInterstitialFunction getInstance() {
        return MaxInterstitialFunction.InstanceHolder.instance;
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and the JVM's
     * class initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static MaxInterstitialFunction instance = new MaxInterstitialFunction();
    }

    private MaxInterstitialFunction() {
    }

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // adUnitId is only tested for emptiness here and is not compared with the loaded ad. A
        // missing activity also reports false, even if the ad object is ready.
        if (ContextConstantUtils.getCurrentActivity() == null || interstitialAd == null
                || TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        return interstitialAd.isReady();
    }

    @Override
    public void loadAd(final String adUnitId) {
        // A fresh id is generated on every call, including calls that then fail for lack of an
        // activity.
        requestId = DeviceUtils.createUuid();
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // With no activity the load fails at once. The delegate gets MaxLoadingAdFail with the
        // extra "activity is null", the failure is logged, and no new ad object is made, so any
        // earlier one stays in place.
        if (currentActivity == null) {
            CGError loadError = CGError.MaxLoadingAdFail;
            loadError.setExtra("activity is null");
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, loadError);
            }
            CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                    "loadAd", "ad-loaded-fail", String.format("LoadTag,%s loadAd fail!adUnitId:%s, error:%s",
                            MaxInterstitialFunction.class.getSimpleName(), adUnitId, loadError.toJsonString()));
            return;
        }

        // Targeting is cleared first so keywords from an earlier load do not carry into this
        // request unless the config supplies new ones.
        AppLovinSdk.getInstance(currentActivity).getTargetingData().clearAll();
        String maxKeywords = ContextConstantUtils.getConfigParams("ad_max_keywords");
        LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("interstitial maxkeywords:" + maxKeywords).build());
        if (!TextUtils.isEmpty(maxKeywords)) {
            try {
                List<String> keywordList = new ArrayList<>();
                // Each key/value pair of the JSON object becomes one "key:value" keyword. For
                // example, {"level":"5","vip":"1"} yields "level:5" and "vip:1", in the object's
                // key iteration order.
                JSONObject jsonObject = new JSONObject(maxKeywords);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    keywordList.add(String.format("%s:%s", key, jsonObject.getString(key)));
                }
                // Only a non-empty list is applied. The config param is then blanked, so these
                // keywords apply to this load only and later loads start from cleared targeting.
                // An empty object "{}" sets nothing and leaves the param as it was.
                if (keywordList.size() > 0) {
                    AppLovinSdk.getInstance(currentActivity).getTargetingData().setKeywords(keywordList);
                    ContextConstantUtils.setConfigParams("ad_max_keywords", "");
                    LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("interstitial setKeywords").build());
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed. The load goes on with no keywords, and because
                // the param is not blanked, the same text is parsed again on the next load.
                e.printStackTrace();
            }
        }
        // Each call builds a new ad object and destroys the previous one, so only the most recent
        // load can be checked or shown, whatever adUnitId is passed to isAdLoaded or showAd.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The new ad is bound to this adUnitId and the activity fetched above. Any listeners set
        // on the old object are not carried over, which is why both listeners are attached again
        // below.
        interstitialAd = new MaxInterstitialAd(adUnitId, currentActivity);
        try {
            // This optional adapter hook runs only when both the app id and the interstitial slot
            // id are non-empty. It is reached by class name through reflection, so the call
            // compiles without that module. A null lookup skips it, and any exception is printed
            // while the load continues.
            if (!TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonAppId) && !TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonIntSlotId)) {
                Object amazonAdapter = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if (amazonAdapter != null) {
                    ReflectionUtils.invokeInstanceMethod(amazonAdapter, "InterstitialLoaded", new Class[]{String.class, MaxInterstitialAd.class}, CGMaxHelper.getInstance().mAmazonIntSlotId, interstitialAd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both listeners are attached before loadAd is called at the end of this method, so
        // callbacks from this request reach them. The log calls use the adUnitId captured from
        // loadAd, while delegate calls pass the id MAX reports on the MaxAd.
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                        "loadAd", "ad-loaded-success", String.format("LoadTag,%s:onAdLoaded. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.InterstitialAd, ad.getAdUnitId());
                }
                if (ad.getWaterfall() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("Waterfall Name: " + ad.getWaterfall().getName() + " and Test Name: " + ad.getWaterfall().getTestName()).build());
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // The parameter adUnitId shadows the captured one, so the log and the delegate
                // both get the id MAX passes in. The error's extra is MAX's message text.
                CGError loadError = CGError.MaxLoadingAdFail;
                loadError.setExtra(error.getMessage());
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                        "onAdFailedToLoad", "ad-loaded-fail", String.format("Load tag,%s:onAdFailedToLoad.adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), adUnitId) + " Error:" + loadError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, loadError);
                }
                // Waterfall details are logged only when MAX supplies them. Here they go at debug
                // level, while the success path uses error level.
                if (error.getWaterfall() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("Waterfall Name: " + error.getWaterfall().getName() + " and Test Name: " + error.getWaterfall().getTestName()).build());
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                        "onAdOpened", "ad-show-success", String.format("ShowTag,%s:onAdOpened. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.InterstitialAd, ad.getAdUnitId());
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // Unlike the load-failure path, the extra here is the whole MaxError string, not
                // just its message.
                CGError showError = CGError.MaxShowAdFail;
                showError.setExtra(error.toString());
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                        "onAdFailedToShow", "ad-show-fail", String.format("ShowTag,%s:onAdFailedToShow. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), ad.getAdUnitId()) + " Error:" + showError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.InterstitialAd, ad.getAdUnitId(), showError);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                        "onAdClicked", "ad-clicked", String.format("ShowTag,%s:onAdClicked. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClicked(CGAdvertising.CGAdvertisingDuty.InterstitialAd, ad.getAdUnitId());
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Closing is the last event of a shown ad. After the delegate is told,
                // CGAdvertising drops the report id it keeps for this ad unit.
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                        "onAdClosed", "ad-close", String.format("ShowTag,%s:onAdClosed. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.InterstitialAd, ad.getAdUnitId());
                }
                CGAdvertising.getInstance().removeReportId(adUnitId);
            }
        });

        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // One UUID ties this paid event together across the lifecycle log, the BI bean and
                // sendDataToTGA. Revenue is passed as given by MAX and is always labelled "USD".
                String uuid = DeviceUtils.createUuid();
                String revenuePaidLogStr = String.format("ShowTag,%s setRevenueListener: ad_source:%s rit_id:%s id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s",
                        MaxInterstitialFunction.class.getSimpleName(), "max", ad.getAdUnitId(), uuid, "INTERSTITIAL",
                        ad.getNetworkName(), ad.getRevenue(), "USD", AppLovinSdk.VERSION);
                CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), ad.getAdUnitId(),
                        "onAdRevenuePaid", "ad-paid-event", revenuePaidLogStr);
                BiEventBean biEventBean = new BiEventBean("INTERSTITIAL", ad.getRevenue(), uuid, "USD", ad.getNetworkName(), "max");
                // BI delivery depends on the helper's flag, whereas sendDataToTGA below is called
                // for every paid event.
                if (CGMaxHelper.getInstance().isSendDataToBi()) {
                    CGMaxHelper.getInstance().sendDataToBi(biEventBean);
                }
                CGAdvertising.getInstance().sendDataToTGA("max", ad.getAdUnitId(), uuid, "INTERSTITIAL", ad.getNetworkName(), ad.getRevenue(), "USD", AppLovinSdk.VERSION);
                try {
                    // The revenue helper is found by class name through reflection, with revenue,
                    // network name, ad unit id and placement as arguments. If that class or method
                    // is absent, or the call throws, only an error log is written. The BI and
                    // sendDataToTGA reports above have already gone out either way.
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdMaxRevenueToAdjust",
                            new Class[]{Double.class, String.class, String.class, String.class},
                            new Object[]{ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()});
                    LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("%s detail, Revenue:%s, NetworkName:%s, AdUnitId:%s, Placement:%s ",
                                    "max_sdk", ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement())).build());
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("reportAdMaxRevenueToAdjust").logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace())).build());
                }
            }
        });
        LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).eTag("ad-start-loading").logs("LoadTag," + MaxInterstitialFunction.class.getSimpleName() + " start loading , "
                        + "adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId::" + adUnitId).build());
        interstitialAd.loadAd();
    }

    @Override
    public void showAd(String adUnitId) {
        // Showing requires isAdLoaded to pass. Otherwise the extra tells a missing activity apart
        // from an ad that is not ready. For example, with an activity present and adUnitId "abc",
        // the extra is "InterstitialAd ,abc unloading or loading fail."
        if (!isAdLoaded(adUnitId)) {
            CGError showError = CGError.MaxShowAdFail;
            String errorMsg = String.format("InterstitialAd ,%s unloading or loading fail.", adUnitId);
            showError.setExtra(ContextConstantUtils.getCurrentActivity() == null ? "activity is null" : errorMsg);
            CGAdvertising.getInstance().reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(), adUnitId,
                    "showAd", "ad-show-fail", String.format("ShowTag,Not Loaded. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                            adUnitId) + " Error:" + showError.toJsonString());
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, showError);
            }
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(MaxInterstitialFunction.class.getSimpleName(), CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).eTag("ad-start-showing")
                .logs(String.format("ShowTag,%s start showing,adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                MaxInterstitialFunction.class.getSimpleName(), adUnitId)).build());
        // The outcome arrives later through onAdDisplayed or onAdDisplayFailed on the listener set
        // during loadAd, and onAdHidden follows when the user closes the ad.
        interstitialAd.showAd();
    }
}
