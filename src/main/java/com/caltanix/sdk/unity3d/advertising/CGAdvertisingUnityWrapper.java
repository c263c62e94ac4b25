/*
 * Bridges a Unity plugin to the CGAdvertising singleton through static methods and a single shared
 * delegate. Calls from Unity carry integer codes, which getAdType and getAdFunction turn into
 * enums before the call is forwarded to CGAdvertising. Ad events come back through the anonymous
 * CGAdDelegate. Each event is packed into a Gson JsonObject whose callback-name property names the
 * Unity-side handler, then sent as a string through UnitSendMessage to the stored
 * CGAdvertisingUnityCallBack. setDelegate must run first: it fills the shared static callBack and
 * registers the delegate, and until it has run each event is only logged as an error.
 */
package com.caltanix.sdk.unity3d.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdIncomeData;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

// argument order: advertising type --> ad function --> ad unit id
public class CGAdvertisingUnityWrapper {
    private static String LOG_TAG = "CGAdvertisingUnityWrapper";

    /**
     * Receives every outgoing JSON string. It stays null until setDelegate runs, so both the
     * delegate methods and UnitSendMessage test it before using it.
     */
    private static CGAdvertisingUnityCallBack callBack;

    /**
     * Only one delegate instance exists, and setDelegate hands it to CGAdvertising. Each method
     * writes the callback name under CGWrapperUtils.CALLBACK_FUNCTION_NAME, and that string must
     * match the receiving handler exactly. Enums are sent by name(), so the Unity side compares
     * constant names as strings.
     */
    private static CGAdDelegate delegate = new CGAdDelegate() {
        @Override
        public void onAdInited(CGAdvertising.CGAdvertisingType type) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdvertisingInited");
                // name() sends the constant's identifier, e.g. type MaxAd becomes the string
                // "MaxAd" under ADVERTISING_PLATFORM.
                json.addProperty(CGWrapperUtils.ADVERTISING_PLATFORM, type.name());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited success :%s",json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdvertisingInited success ,but callback is null");
            }
        }

        @Override
        public void onAdInitedFail(CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdvertisingFail");
                // The error is first serialized to its own JSON string and then stored as a plain
                // string property. The receiver therefore has to parse the ERROR value a second
                // time.
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited fail :%s",json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdvertisingInited fail ,but callback is null");
            }
        }

        @Override
        public void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String unitID) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdLoaded");
                // duty.name() produces one of the duty constants as text, e.g. InterstitialAd
                // becomes "InterstitialAd".
                json.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, duty.name());
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdLoaded success :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdLoaded success ,but callback is null");
            }
        }

        @Override
        public void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String unitID, CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToLoad");
                json.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, duty.name());
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToLoad  :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdFailedToLoad  ,but callback is null");
            }
        }

        @Override
        public void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String unitID) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                // The name sent is "onAdShown", not onAdOpened, so the Unity handler must be
                // registered under that name.
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdShown");
                json.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, duty.name());
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdOpened success :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdOpened success ,but callback is null");
            }
        }

        @Override
        public void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String unitID, CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToShow");
                json.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, duty.name());
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToShow success :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdFailedToShow success ,but callback is null");
            }
        }

        @Override
        public void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String unitID) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdClosed");
                json.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, duty.name());
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClosed success :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdClosed success ,but callback is null");
            }
        }

        @Override
        public void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String unitID) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdClicked");
                json.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, duty.name());
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClicked success :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onAdClicked success ,but callback is null");
            }
        }

        @Override
        public void onRewarded(String unitID, double amount, String name) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onRewarded");
                json.addProperty(CGWrapperUtils.AD_UNIT_ID, unitID);
                // amount goes in as a JSON number, not a string, so a value like 5.0 stays numeric
                // in the payload.
                json.addProperty(CGWrapperUtils.AMOUNT, amount);
                json.addProperty(CGWrapperUtils.NAME,name);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onRewarded success :%s", json.toString()));
                UnitSendMessage(json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onRewarded success ,but callback is null");
            }
        }

        @Override
        public void onShouldShowDialog(boolean shouldShow, CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onShouldShowGDPR");
                // The boolean is sent as an integer, 1 for true and 0 for false. The error is
                // never put into the payload; it appears only in the log line, or as an empty
                // string there when it is null.
                json.addProperty("status", shouldShow ? 1 : 0);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onShouldShowGDPR  :%s, error reason: %s", json.toString(), error != null ? error.toJsonString() : ""));
                UnitSendMessage(json.toString());
            }
            else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "onShouldShowGDPR  ,but callback is null");
            }
        }

        @Override
        public void onShowDialogSuccessful() {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                // The payload carries nothing except the callback name.
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onShowGDPRSuccess");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnShowGDPRSuccess  :%s", json.toString()));
                UnitSendMessage(json.toString());
            }
            else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "OnShowGDPRSuccess  ,but callback is null");
            }
        }


        @Override
        public void onShowDialogFail(CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onShowGDPRFailed");
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnShowGDPRFailed  :%s", json.toString()));
                UnitSendMessage(json.toString());
            }
            else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "OnShowGDPRFailed  ,but callback is null");
            }
        }

        @Override
        public AdIncomeData onAdIncomeNotice(AdIncomeData adIncomeData) {
            // Both conditions must hold. A null adIncomeData takes the else branch even when a
            // callback is set, so no message is sent for it.
            if (callBack != null && adIncomeData != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAdIncomeNotice");
                // The income object is converted to a string and nested as a string property, so
                // the receiver must parse it again.
                json.addProperty(CGWrapperUtils.AD_INCOMME_DATA, adIncomeData.getJSONOBject().toString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAdIncomeNotice  :%s", json.toString()));
                UnitSendMessage(json.toString());
            }
            else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                        , "OnAdIncomeNotice  ,but callback is null");
            }
            // Returns null on every path, whether or not a message was sent.
            return null;
        }
    };


    /**
     * Stores the Unity callback and registers the shared delegate with CGAdvertising. The callback
     * is assigned before registration, so any event delivered as soon as the delegate is
     * registered already finds it. Passing null leaves the delegate registered but turns every
     * later event into an error log.
     */
    public static void setDelegate(CGAdvertisingUnityCallBack cgAdvertisingUnityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", cgAdvertisingUnityCallBack != null ? "non-null" : "null"));
        callBack = cgAdvertisingUnityCallBack;
        CGAdvertising.getInstance().setDelegate(delegate);
    }


    /**
     * Forwards straight to CGAdvertising.initSubMoudle with no arguments and no code mapping.
     */
    public static void install() {
        CGAdvertising.getInstance().initSubMoudle();
    }


    /**
     * The integer is mapped by getAdType, and unitID passes through unchanged. An unmapped code
     * reaches CGAdvertising as a null type.
     */
    public static void loadRewardAd(int type, String unitID) {
        CGAdvertising.getInstance().loadRewardAd(getAdType(type), unitID);
    }


    public static void showRewardAd(int type, String unitID) {
        CGAdvertising.getInstance().showRewardAd(getAdType(type), unitID);
    }


    /**
     * The result comes directly from CGAdvertising, using the same type mapping as loadRewardAd.
     */
    public static boolean isRewardAdLoaded(int type, String unitID) {
        return CGAdvertising.getInstance().isRewardAdLoaded(getAdType(type), unitID);
    }


    /**
     * Unity sends type before function, but CGAdvertising takes the duty first, so the arguments
     * are reordered here. For example, loadAd(4, 1, id) becomes loadAd(InterstitialAd, MaxAd, id).
     */
    public static void loadAd(int type, int function, String unitID) {
        CGAdvertising.getInstance().loadAd(getAdFunction(function), getAdType(type), unitID);
    }


    /**
     * Uses the same reordering and mapping as loadAd. For example, showAd(2, 0, id) becomes
     * showAd(RewardAd, AdmobAd, id).
     */
    public static void showAd(int type, int function, String unitID) {
        CGAdvertising.getInstance().showAd(getAdFunction(function), getAdType(type), unitID);
    }


    /**
     * Uses the same argument order as loadAd, so a given (type, function, unitID) triple can be
     * tested here before it is shown.
     */
    public static boolean isAdLoaded(int type, int function, String unitID) {
        return CGAdvertising.getInstance().isAdLoaded(getAdFunction(function), getAdType(type), unitID);
    }


    /**
     * An unknown code is mapped to null and still passed on, so the answer for such codes comes
     * from CGAdvertising.
     */
    public static boolean isModuleInstalled(int type) {
        return CGAdvertising.getInstance().isModuleInstalled(getAdType(type));
    }


    public static void useOpenAd(boolean shouldUse, String unitID) {
    }


    /**
     * A direct pass-through; no type code is involved.
     */
    public static void ShowMaxDebuggerTool() {
        CGAdvertising.getInstance().ShowMaxDebuggerTool();
    }


    /**
     * Maps the code and returns CGAdvertising's answer unchanged, e.g. code 4 asks about MaxAd.
     */
    public static boolean IsShouldShowConsentRevocation(int type) {
        return CGAdvertising.getInstance().isShouldShowConsentRevocation(getAdType(type));
    }


    /**
     * Maps the code with getAdType, so the same 0–4 numbering applies as in every other call.
     */
    public static void ShowConsentRevocation(int type) {
        CGAdvertising.getInstance().showConsentRevocation(getAdType(type));
    }

    /**
     * Runs on whatever thread raised the event; the thread name is logged because nothing here
     * switches threads. The method is public and can be called directly, so it checks callBack
     * again instead of relying on the delegate's check.
     */
    public static void UnitSendMessage(final String json) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", json, Thread.currentThread().getName()));
        if (callBack != null) {
            callBack.onAdvertisingCommon(json);
        }
    }

    /**
     * Maps Unity's platform codes to enum constants: 0 Huawei, 1 Mopub, 2 Admob, 3 Topon, 4 Max.
     * Any other value, e.g. 7 or -1, yields null, which callers pass on unchecked.
     */
    private static CGAdvertising.CGAdvertisingType getAdType(int type) {
        CGAdvertising.CGAdvertisingType adType;
        switch (type) {
            case 0:
                adType = CGAdvertising.CGAdvertisingType.HuaweiAd;
                break;
            case 1:
                adType = CGAdvertising.CGAdvertisingType.MopubAd;
                break;
            case 2:
                adType = CGAdvertising.CGAdvertisingType.AdmobAd;
                break;
            case 3:
                adType = CGAdvertising.CGAdvertisingType.ToponAd;
                break;
            case 4:
                adType = CGAdvertising.CGAdvertisingType.MaxAd;
                break;
            default:
                adType = null;
        }
        return adType;
    }


    /**
     * Maps duty codes: 0 RewardAd, 1 InterstitialAd, 2 OpenAd. Any other value gives null. For
     * example, function 2 selects OpenAd, and function 3 passes null on to CGAdvertising.
     */
    private static CGAdvertising.CGAdvertisingDuty getAdFunction(int function) {
        CGAdvertising.CGAdvertisingDuty adFunction;
        switch (function) {
            case 0:
                adFunction = CGAdvertising.CGAdvertisingDuty.RewardAd;
                break;
            case 1:
                adFunction = CGAdvertising.CGAdvertisingDuty.InterstitialAd;
                break;
            case 2:
                adFunction = CGAdvertising.CGAdvertisingDuty.OpenAd;
                break;
            default:
                adFunction = null;
                break;
        }
        return adFunction;
    }

    /**
     * Does nothing when there is no active context. Otherwise it reaches the Admob helper only
     * through reflection, so this class has no compile-time reference to it.
     */
    public static void admobTestSuit() {
        if (ContextConstantUtils.getActiveContext() != null) {
            // The instance is fetched through ReflectionUtils and later used as the receiver for
            // the reflective call.
            Object mAdmobObject = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.admob.CGAdmobHelper", "getInstance", null);
            try {
                // The class is resolved by name at run time. If it is absent, the
                // ClassNotFoundException is caught below.
                Class cl = Class.forName("com.caltanix.sdk.advertising.admob.CGAdmobHelper");
                // getMethod finds only a public method, here one that takes no parameters.
                Method method = cl.getMethod("openAdmobTestSuite");
                method.invoke(mAdmobObject);
            } catch (Exception e) {
                // Any failure, whether the class or method is missing or the invoke throws, is
                // printed and swallowed, so Unity gets no callback and no error.
                e.printStackTrace();
            }
        }
    }



}
