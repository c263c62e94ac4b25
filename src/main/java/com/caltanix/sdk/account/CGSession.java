/*
 * Session holder that persists itself by Java serialization under the key "session", using the
 * current activity as context. The static initializer adopts that entry if it deserializes to a
 * `CGSession`, and otherwise starts an empty `Closed` session. The adopted session is marked
 * cached and `Active` only when fpid and session key are both non-empty. `toJsonString` produces
 * the JSON layout used by `CGLoginSession`, and its migration calls this method to turn a stored
 * `CGSession` into JSON.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.Serializable;

import org.json.JSONObject;

public class CGSession extends CGSessionBase implements Serializable {
    private static final String LOG_TAG = "CGSession";
    private static CGSession instance = null;
    /**
     * This must match the value in the stored bytes; otherwise Java deserialization rejects the
     * entry with `InvalidClassException`.
     */
    private static final long serialVersionUID = 7421096634182621219L;

    static {
        Object obj = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "session");
        if (obj != null && obj instanceof CGSession) {
            // The entry is deserialized a second time for this assignment; `obj` serves only the
            // type check.
            instance = (CGSession) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "session");
        }
        if (instance == null) {
            instance = new CGSession();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance =null")
                    .build());
        } else {
            // As in `CGLoginSession`, a session with either field empty loads as not cached and
            // `Closed`.
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? State.Active : State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance !=null " + instance.isFromCache()+";"+instance.getState()).build());
        }
    }

    private CGSession() {
        setFromCache(false);
        setState(State.Closed);
    }

    public static CGSession getInstance() {
        return instance;
    }

    @Override
    protected void save() {
        // Only an active session is written; an inactive one leaves the previous serialized entry
        // in place.
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), "session", this);
        }
    }

    @Override
    protected void clear() {
        super.clear();
    }

    /**
     * Same mapping as `CGLoginSession.toJsonString`. For example, an SNS id "fb:12345" becomes
     * "12345", and a null mobile omits both "mobile" and "csc". An exception returns an empty
     * string.
     */
    @Override
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("fpid", getFpid());
            json.put("session_key", getSessionKey());
            json.put("email", getEmail());
            if (getMobile() != null) {
                json.put("mobile", getMobile());
                json.put("csc", getCsc() != null ? getCsc() : "");
            }
            json.put("expire_on", getExpireOn());
            json.put("account_type", getAccountType() != null ? getAccountType().name() : "UnKnown");
            json.put("sns_platform", getSnsPlatform());
            if (getSnsId() != null) {

                String[] snsIdSplit = getSnsId().split(":");
                json.put("sns_id", snsIdSplit.length > 1 ? snsIdSplit[1] : getSnsId());
            }
            json.put("sns_name", getSnsName());
            if (getSnsAccessToken() != null) {
                json.put("sns_access_token", getSnsAccessToken());
            }
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


}
