/*
 * A static facade that Unity calls into. Most methods forward straight to CGSdk after converting
 * strings or ints into SDK types. install chooses production or sandbox settings and reports its
 * outcome as a JSON message through the callback stored by setDelegate. Messages are delivered
 * through UnitSendMessage, which only logs them when no callback is set.
 */
package com.caltanix.sdk.unity3d.core;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSdkWrapper implements Proguard {
    /**
     * Set by setDelegate and read only when install's listener fires, so a callback set after
     * install but before completion still receives the result.
     */
    public static CGSDKUnityCallBack internlUnityCallback;
    private static String LOG_TAG = CGWrapperUtils.class.getSimpleName();

    /**
     * Logs the message and the current thread's name; a null callback means the message is logged
     * but delivered nowhere.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callBack, String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", message, Thread.currentThread().getName()));
        if (callBack != null)
            callBack.onCommonResult(message);
    }

    /**
     * 设置unity回调
     */
    public static void setDelegate(CGSDKUnityCallBack callBack) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", callBack != null ? "non-null" : "null"));
        internlUnityCallback = callBack;

    }

    public static void install(String environment) {
        // Compares case-insensitively against the Production constant's name. For example,
        // "PRODUCTION" selects production settings, while "staging" or any other string selects
        // sandbox. A null environment throws NullPointerException here.
        CGSettings cgSettings = CGSettings.EnviromentType.Production.name().toLowerCase(Locale.getDefault()).equals(environment.toLowerCase(Locale.getDefault())) ? CGSettings.productionFactory() : CGSettings.sandboxFactory();
        CGSdk.install(cgSettings, new CGSdk.OnInstallSdkListener() {
                    @Override
                    public void onError(CGError error) {
                        // Uses Gson's JsonObject; the error goes in as a JSON string value, not as
                        // a nested object.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallError");
                        jsonObject.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
                        UnitSendMessage(internlUnityCallback, jsonObject.toString());
                    }

                    @Override
                    public void onSuccess() {
                        JsonObject jsonObject = new JsonObject();
                        // The success message carries only the callback-function name.
                        jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallSuccess");
                        UnitSendMessage(internlUnityCallback, jsonObject.toString());
                    }
                }
        );
    }


    public static boolean isSdkInstalled() {
        return CGSdk.isSdkInstalled();
    }


    /**
     * 上报新用户
     * @param userCenterUserId
     */
    public static void logNewUser(String userCenterUserId) {
        CGSdk.logNewUser(userCenterUserId);
    }


    /**
     * 设置是否为debug环境
     */
    public static void setDebug(boolean debug) {
        CGSdk.setDebug(debug);
    }



    public static void setGameUserData(String gameUserData) {
        // Parsing the raw string into a GameUserData is left entirely to stringToGameUserData.
        CGSdk.setGameUserData(GameUserData.stringToGameUserData(gameUserData));
    }


    /**
     * 切换游戏语言
     *
     * @param languageCode languageCode Unity侧调用语言代码
     */
    public static void setGameLanguage(int languageCode) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGWrapperConstants", "setGameLanguage language code = " + languageCode);
        // languageCode is used as an ordinal index into CGLanguage.values(): 0 selects the first
        // constant. A negative or too-large code throws ArrayIndexOutOfBoundsException.
        CGSdk.setGameLanguage(SystemUtil.CGLanguage.values()[languageCode]);
    }


    /**
     * 设置用户隐私合规声明同意状态
     *
     * @param isAgree true：同意，false：不同意
     */
    public static void setPrivacyAgreementStatus(boolean isAgree) {
        // Persisted through LocalStorageUtils using the currently active context.
        LocalStorageUtils.setPrivacyAgreementStatus(ContextConstantUtils.getActiveContext(), isAgree);
    }

    /**
     * 获取用户隐私合规声明同意状态
     */
    public static boolean getPrivacyAgreementStatus() {
        return LocalStorageUtils.getPrivacyAgreementStatus(ContextConstantUtils.getActiveContext());
    }



    public static void startGameServer() {
        CGSdk.startGameServer();
    }



    /**
     * 上报用户登录
     */
    public static void logUserLogin(String userCenterUserId) {
        CGSdk.logUserLogin(userCenterUserId);
    }

    /**
     * 上报用户登出
     */
    public static void logUserLogout() {
        CGSdk.logUserLogout();
    }


    public static void logUserInfoUpdate(String gameUserId, String userName, String userAvatar,String userLevel,String vipLevel,boolean isChargeUser) {
        // A fresh UserInfo is built on each call, filled from the arguments, and passed to CGSdk.
        UserInfo userInfo = new UserInfo();
        userInfo.update(gameUserId, userName, userAvatar, userLevel,vipLevel, isChargeUser);
        CGSdk.logUserInfoUpdate(userInfo);
    }

    public static void logPayment(String orderId, String productId, String currency, String price) {
    }

    public static void setConfigEndPointBackUp(String endpoint) {
        // Null or empty input throws IllegalArgumentException before CGSdk is touched.
        if (TextUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");
        }
        CGSdk.setConfigEndpointBackup(endpoint);
    }

    /**
     * unity侧不做操作
     */
    public static void setPushSmallIcon() {

    }

    public static void setGameObject(String gameObject) {

    }


    public static int getCnMediaChannelId() {
        return CGSdk.getCnMediaChannelId();
    }


    /**
     * 跟踪数据
     *
     * @param eventName 事件名称
     * @param jsonStr   参数
     * @param eventType 事件类型
     */
    public static void traceData(String eventName, String jsonStr, int eventType) {
        // json stays null for a null or empty jsonStr and for malformed text such as "{bad". In
        // the malformed case the stack trace is printed and the event is still traced, with null
        // parameters.
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                json = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CGSdk.traceData(eventName, json, eventType);
    }

    /**
     * 上报异常
     *
     * @param crashTag     崩溃tag
     * @param causeMessage 崩溃信息
     */
    public static void reportExceptionToCrashlytics(String crashTag, String causeMessage) {
        // causeMessage becomes the message of the wrapped cause, and crashTag becomes the message
        // of the outer Exception that is reported.
        Throwable cause = new Throwable(causeMessage);
        CGSdk.reportExceptionToCrashlytics(new Exception(crashTag, cause));
    }

    /**
     * 已废弃，不做任何操作
     */
    @Deprecated
    public static void endGameServer() {

    }


}
