/*
 * Sends tracking events to the data endpoint through RequestHelper, reads the social types a
 * player may verify with from the config params that CGSdk stores, and runs the social sign-in.
 * traceData needs a data endpoint from RuntimeConstantsUtils, so events sent before install has
 * set it up are logged and dropped, not queued. The sign-in uses the Facebook login SDK and needs
 * the current activity that CGSdk.onCreate records. Results reach callers only through the
 * CGCallback passed to loginSocial; traceData reports only to the log.
 */
package com.caltanix.sdk;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event tracking to the data server, and the social accounts the player can verify with.
 */
public class CGDataControl {
    private static final String LOG_TAG = "CGDataControl";
    /**
     * Key of a config param that CGSdk.onConfig copies from the config's "params" object.
     */
    public static final String VERIFIABLE_SOCIAL_TYPES = "verifiable_social_types";

    /**
     * Sends one event with its type and properties, the game id and the current user id.
     */
    public static void traceData(final String event, JSONObject properties, int eventType) {
        // Checked on every call; a null or empty endpoint drops the event.
        String endpoint = RuntimeConstantsUtils.getDataEndpoint();
        if (TextUtils.isEmpty(endpoint)) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "traceData before install, dropped: " + event);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("event", event);
        params.put("event_type", String.valueOf(eventType));
        // Null properties are sent as an empty JSON object.
        params.put("properties", properties != null ? properties.toString() : "{}");
        // The user id is read when the event is sent, not taken from the caller.
        params.put("user_id", ContextConstantUtils.getUserId());
        // Success and failure are only logged; the caller gets no result.
        RequestHelper.requestUrl(params, endpoint, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "traceData sent: " + event);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "traceData failed: " + event + " " + error.toJsonString());
            }
        });
    }

    /**
     * The social types the config lets a player verify with (a JSON array of type names).
     */
    public static List<String> getVerifiableSocialTypeList() {
        List<String> result = new ArrayList<>();
        // For example, the param '["facebook","google"]' yields [facebook, google].
        String types = ContextConstantUtils.getConfigParams(VERIFIABLE_SOCIAL_TYPES);
        if (!TextUtils.isEmpty(types)) {
            try {
                JSONArray array = new JSONArray(types);
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.optString(i));
                }
            } catch (JSONException e) {
                // The JSONArray constructor fails before any entry is added, so invalid JSON
                // yields an empty list.
                LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "invalid " + VERIFIABLE_SOCIAL_TYPES + ": " + types);
            }
        }
        return result;
    }

    /**
     * The social platform the logged-in session is bound to; empty when none.
     */
    public static List<String> getSocialBindList() {
        String platform = CGAccount.getInstance().getSession().getSnsPlatform();
        // At most one entry; the single-entry list cannot be modified.
        return TextUtils.isEmpty(platform) ? new ArrayList<String>() : Collections.singletonList(platform);
    }

    /**
     * Signs in with the social SDK; Facebook is the one this build carries.
     */
    public static void loginSocial(String socialType, final CGCallback callback) {
        // The check is exact and case-sensitive, and a null type also gets UnmatchedSocialType.
        if (!"facebook".equals(socialType)) {
            callback.onError(CGAccountError.UnmatchedSocialType());
            return;
        }
        // The callback is registered before the login starts so the result reaches it; a new
        // CallbackManager is created on each call.
        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                JSONObject profile = new JSONObject();
                try {
                    // A failed put is only printed, so the callback may receive a partial profile.
                    profile.put("access_token", result.getAccessToken().getToken());
                    profile.put("uid", result.getAccessToken().getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(profile);
            }

            @Override
            public void onCancel() {
                // A cancelled sign-in reaches the caller as the CGUserCancels error.
                callback.onError(CGAccountError.CGUserCancels());
            }

            @Override
            public void onError(FacebookException e) {
                // Reuses ParamsError's code in a new instance, so the shared ParamsError constant
                // keeps its own message.
                callback.onError(CGError.createUnKnowError(CGError.ParamsError.getErrCode(), "Facebook sign-in failed: " + e.getMessage()));
            }
        });
        // Requests only the public_profile read permission, from the activity that CGSdk.onCreate
        // recorded.
        LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), Collections.singletonList("public_profile"));
    }
}
