/*
 * Sets up the AppLovin MAX SDK from the module config and reports the result to the advertising
 * delegate. initialize checks sdk_key, stores the optional Amazon ids and the BI flag, then starts
 * the AppLovin SDK asynchronously. moduleInitialized and onAdInited change only in the SDK's
 * completion listener, not when initialize returns. sendDataToBi logs a BI revenue bean and passes
 * it on as a tracing event.
 */
package com.caltanix.sdk.advertising.max;

import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

/**
 * AppLovin MAX helper, found by CGAdvertising.getHelper("max").
 * Config: sdk_key (required), amazon_app_id, amazon_interstitial_slot_id, amazon_rewarded_slot_id, send_data_to_bi.
 */
public class CGMaxHelper extends BaseAdvertisingHelper {
    private static final String TAG = "CGMaxHelper";

    public String mAmazonAppId;
    public String mAmazonIntSlotId;
    public String mAmazonRVSlotId;
    private boolean sendDataToBi = false;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    public static CGMaxHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static CGMaxHelper INSTANCE = new CGMaxHelper();
    }

    private CGMaxHelper() {}

    @Override
    public void initialize(JSONObject config) throws Exception {
        String sdkKey = config.optString("sdk_key");
        if (TextUtils.isEmpty(sdkKey)) {
            CGError error = CGError.AdInitError;
            error.setExtra("max sdk_key is missing");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("initialize")
                    .logs("CGMaxHelper initialize fail: " + error.toJsonString())
                    .build());
            // The delegate hears about the missing key before the exception is thrown, so it must
            // be set before initialize to receive this.
            if (delegate != null) {
                delegate.onAdInitedFail(error);
            }
            // Thrown so that CGAdvertising does not register this helper.
            throw new Exception("max sdk_key is missing");
        }
        // optString returns "" for absent keys, so missing Amazon ids are stored as empty strings,
        // not null.
        mAmazonAppId = config.optString("amazon_app_id");
        mAmazonIntSlotId = config.optString("amazon_interstitial_slot_id");
        mAmazonRVSlotId = config.optString("amazon_rewarded_slot_id");
        // An absent or non-boolean value leaves BI reporting off.
        sendDataToBi = config.optBoolean("send_data_to_bi", false);

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("initialize")
                .logs(String.format("CGMaxHelper start initialize, amazon_app_id:%s, send_data_to_bi:%s", mAmazonAppId, sendDataToBi))
                .build());

        // Completion comes later through the listener; if the SDK never reports it,
        // moduleInitialized stays unset and onAdInited is never called.
        AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext()).initialize(sdkKey, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized() {
                moduleInitialized = true;
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onSdkInitialized")
                        .logs("CGMaxHelper initialized, AppLovin SDK version:" + AppLovinSdk.VERSION)
                        .build());
                if (delegate != null) {
                    delegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
                }
            }
        });
    }

    public boolean isSendDataToBi() {
        return sendDataToBi;
    }

    public void sendDataToBi(BiEventBean bean) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendDataToBi")
                .logs("sendDataToBi:" + bean.toJSONObject())
                .build());
        // toJSONObject builds a fresh object on each call, so the logged and the traced objects
        // are separate but equal.
        CGDataControl.traceData("cg__ad_bi_revenue", bean.toJSONObject(), 2);
    }

    /**
     * Uses the AppLovin instance for the active context, the same one initialize started.
     */
    public void ShowMaxDebuggerTool() {
        AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext()).showMediationDebugger();
    }
}
