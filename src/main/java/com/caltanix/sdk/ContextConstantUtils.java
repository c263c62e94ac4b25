/*
 * Holds process-wide SDK state in static fields: game id and key, the current user, weak
 * references to the current activity and context, string config, request headers and a pool of
 * shared values. initialize sets up the user and activity and saves the game id through
 * LocalStorageUtils. onUserInfoUpdate depends on that user already existing, and it saves the
 * server id, level and VIP level under the KEY_RECENTLY_* names. Context lookups fall back in a
 * fixed order: the stored Application, then one found by reflection on framework classes, then the
 * stored context, then the activity. Request headers are reloaded from local storage when none are
 * held.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ContextConstantUtils {

    private static final String LOG_TAG = "ContextConstantUtils";
    private static final String SDK_VERSION = "7.0.35.0";

    /**
     * These strings are LocalStorageUtils keys; initialize and onUserInfoUpdate write the game id,
     * server id, level and VIP level under them.
     */
    public static final String KEY_TOKEN = "CONTEXT_UTILS_TOKEN";
    public static final String KEY_SENDER_ID = "CONTEXT_UTILS_SENDER_ID";
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";

    /**
     * Starts as an empty map, and setConfigParams rebuilds it if it is ever null.
     */
    private static HashMap<String, String> configHashMap = new HashMap<>();
    public static String gameId;
    public static String gameKey;
    public static Intent onNewIntent = null;
    private static String externalIp;
    private static Boolean isAppInForeground;
    private static Application application;
    private static UserInfo currentUser;
    /**
     * Weak references let the activity and context be garbage collected, so the getters can return
     * null after that happens.
     */
    private static WeakReference<Activity> currentActivity;
    private static WeakReference<Context> mContext;

    /**
     * Request codes that tell activity results apart; the seven values 991 to 997 are all
     * distinct.
     */
    public static final int IMAGE_PICKER_CODE = 992;
    public static final int IMAGE_CROP_CODE = 993;
    public static final int IMAGE_CAMERA_CODE = 994;
    public static final int IMAGE_FACEBOOK_SHARE = 995;
    public static final int OPEN_GALLERY = 996;
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE = 991;
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST = 997;

    public static final String AD_MAX_KEYWORDS = "ad_max_keywords" ;

    public static final String DISABLE_B2B_AD_UNIT_IDS="disable_b2b_ad_unit_ids";

    public static final String AD_TOPON_KS_CONTROLLER ="AD_TOPON_KS_CONTROLLER";
    public static final String AD_TOPON_CSJ_CONTROLLER ="AD_TOPON_CSJ_CONTROLLER";
    public static final String AD_TOPON_GDT_CONTROLLER ="AD_TOPON_GDT_CONTROLLER";
    public static final String AD_TOPON_SIGMOB_CONTROLLER ="AD_TOPON_SIGMOB_CONTROLLER";

    public static final String PROMOTION_APPLICABLE="promotion_applicable";

    public static final String VERSION_SIGNATURE_KEY = "publishing_mode";
    public static final String SHOW_PRIVACYPOLICY = "show_privacypolicy";
    public static final String USER_PRIVACY_PROTOCOL = "privacy_policy_url";
    public static final String USER_SERVER_PROTOCOL = "terms_of_service_url";
    /**
     * These are mutable defaults, so code can replace the URLs at runtime.
     */
    public static String USER_PRIVACY_PROTOCOL_URL = "http://www.publisher.example/privacy-policy/";
    public static String USER_SERVER_PROTOCOL_URL = "https://www.publisher.example/terms-of-service/";
    public static boolean IS_CHINA = false;
    public static boolean IS_MEDIA_CN = false;
    public static boolean IS_VERSION_SIGNATURE = false;
    public static boolean isShowPrivacyWindow = false;
    public static String country_code="";
    public static boolean IS_OFFLINE_GAMES = false;

    public static final String ANTI_CACHE_IMGPATH = "Anti_Cache_ImgPath";
    public static final String ANTI_NATIVE_IMGNAME = "Anti_Native_ImgName";

    private static boolean isIdCardVerify;
    public static String unitySdkVersion;
    private static String acc = "APA";
    private static boolean isOffLineMode;
    private static JSONObject fpcsToolsConfig;
    private static HashMap<String, String> requestHeaderHM;
    private static String ddcommonWebConfig;
    private static HashMap<String, Object> commonParamsPool;
    public static String fpcsFileName = "";

    public static void initialize(Activity activity, String gameId, String gameKey) {
        // Replaces any earlier user with a fresh UserInfo, so user details from a previous call
        // are dropped.
        currentUser = new UserInfo();
        currentActivity = new WeakReference<>(activity);
        ContextConstantUtils.gameId = gameId;
        ContextConstantUtils.gameKey = gameKey;
        LocalStorageUtils.save(activity, KEY_RECENTLY_GAMEID, gameId);
    }

    public static String getConfigParams(String key) {
        // Returns null for a key that was never set; the "" result occurs only if the map itself
        // is null.
        if (configHashMap != null) {
            return configHashMap.get(key);
        }

        return "";
    }

    public static void setConfigParams(String key, String value) {
        if (configHashMap == null) {
            configHashMap = new HashMap<String, String>();
        }
        configHashMap.put(key, value);
    }

    public static boolean isIdCardVerify() { return isIdCardVerify; }

    public static void setIsIdCardVerify(boolean isIdCardVerify) { ContextConstantUtils.isIdCardVerify = isIdCardVerify; }

    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextConstantUtils.externalIp = externalIp;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean isInForeground) {
        isAppInForeground = isInForeground;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static Activity getCurrentActivity() {
        // Returns null both before any activity is set and after the referenced activity has been
        // collected.
        return (currentActivity != null) ? currentActivity.get() : null;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static String getUserId() {
        // Returns "" when there is no user or the uid is null or empty.
        return (getCurrentUser() != null && !TextUtils.isEmpty(getCurrentUser().getUid())) ? getCurrentUser().getUid() : "";
    }

    public static void setApplication(Application application) {
        ContextConstantUtils.application = application;
    }

    public static Application getApplication() {
        // Falls back to the reflective lookup each time no Application has been set, and does not
        // store what it finds.
        return (application != null) ? application : getCurApplication();
    }
    public static void setUnitySdkVersion(String version) { ContextConstantUtils.unitySdkVersion = version ; }
    public static String getSdkVersion() {
        if(!TextUtils.isEmpty(unitySdkVersion)) {
            return String.format("U%s", unitySdkVersion);
        }
        return SDK_VERSION;
    }

    public static void setAcc(String acc){
        ContextConstantUtils.acc = acc;
    }

    public static String getAcc(){
        return acc;
    }

    public static boolean isOffLineMode () {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextConstantUtils.isOffLineMode = isOffLineMode;
    }

    public static void setFpcsToolsConfig(JSONObject fpcsToolsConfig) {
        ContextConstantUtils.fpcsToolsConfig = fpcsToolsConfig;
    }

    public static JSONObject getFpcsToolsConfig() {
        return fpcsToolsConfig;
    }

    public static void setDdcommonWebConfig(String ddcommonWebConfig) {
        ContextConstantUtils.ddcommonWebConfig = ddcommonWebConfig;
    }

    public static String getDdcommonWebConfig() {
        return ContextConstantUtils.ddcommonWebConfig;
    }

    public static HashMap<String, String> getRequestHeader() {
        // Reloads from local storage only when nothing is held. A stored "cg_seid" value is placed
        // under the header name "cg-seid" and kept for later calls.
        if(requestHeaderHM == null || requestHeaderHM.size() <= 0) {
            String seidInHeader = LocalStorageUtils.retrieve(getCurrentActivity(), "cg_seid", null);
            if (!TextUtils.isEmpty(seidInHeader)) {
                HashMap<String, String> header = new HashMap<>();
                header.put("cg-seid", seidInHeader);
                setRequestHeaderHM(header);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getRequestHeader from local");
            }
        }

        // When nothing was loaded, callers get a new empty map that is not stored, so changes to
        // it are lost.
        return requestHeaderHM != null ? requestHeaderHM : new HashMap<>();
    }

    public static void setRequestHeaderHM(HashMap<String, String> requestHeaderHM) {
        // Null or empty maps are ignored, so once headers are set they cannot be cleared through
        // this setter.
        if (requestHeaderHM != null && requestHeaderHM.size() > 0) {
            ContextConstantUtils.requestHeaderHM = requestHeaderHM;
        }
    }

    public static void setCurrentContext(Context c) {
        mContext = new WeakReference<>(c);
    }

    public static Context getCurrentContext() {
        return mContext != null ? mContext.get() : null;
    }

    public static Context getActiveContext() {
        // getApplication already falls back to reflection, so the later branches run only when
        // both the stored and the reflected Application are null.
        if (getApplication() != null) {
            return getApplication();
        } else if (mContext != null && mContext.get() != null) {
            return mContext.get();
        } else if (getCurrentActivity() != null) {
            return getCurrentActivity();
        } else {
            return null;
        }
    }

    /**
     * Updates the current user info and stores the recent server id, level and VIP level.
     */

    public static void onUserInfoUpdate(UserInfo info) {
        if (info != null) {
            // Calls update on the existing user, so initialize or setCurrentUser must have run
            // first; the saved values are read back from that user after the update.
            getCurrentUser().update(info.getGameServerId(), info.getGameUserId(), info.getGameUserName(), info.getLevel(), info.getVipLevel(), info.isPaidUser());
            LocalStorageUtils.save(getCurrentActivity(), KEY_RECENTLY_SERVERID, getCurrentUser().getGameServerId());
            LocalStorageUtils.save(getCurrentActivity(), KEY_RECENTLY_LEVEL, getCurrentUser().getLevel());
            LocalStorageUtils.save(getCurrentActivity(), KEY_RECENTLY_VIPLEVEL, getCurrentUser().getVipLevel());
        }

        // The log entry is written even when info is null and nothing was changed.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("User information updated ").build());
    }

    private static Application getCurApplication() {
        Application app = null;
        try {
            // Tries ActivityThread.currentApplication first, then AppGlobals.getInitialApplication
            // if that returns null. Both are hidden framework methods, so any exception is caught
            // and null is returned.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = activityThread.getDeclaredMethod("currentApplication");
            currentApplicationMethod.setAccessible(true);
            app = (Application) currentApplicationMethod.invoke(null);
            if (app == null) {
                Class<?> staticApp = Class.forName("android.app.AppGlobals");
                Method method = staticApp.getDeclaredMethod("getInitialApplication");
                method.setAccessible(true);
                app = (Application) method.invoke(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app;
    }

    public static void setNormalKV(String key, Object value) {
        // The pool is created on first write; getNormalKV treats a missing pool the same as a
        // missing key.
        if (commonParamsPool == null){
            commonParamsPool = new HashMap<>();
        }
        String logStr = "[CG-BASE-FUNC] setNormalKV："+ key + "--"+value;
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, logStr);
        commonParamsPool.put(key,value);
        String logStrPut = "[CG-BASE-FUNC] setNormalKV commonParamsPool："+ key + "--"+commonParamsPool.get(key);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, logStrPut);
    }

    public static Object getNormalKV(String key) {
          // A key stored with a null value also returns null, but it takes the else branch and is
          // logged with its value instead of as "-- null".
          if (commonParamsPool==null||!commonParamsPool.containsKey(key)){
              String logStrNull = "[CG-BASE-FUNC] getNormalKV commonParamsPool："+ key + "-- null";
              LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, logStrNull);
              return null;
          }else{
              Object value = commonParamsPool.get(key);
              String logStr = "[CG-BASE-FUNC] getNormalKV commonParamsPool："+ key + "--"+value;
              LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, logStr);
              return value;
          }
    }
}
