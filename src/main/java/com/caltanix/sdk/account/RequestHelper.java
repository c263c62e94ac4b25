/*
 * Sends signed account passport requests through Volley and turns the server's JSON envelope into
 * listener callbacks. Each request adds shared device and game parameters to the caller's map,
 * picks an endpoint from the region flag and the server-side flag, signs the final map and queues
 * it with a 20-second timeout and one retry. A response with status 1 hands its "data" object to
 * the success callback; any other status maps the "error" code to a CGError, with code 9 becoming
 * IpStateLocked. Volley errors trigger a recheck of the account module domain and report
 * FailedToConnectToAccountServer, and the second listener variant also receives the error's data
 * object.
 */
package com.caltanix.sdk.account;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    private static final String LOG_TAG = "RequestHelper";

    /**
     * Gets the outcome of request/requestUrl: onSuccess with the response's "data" object, which
     * can be null, or onError with a CGError.
     */
    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(CGError error);
    }

    /**
     * Same as request(parameters, false, listener), i.e. the client-side endpoint.
     */
    public static void request(Map<String, String> parameters, OnRequestListener listener) {
        request(parameters, false, listener);
    }

    public static void request(Map<String, String> parameters, boolean serverSide, OnRequestListener listener) {
        // In China mode the URL comes from CGAccountUrlManager keyed by the "method" parameter;
        // otherwise it is the fixed passport server or client endpoint.
        String url = ContextConstantUtils.IS_CHINA ? CGAccountUrlManager.getAccountPassportUrl(serverSide, parameters.get("method")) :
                (serverSide ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint());
        requestUrl(parameters, url, listener);
    }

    /**
     * The map is changed in place (base parameters and service_name are put into it), so callers
     * must pass a mutable map; an immutable one throws UnsupportedOperationException on put.
     */
    public static void requestUrl(Map<String, String> parameters, String url, OnRequestListener listener) {

        buildBaseParameters(parameters);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", url, parameters));
        // service_name mirrors "method" when given, else "passport-request"; it is added after the
        // log line above, so the logged parameters lack it.
        parameters.put("service_name", parameters.containsKey("method") ? parameters.get("method") : "passport-request");
        CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            // 此处的 Response 是对应服务器响应的封装好的 jsonObject
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws JSONException when "status" or, below, "error" is missing or
                    // not numeric, which lands in the catch and reports
                    // FailedToParseAccountResponse.
                    final int status = response.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        // optJSONObject yields null when "data" is absent or not an object, so
                        // listeners must accept a null argument.
                        listener.onSuccess(response.optJSONObject("data"));
                    } else {
                        final int errorType = response.getInt("error");
                        // Error code 9 is reported as IpStateLocked without reading any message.
                        if (errorType == 9) {
                            listener.onError(CGError.IpStateLocked);
                            return;
                        }
                        // For other codes the message is data.msg, or "" when data or msg is
                        // missing.
                        final String errorMsg = getErrorMsg(response);
                        final CGError error = CGError.createUnKnowError(errorType, errorMsg);
                        listener.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            // 此处是对应无法连接到服务器时的错误处理
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Every VolleyError ends here, including timeouts once the single retry is used
                // up.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                listener.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        // The signature is computed after all parameters, including service_name, are in the map,
        // so it covers exactly what is sent.
        String auth = EncryptionUtils.makeSignatureV3(parameters);
        request.setAuth(auth);
        // 设置超时20s，HTTP请求失败重试
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, 1, 1.0f));
        NetworkUtils.add(request);
    }

    public static String getErrorMsg(JSONObject response) {
        final JSONObject data = response.optJSONObject("data");
        final String errorMsg = data != null ? data.optString("msg", "") : "";
        return errorMsg;
    }

    /**
     * A caller-supplied "l" is kept; imei, android_id, origin_guid, guid and game_id are always
     * overwritten when set here.
     */
    private static void buildBaseParameters(Map<String, String> parameters) {
        Activity activity = ContextConstantUtils.getCurrentActivity();

        if (!parameters.containsKey("l")) {
            // 设置语言适配
            String language = DeviceUtils.getLanguage(Locale.getDefault());
            parameters.put("l", language);
        }
        // Device identifiers: IMEI when available, plus a GUID derived from Android ID + MAC address.
        String imei = DeviceUtils.getImei(activity);
        if (imei != null) {
            parameters.put("imei", imei);
        }

        String androidId = DeviceUtils.getAndroidId(activity);
        String macAddr = DeviceUtils.getMacAddress(activity);
        String guid;
        String originGuid;
        // Without an Android ID none of the android_id, origin_guid or guid keys is sent, even
        // when a MAC address is known.
        if (androidId != null) {
            if (macAddr != null) {
                // For example Android ID "a1" and MAC "m2" give origin "a1m2"; the guid comes from
                // local storage for that origin, and only the MD5 of the origin is sent, not the
                // raw text.
                originGuid = androidId + macAddr;
            } else {
                originGuid = androidId;
            }
            guid = LocalStorageUtils.retrieveOrCreateGuid(activity, originGuid);
            parameters.put("android_id", androidId);
            parameters.put("origin_guid", DeviceUtils.md5(originGuid));
            parameters.put("guid", guid);
        }

        String gameId = ContextConstantUtils.getGameId();
        // game_id is put even when getGameId() returns null.
        parameters.put("game_id", gameId);
    }

    /**
     * Like OnRequestListener, but the error callback also gets the response's "data" object.
     */
    public interface OnRequestListenerErrorDataReceived {
        void onSuccess(JSONObject data);

        void onErrorDataReceived(CGError error, JSONObject jsonObject);
    }

    /**
     * Works like requestUrl, except that it resolves the URL itself with the same rules as
     * request(), adds service_name before logging, and passes the error's data on.
     */
    public static void requestUrlErrorDataReceived(Map<String, String> parameters, boolean serverSide, OnRequestListenerErrorDataReceived listener) {
        buildBaseParameters(parameters);
        parameters.put("service_name", parameters.containsKey("method") ? parameters.get("method") : "passport-request");
        String url = ContextConstantUtils.IS_CHINA ? CGAccountUrlManager.getAccountPassportUrl(serverSide, parameters.get("method")) :
                (serverSide ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", url, parameters));
        CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            // 此处的 Response 是对应服务器响应的封装好的 jsonObject
            public void onResponse(JSONObject response) {
                try {
                    final int status = response.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        // Unlike requestUrl, getJSONObject throws when "data" is missing, so such
                        // a reply reaches onErrorDataReceived with FailedToParseAccountResponse
                        // instead of onSuccess(null).
                        listener.onSuccess(response.getJSONObject("data"));
                    } else {
                        final int errorType = response.getInt("error");
                        if (errorType == 9) {
                            // The locked-IP case carries no data object.
                            listener.onErrorDataReceived(CGError.IpStateLocked, null);
                            return;
                        }
                        final String errorMsg = getErrorMsg(response);
                        final CGError error = CGError.createUnKnowError(errorType, errorMsg);
                        // The error's data object is passed on as is and may be null.
                        JSONObject jsonObject = response.optJSONObject("data");
                        listener.onErrorDataReceived(error, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onErrorDataReceived(CGError.FailedToParseAccountResponse, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            // 此处是对应无法连接到服务器时的错误处理
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                // Connection failures carry no data object.
                listener.onErrorDataReceived(CGError.FailedToConnectToAccountServer, null);
            }
        });

        // Signed and queued with the same retry policy as in requestUrl, after all parameters are
        // added.
        String auth = EncryptionUtils.makeSignatureV3(parameters);
        request.setAuth(auth);
        // 设置超时20s，HTTP请求失败重试
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, 1, 1.0f));
        NetworkUtils.add(request);

    }
}
