/*
 * Holds the process-wide login session, built once by the static initializer. The initializer
 * prefers JSON saved under "account_session". Failing that, it moves a Java-serialized `CGSession`
 * stored under "session" into that JSON form, retrying the read with the `CGSessionOld` layout
 * when needed, and then wipes the old entry. A loaded session counts as cached and `Active` only
 * when both fpid and session key are non-empty. `toJsonString` writes the format that
 * `jsonConvertObject` reads back, and `save` stores it only while the session is active.
 */
package com.caltanix.sdk.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.json.JSONObject;

public class CGLoginSession extends CGSessionBase implements Proguard {
    private static final String LOG_TAG = "CGLoginSession";
    private static CGLoginSession instance = null;
    /**
     * These hold the objects deserialized during migration; the code only reads them inside the
     * static initializer.
     */
    private static CGSession sessionTmp = null;
    private static CGSessionOld sessionOldTmp = null;

    static {
        Context context = ContextConstantUtils.getActiveContext();
        String sessionStr = LocalStorageUtils.retrieve(context, "account_session", "");
        if (!TextUtils.isEmpty(sessionStr)) {
            // When JSON already exists, the serialized entry is dropped. This stops a later start
            // with empty JSON from migrating stale data over it.
            LocalStorageUtils.wipe(context, "session");
            // `jsonConvertObject` creates a new instance before parsing. A failure partway
            // therefore leaves the instance holding only the fields set before the failure.
            jsonConvertObject(sessionStr);
        }else{
            Object obj = LocalStorageUtils.readObject(context, "session");
            if (obj != null && obj instanceof CGSession) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession true");
                sessionTmp = (CGSession)obj;
                sessionStr = sessionTmp.toJsonString();
                // An empty fpid means the stored class did not deserialize into the current field
                // layout. The entry is re-read with the descriptor remapped to CGSessionOld.
                // Bytes that do not read in that layout either keep the first read's JSON.
                if (TextUtils.isEmpty(sessionTmp.getFpid())){
                    sessionOldTmp = (CGSessionOld)readObject(context, "session");
                    if (sessionOldTmp != null) {
                        sessionStr = sessionOldTmp.toJsonString();
                    }
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession fpid:" + sessionTmp.getFpid());
                jsonConvertObject(sessionStr);
                LocalStorageUtils.wipe(context, "session");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession fpid:" + sessionTmp.getFpid());
                // The migrated session is written as JSON whether or not it is active, unlike
                // `save`. The `instance` is non-null here because `jsonConvertObject` assigns it
                // before any parse step.
                LocalStorageUtils.save(context, "account_session", instance.toJsonString());
            }
        }
        // `instance` is still null only when "account_session" was empty and the "session" entry
        // was absent or not a `CGSession`.
        if (instance == null) {
            instance = new CGLoginSession();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance =null").build());
        } else {
            // For example, fpid "123" with an empty session key gives `fromCache` false and state
            // `Closed`.
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? State.Active : State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance !=null " + instance.isFromCache()+";"+instance.getState()).build());
        }
    }

    private CGLoginSession() {
        setFromCache(false);
        setState(State.Closed);
    }

    public static CGLoginSession getInstance() {
        return instance;
    }

    /**
     * An inactive session writes nothing, so the JSON saved earlier stays in storage unchanged.
     */
    @Override
    public void save() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save");
        if (isActive()) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "account_session", toJsonString());
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save isActive() true");
        }else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save isActive() false");
        }
    }

    @Override
    protected void clear() {
        super.clear();
    }

    /**
     * `getString` throws when "account_type", "fpid" or "session_key" is missing, and also when
     * "mobile" is present without "csc". The exception is caught and logged, and the instance
     * keeps whatever was set before it. Other keys are read only if present.
     */
    private static void jsonConvertObject(String sessionStr) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("jsonConvertObject").build());
            instance = new CGLoginSession();
            JSONObject json = new JSONObject(sessionStr);
            if (json.has("expire_on")) {
                instance.setExpireOn(json.getLong("expire_on"));
            }
            String accountType = json.getString("account_type");
            // Unknown or "UnKnown" text gives a null account type, not an exception.
            CGAccountType type = CGAccountType.fromString(accountType);
            instance.setAccountType(type);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("oldSession:" + accountType).build());
            instance.setFpid(json.getString("fpid"));
            instance.setSessionKey(json.getString("session_key"));
            if (json.has("email")) {
                instance.setEmail(json.getString("email"));
            }
            if (json.has("mobile")) {
                instance.setMobile(json.getString("mobile"));
                instance.setCsc(json.getString("csc"));
            }
            if (json.has("sns_id")) {
                instance.setSnsId(json.getString("sns_id"));
            }
            if (json.has("sns_platform")) {
                instance.setSnsPlatform(json.getString("sns_platform"));
            }
            if (json.has("sns_name")) {
                instance.setSnsName(json.getString("sns_name"));
            }
            if (json.has("sns_access_token")) {
                instance.setSnsAccessToken(json.getString("sns_access_token"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "jsonConvertObject error:" + e.getMessage());
        }
    }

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
            // The enum name is written, e.g. "Facebook", and `fromString` lowercases it when
            // reading back. A null type is written as "UnKnown".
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

    //使用旧版本CGSession 用类名称进行序列化、反序列化，如何类名称更改，读取会读不到
    private static Object readObject(Context context, String key) {
        // The method returns null if the context is null, the key is absent, or decoding or
        // deserializing throws. Exceptions are printed and swallowed.
        Object object = null;
        if (context == null) {
            return null;
        } else {
            try {
                String base64 = LocalStorageUtils.retrieve(context, key, null);
                if (base64 != null) {
                    // The stored value is Base64 text of the serialized bytes, decoded with the
                    // `DEFAULT` flags.
                    byte[] data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    ObjectInputStream ois = new CGLoginSession.HkObjectInputStream(bais);
                    object = ois.readObject();
                    ois.close();
                    bais.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return object;
        }
    }
    /**
     * This stream changes only the descriptor named `com.caltanix.sdk.account.CGSession`, which it
     * replaces with the local `CGSessionOld` descriptor so the stored fields load into that class.
     * All other descriptors pass through unchanged. Only `readObject` in this class uses it.
     */
    static class HkObjectInputStream extends ObjectInputStream {
        public HkObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
            if (resultClassDescriptor.getName().equals("com.caltanix.sdk.account.CGSession")) {
                resultClassDescriptor = ObjectStreamClass.lookup(CGSessionOld.class);
            }

            return resultClassDescriptor;
        }
    }
}
