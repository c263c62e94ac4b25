/*
 * Connects the MAX rewarded ad object for each ad unit id to the SDK's AdFunction interface: it
 * reports readiness, loads, and shows. Every MAX callback is turned into a lifecycle log through
 * CGAdvertising and, when one is set, a call on the delegate held by the CGMaxHelper singleton.
 * The MAX ad object for an ad unit, CGMaxHelper's fields and the ad_max_keywords config value are
 * the state shared between calls. Each load resets targeting, applies any configured keywords,
 * installs both listeners and only then starts loading. showAd works only once isAdLoaded reports
 * the ad as ready, so a load must finish first.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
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

/**
 * One process-wide instance, reached through getInstance; the constructor is private, so the
 * holder creates the only object.
 */
public class MaxRewardFunction implements AdFunction {
    private static final String TAG = "MaxRewardFunction";

    /**
     * The holder class is loaded on the first call, so the instance is created lazily at that
     * point and reused afterwards.
     */
    public static MaxRewardFunction getInstance() {
        return MaxRewardFunction.SingletonHolder.INSTANCE;
    }

    /**
     * Initialised through class loading, which the JVM performs once, so no explicit locking is
     * needed.
     */
    private static class SingletonHolder {
        private static MaxRewardFunction INSTANCE = new MaxRewardFunction();
    }

    /**
     * Private so that callers must go through getInstance.
     */
    private MaxRewardFunction() {}

    /**
     * loadAd, isAdLoaded and showAd call this separately. They rely on MaxRewardedAd.getInstance
     * returning the same ad object for an ad unit id, so the listeners set during loadAd belong to
     * the object that is later checked and shown.
     */
    private MaxRewardedAd getRewardedAd(String adUnitId, Activity activity) {
        return MaxRewardedAd.getInstance(adUnitId, activity);

    }

    /**
     * is reward ad loaded
     */
    @Override
    public boolean isAdLoaded(String adUnitId) {
        // No current activity or an empty id counts as not loaded, and no ad object is created.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null || TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        // Readiness comes straight from MAX; true only after a load has succeeded and the ad has
        // not yet been shown.
        MaxRewardedAd rewardedAd = getRewardedAd(adUnitId, activity);
        return rewardedAd.isReady();
    }

    /**
     * load ad
     *
     * @param adUnitId reward adUnitId
     */
    @Override
    public void loadAd(String adUnitId) {

        // if activity is null ,loading will fail
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // With no activity there is no MAX ad object to load, so the failure is reported and the
        // call ends before any listener is set.
        if (activity == null) {
            CGError error = CGError.MaxLoadingAdFail;
            error.setExtra("activity is null");

            // The lifecycle log carries the error JSON, which includes the "activity is null"
            // extra set just above.
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "loadAd", "ad-loaded-fail",
                    String.format("LoadTag,MaxRewardFunction loadAd fail!adUnitId:%s, error:%s", adUnitId, error.toJsonString()));
            // The delegate may be unset; in that case only the log records the failure.
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, error);

            }
            return;
        }

        try {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max : amazon channel MaxRewardedAdLoad start");
            MaxRewardedAd rewardedAd = getRewardedAd(adUnitId, activity);
            // The adapter step runs only when both mAmazonAppId and mAmazonRVSlotId are non-empty;
            // otherwise the ad loads without it.
            if (!TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonAppId) &&
                    !TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonRVSlotId)) {

                // The adapter class is looked up by name at run time, so this module compiles
                // without it; a null result skips the step.
                Object object =ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if(object!=null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max : amazon channel MaxRewardedAdLoad AmazonAdapter !=null");
                    // Passes the slot id and the same ad object that loadAd is called on at the
                    // end of this method.
                    ReflectionUtils.invokeInstanceMethod(object, "rewardVideoLoaded", new Class[]{String.class, MaxRewardedAd.class}, CGMaxHelper.getInstance().mAmazonRVSlotId, rewardedAd);
                }

            }
        }catch (Exception e){
            // Any reflection failure is only logged, and the load still goes ahead without the
            // adapter step.
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max error: amazon channel MaxRewardedAdLoad "+e.getMessage());
        }

        // Targeting data is cleared on every load, before any configured keywords are applied.
        AppLovinSdk.getInstance(activity).getTargetingData().clearAll();
        // Expected to hold a JSON object of key/value pairs; an empty or missing value skips
        // keyword handling.
        String maxKeywords = ContextConstantUtils.getConfigParams("ad_max_keywords");
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .logs("reward maxkeywords:" + maxKeywords)
                .build());
        if (!TextUtils.isEmpty(maxKeywords)) {
            try {
                List<String> keywords = new ArrayList<>();
                // Malformed JSON throws JSONException, which the catch below swallows, so the load
                // continues with no keywords.
                JSONObject jsonObject = new JSONObject(maxKeywords);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jsonObject.getString(key);
                    // Each pair becomes "key:value". For example, {"genre":"rpg","tier":"gold"}
                    // gives ["genre:rpg", "tier:gold"], in the object's key iteration order.
                    keywords.add(String.format("%s:%s", key, value));
                }
                // An empty object such as {} produces no keywords. Only the "not run" log is
                // written, and the config value is left as it was.
                if (keywords.size() > 0) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("reward setKeywords")
                            .build());

                    // The list is handed to MAX targeting for this load and for later loads until
                    // the next clearAll.
                    AppLovinSdk.getInstance(activity).getTargetingData().setKeywords(keywords);
                    // Emptying the stored config means the keywords are parsed and applied only by
                    // the first load that finds them; later loads skip this block.
                    ContextConstantUtils.setConfigParams("ad_max_keywords", "");
                } else {
                    // Reached only for a valid JSON object with no keys.
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("reward setKeywords not run")
                            .build());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new listener replaces the one from any earlier load of this ad unit. It is set before
        // loadAd so the load result reaches it.
        getRewardedAd(adUnitId, activity).setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Callback ids come from the MaxAd object, not from the loadAd parameter.
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdLoaded", "ad-loaded-success",
                        String.format("LoadTag,MaxRewardFunction:onAdLoaded. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
                // Waterfall details are logged only when MAX supplies them.
                if (ad.getWaterfall() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + ad.getWaterfall().getName() + " and Test Name: " + ad.getWaterfall().getTestName())
                            .build());
                }
            }


            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                // Fires when MAX grants the reward, separately from the display and hide
                // callbacks.
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(),
                        "onUserRewarded", "ad-rewarded", String.format("ShowTag,MaxRewardFunction:onRewarded.adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    // The delegate receives the reward amount and label from the MaxReward object.
                    CGMaxHelper.getInstance().getDelegate().onRewarded(ad.getAdUnitId(), reward.getAmount(), reward.getLabel());
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // MAX's "displayed" event is reported to the delegate as onAdOpened.
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdOpened", "ad-show-success",
                        String.format("ShowTag,MaxRewardFunction:onAdOpened. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // After a close, a new loadAd is needed before the ad unit is ready again.
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "loadAd", "ad-close",
                        String.format("ShowTag,MaxRewardFunction:onAdClosed. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
                // Uses the adUnitId captured from the loadAd call that installed this listener.
                CGAdvertising.getInstance().removeReportId(adUnitId);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // The adUnitId parameter shadows the loadAd argument here, so this callback
                // reports the id MAX passes in.
                CGError cgError = CGError.MaxLoadingAdFail;
                cgError.setExtra(error.toString());
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdFailedToLoad", "ad-loaded-fail",
                        String.format("LoadTag,MaxRewardFunction:onAdLoadFailed.adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId) + " Error:" + cgError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                }
                // As in onAdLoaded, waterfall details are logged only when the error carries them.
                if (error.getWaterfall() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + error.getWaterfall().getName() + " and Test Name: " + error.getWaterfall().getTestName())
                            .build());
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // Covers failures that MAX reports after showAd was called on a ready ad; the
                // not-ready case is handled in showAd itself.
                CGError cgError = CGError.MaxShowAdFail;
                cgError.setExtra(error.toString());
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdFailedToShow", "ad-show-fail",
                        String.format("ShowTag,MaxRewardFunction:onAdFailedToShow. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()) + " Error:" + cgError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId(), cgError);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                // Click events are logged and forwarded; they change no state here.
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdClicked", "ad-clicked",
                        String.format("ShowTag,MaxRewardFunction:onAdClicked. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClicked(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
            }


            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                // Video start and completion are only logged and are not forwarded to the
                // delegate.
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .eTag("advertising-max-show")
                        .logs("ShowTag,MaxRewardFunction onRewardedVideoStarted:" + ad.getAdUnitId())
                        .build());
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                // The reward itself is signalled through onUserRewarded, not here.
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .eTag("advertising-max-show")
                        .logs("ShowTag,MaxRewardFunction onRewardedVideoCompleted:" + ad.getAdUnitId())
                        .build());
            }
        });
        // Like the ad listener, this replaces any revenue listener from an earlier load of the
        // same ad unit.
        getRewardedAd(adUnitId, activity).setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // One uuid per paid event ties together the lifecycle log, the BI record and the
                // TGA event for the same impression.
                String uuid = DeviceUtils.createUuid();
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdRevenuePaid", "ad-paid-event",
                        String.format("ShowTag,MaxRewardFunction setRevenueListener: ad_source:%s rit_id:%s id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s",
                                "max", ad.getAdUnitId(), uuid, "REWARDED", ad.getNetworkName(), ad.getRevenue(), "USD", AppLovinSdk.VERSION));
                // Revenue is sent with the fixed currency "USD" and ad source "max" in the BI
                // bean, the TGA event and the log.
                BiEventBean biBean = new BiEventBean("REWARDED", ad.getRevenue(), uuid, "USD", ad.getNetworkName(), "max");
                // The BI send depends on CGMaxHelper's switch; the TGA send below always runs.
                if (CGMaxHelper.getInstance().isSendDataToBi()) {
                    CGMaxHelper.getInstance().sendDataToBi(biBean);
                }
                CGAdvertising.getInstance().sendDataToTGA("max", ad.getAdUnitId(), uuid, "REWARDED", ad.getNetworkName(), ad.getRevenue(), "USD", AppLovinSdk.VERSION);
                try {
                    // CGAdjustHelper is reached by reflection with a Double revenue and string
                    // network, unit and placement. It runs last, so a failure here cannot block
                    // the BI or TGA sends above.
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdMaxRevenueToAdjust",
                            new Class[]{Double.class, String.class, String.class, String.class}, new Object[]{ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()});
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("%s detail, Revenue:%s, NetworkName:%s, AdUnitId:%s, Placement:%s ",
                                    "max_sdk", ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()))
                            .build());
                } catch (Exception e) {
                    // If the class or method is not available, the exception is only logged with
                    // its stack trace as text.
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace()))
                            .build());
                }
            }
        });

        // Logged after the listeners are installed and immediately before the load request.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-loading")
                .logs(String.format("LoadTag,MaxRewardFunction ad-start-loading,adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build());
        // Starts the asynchronous load; its result arrives through onAdLoaded or onAdLoadFailed
        // above.
        getRewardedAd(adUnitId, activity).loadAd();
    }

    /**
     * show ad
     *
     * @param adUnitId
     */
    @Override
    public void showAd(String adUnitId) {

        // Fetched before the readiness check so the error can tell a missing activity apart from
        // an ad that is not ready.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // isAdLoaded returns false for a null activity or an empty id, as well as for an ad that
        // is not ready, so all three cases fail here.
        if (!isAdLoaded(adUnitId)) {
            CGError error = CGError.MaxShowAdFail;
            String extra = String.format("RewardedAd,%s unloading or loading fail.", adUnitId);
            // Overrides the default message. For example, id "abc" not ready gives "RewardedAd,abc
            // unloading or loading fail.", but with no activity the extra is just "activity is
            // null".
            if (activity == null) {
                extra = "activity is null";
            }
            error.setExtra(extra);
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "showAd", "ad-show-fail",
                    String.format("ShowTag,MaxRewardFunction: Not Loaded, adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId) + " Error:" + error.toJsonString());

            // Failure is signalled synchronously here; onAdDisplayFailed is not involved in this
            // path.
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, error);
            }
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-showing")
                .logs(String.format("ShowTag,MaxRewardFunction start showing, adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build());

        // Reached only when isAdLoaded returned true, which requires a non-null activity. Display
        // results come back through the listener set in loadAd.
        getRewardedAd(adUnitId, activity).showAd();

    }

}
