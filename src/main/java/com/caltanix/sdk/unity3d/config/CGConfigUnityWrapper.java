/*
 * Bridges Unity calls to the remote-config helper singleton and turns the helper's four result
 * callbacks back into JSON messages for Unity. setDelegate registers one shared anonymous delegate
 * with the helper and stores the Unity callback in a static field. Every result handler reads that
 * field at send time, so setDelegate has to run before results arrive for them to reach the
 * intended receiver. The fetch, activate and fetch-and-activate calls only start the work; their
 * outcomes come back later through the delegate. The parameter getters return the helper's strings
 * unchanged.
 */
package com.caltanix.sdk.unity3d.config;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.firebase.remoteconfig.CGRemoteconfigHelper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class CGConfigUnityWrapper {
    private static final String LOG_TAG = CGConfigUnityWrapper.class.getSimpleName();
    /**
     * Written only by setDelegate and read by each delegate handler when it sends, so results go
     * to whichever callback was set most recently.
     */
    private static CGSDKUnityCallBack callBack;
    private static CGLogUtil mLogUtil = new CGLogUtil("wrapper", LOG_TAG);
    /**
     * Re-registers the same delegate instance with the helper on every call, then replaces the
     * stored Unity callback.
     */
    public static void setDelegate(CGSDKUnityCallBack unitycallBack) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("unity setDelegate unityCallBack:%s", unitycallBack != null ? "non-null" : "null")).build());
        CGRemoteconfigHelper.getInstance().setDelegate(delegate);
        callBack = unitycallBack;
    }
    /**
     * Acts only on a string that starts with "{" and ends with "}". Any other non-null string is
     * just logged: the helper is not called and no callback is sent. A null string returns
     * silently, without logging.
     */
    public static void setConfigTemplate(String template_name) {
        if (template_name == null) {
            return;
        }
        if (template_name.startsWith("{") && template_name.endsWith("}")) {

            HashMap<String, Object> param = new HashMap<>();
            // If parsing fails, the caller gets onConfigTemplateFail and the defaults stay.
            try {
                JSONObject json = new JSONObject(template_name);
                // Copies each top-level key into a flat map; for example, {"a":1,"b":{"c":2}}
                // gives a→1 and b→ a nested JSONObject, since values are stored exactly as
                // JSONObject.get returns them.
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = json.get(key);
                    param.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reports the parse failure straight through the delegate, so Unity receives
                // onConfigTemplateFail carrying the exception message without the helper ever
                // being called.
                delegate.onConfigTemplateResult(false, e.getMessage());
                return;
            }
            // This method sends no success message itself; it only hands the parsed map to the
            // helper.
            CGRemoteconfigHelper.getInstance().setConfigTemplate(param);
        }
        // Reached both after a successful hand-off and for strings that are not in braces, and
        // logs the raw input in both cases.
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("unity setConfigTemplate template_name:" + template_name).build());
    }

    public static void fetchConfig() {
        // Returns once the request has started; success or failure later arrives through
        // onFetchResult.
        CGRemoteconfigHelper.getInstance().fetchConfig();
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("unity fetch Config ").build());
    }

    public static void activateConfig() {
        // The outcome is reported through onActivateResult.
        CGRemoteconfigHelper.getInstance().activateConfig();
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("unity activate Config ").build());
    }

    public static void fetchAndActivateConfig() {
        // The outcome is reported through onFetchAndActivateResult.
        CGRemoteconfigHelper.getInstance().fetchAndActivateConfig();
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("unity fetch And ActivateConfig ").build());
    }

    public static String getAllConfigParams() {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("unity get All Config Params ").build());
        // Logs first, then returns the helper's string as is.
        return CGRemoteconfigHelper.getInstance().getAllConfigParams();
    }

    public static String getConfigParam(String key) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("unity get Config Params :" + key).build());
        return CGRemoteconfigHelper.getInstance().getConfigParam(key);
    }

    /**
     * Each handler builds one JSON object with a callback-function name. On success it adds the
     * message under MESSAGE. On failure it adds a CGError, with the message set as its extra and
     * serialised to a string, under ERROR.
     */
    private static CGRemoteconfigHelper.Delegate delegate = new CGRemoteconfigHelper.Delegate() {
        @Override
        public void onFetchResult(boolean success, String message) {
            JSONObject resJson = new JSONObject();
            try {

                if (success) {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchSuccessful");
                    resJson.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchFail");

                    // CGError.RemoteConfigFetchFail is a shared static object, so setExtra changes
                    // it for every holder; its extra keeps this message until the next failure
                    // overwrites it.
                    CGError cgError = CGError.RemoteConfigFetchFail;
                    cgError.setExtra(message);
                    resJson.put(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent even when a put threw, in which case Unity gets whatever fields were added
            // before the exception.
            CGWrapperUtils.UnitSendMessage(callBack, resJson.toString());
        }

        @Override
        public void onActivateResult(boolean success, String message) {
            JSONObject resJson = new JSONObject();
            try {

                if (success) {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onActivateSuccessful");
                    resJson.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onActivateFail");
                    CGError cgError = CGError.RemoteConfigActivateFail;
                    cgError.setExtra(message);
                    resJson.put(CGWrapperUtils.ERROR, cgError.toJsonString());

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGWrapperUtils.UnitSendMessage(callBack, resJson.toString());
        }

        @Override
        public void onFetchAndActivateResult(boolean success, String message) {
            JSONObject resJson = new JSONObject();
            try {
                if (success) {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchAndActivateSuccessful");
                    resJson.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchAndActivateFail");
                    CGError cgError = CGError.RemoteConfigFetchAndActivateFail;
                    cgError.setExtra(message);
                    resJson.put(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGWrapperUtils.UnitSendMessage(callBack, resJson.toString());
        }

        @Override
        public void onConfigTemplateResult(boolean success, String message) {
            JSONObject resJson = new JSONObject();
            try {
                if (success) {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onConfigTemplateSuccessful");
                    resJson.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    resJson.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onConfigTemplateFail");
                    CGError cgError = CGError.RemoteConfigTemplateFail;
                    cgError.setExtra(message);
                    resJson.put(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGWrapperUtils.UnitSendMessage(callBack, resJson.toString());
        }
    };

}
