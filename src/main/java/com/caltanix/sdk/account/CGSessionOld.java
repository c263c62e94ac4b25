/*
 * Holds one process-wide account session that is restored from local storage when the class is
 * first loaded, or otherwise starts empty and sends a debug report. Callers fill the fields
 * through setters, save() writes the whole object to local storage under the "session" key, and
 * clear() wipes that entry and a stored email entry and resets the fields. toJsonString() turns
 * the session into a JSON string, leaving out mobile, csc, sns_id and the access token when they
 * are null. isFromCache tells whether the restored copy carried both an id and a session key.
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

public class CGSessionOld implements Serializable{
    /**
     * Java serialization checks this value when reading a stored object back, so changing it makes
     * sessions written by save() fail to load in the static block.
     */
    private static final long serialVersionUID = 7421096634182621219L;
    /**
     * The shared session; the static block always assigns it, falling back to a new empty object,
     * so getInstance() does not return null after class loading.
     */
    private static CGSessionOld instance;

    private static final String LOG_TAG = "CGSessionOld";
    private static final String KEY_SESSION = "session";

    static {
        // 尝试使用上次使用的session
        Object data = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        // Only a stored object of this class is accepted; nothing stored, or a value of another
        // type, leaves instance null so the fallback below creates a fresh session.
        if (data != null && data instanceof CGSessionOld) {
            instance = (CGSessionOld) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        }

        if (instance == null) { // 还是为null，就没有本地可用的session
            instance = new CGSessionOld();

            // 打点日志，instance是否能够正常使用
            CGNormalReportLog reportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance =null")
                    .build();
            LogUtil.terminal(reportLog);
        } else {
            // TextUtils.isEmpty treats null and "" alike, so a restored session counts as cached
            // only when both fpid and sessionKey hold text; a stored object missing either gets
            // false.
            instance.isFromCache = !TextUtils.isEmpty(instance.fpid) && !TextUtils.isEmpty(instance.sessionKey);
        }
    }

    private String fpid;
    private String sessionKey;
    private String email;
    private String mobile;
    private String csc;
    private CGAccountType accountType;
    private String snsPlatform;
    private String snsId;
    private String snsName;
    private String snsAccessToken;

    private long expireOn;
    private long firstLoginMillis;
    /**
     * This field is serialized with the others, but a restored value is replaced by the check in
     * the static block.
     */
    private boolean isFromCache = false;

    public static CGSessionOld getInstance() {
        return instance;
    }

    public CGSessionOld() {
    }

    /**
     * isActive() returns true here, so each call writes the whole object, including every field,
     * under KEY_SESSION.
     */
    protected void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION, this);
        }
    }

    /**
     * Removes the stored session and the "account_email" entry, then resets the in-memory fields;
     * firstLoginMillis is not reset and keeps its value.
     */
    protected void clear() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        mobile = null;
        csc = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        isFromCache = false;
    }

    protected boolean isOpened() {
        return true;
    }

    protected boolean isActive() {
        return true;
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCsc() {
        return csc;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public long getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    protected void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    @Override
    public String toString() {
        // Only fpid, session key and expiry are shown, so email, mobile and sns fields stay out of
        // this string.
        return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("fpid", fpid);
            jsonObject.put("session_key", sessionKey);
            jsonObject.put("email", email);
            // Mobile and csc go in as a pair only when mobile is set; a null csc becomes "" so the
            // csc key is still present.
            if (mobile != null) {
                jsonObject.put("mobile", mobile);
                jsonObject.put("csc", csc != null ? csc : "");
            }
            jsonObject.put("expire_on", expireOn);
            // A missing account type is sent as the string "UnKnown" instead of being left out.
            jsonObject.put("account_type", accountType != null ? accountType.name() : "UnKnown");
            jsonObject.put("sns_platform", snsPlatform);
            if (snsId != null) {
                // Sends the part after the first colon when the id has one: "abc:123" gives "123",
                // "a:b:c" gives "b", and "123" with no colon is sent whole.
                String[] sections = snsId.split(":");
                jsonObject.put("sns_id", sections.length > 1 ? sections[1] : snsId);
            }
            jsonObject.put("sns_name", snsName);
            if (snsAccessToken != null) {
                jsonObject.put("sns_access_token", snsAccessToken);
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setState(State s) {

    }

    enum State {
        Closed,
        Opened,
        Active,
    }
}
