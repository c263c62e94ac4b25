/*
 * Describes an SDK error as a fixed code and message plus a settable extra text, and renders all
 * three as a JSON object that toString also returns. Predefined errors are shared static instances
 * with codes 1001 to 1018; createUnKnowError makes a new instance with any code and message.
 * Because the constructor is private, those two are the only ways to get a CGError.
 */
package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK error: a code, a message and a free extra text. The shared instances below are mutable, so
 * setExtra on one of them changes it for every later holder.
 */
public class CGError {
    /**
     * Codes run from 1001 to 1018 in declaration order; callers compare them through getErrCode.
     */
    public static final CGError IpStateLocked = new CGError(1001, "IP state locked");
    public static final CGError FailedToParseAccountResponse = new CGError(1002, "Failed to parse account response");
    public static final CGError FailedToConnectToAccountServer = new CGError(1003, "Failed to connect to account server");
    public static final CGError UserNotLoggedIn = new CGError(1004, "User not logged in");
    public static final CGError CGMethodNotImplemented = new CGError(1005, "Method not implemented");
    public static final CGError ParamsError = new CGError(1006, "Params error");
    public static final CGError SdkNotInstall = new CGError(1007, "SDK not installed");
    public static final CGError AdmobShowAdFailNotLogin = new CGError(1008, "Show ad failed: user not logged in");
    public static final CGError AdmobIdNullError = new CGError(1009, "Admob ad unit id is null");
    public static final CGError MaxIdNullError = new CGError(1010, "Max ad unit id is null");
    public static final CGError MopubIdNullError = new CGError(1011, "Mopub ad unit id is null");
    public static final CGError AdInitError = new CGError(1012, "Ad module not initialized");
    public static final CGError MaxLoadingAdFail = new CGError(1013, "Max ad loading failed");
    public static final CGError MaxShowAdFail = new CGError(1014, "Max ad show failed");
    public static final CGError RemoteConfigTemplateFail = new CGError(1015, "Remote config template failed");
    public static final CGError RemoteConfigFetchFail = new CGError(1016, "Remote config fetch failed");
    public static final CGError RemoteConfigActivateFail = new CGError(1017, "Remote config activate failed");
    public static final CGError RemoteConfigFetchAndActivateFail = new CGError(1018, "Remote config fetch and activate failed");

    private final int errCode;
    private final String errMsg;
    /**
     * Starts empty so the JSON form has an extra value even if setExtra is never called.
     */
    private String extra = "";

    private CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * Always a new instance, so a code that repeats a constant's code, such as 1006, does not
     * share or change that constant.
     */
    public static CGError createUnKnowError(int code, String message) {
        return new CGError(code, message);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Keys are code, message and extra, e.g. {"code":1004,"message":"User not logged
     * in","extra":""}; a failed put is only printed, leaving a partial object.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", errMsg);
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
