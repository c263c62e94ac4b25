/*
 * Holds the SDK's process-wide static state and entry points. onCreate records the activity,
 * application and context, and registers lifecycle and network callbacks only once; install
 * depends on it having run, because it needs the current activity. install stores the settings,
 * fetches the config (trying the backup endpoint once if the main fetch fails), and onConfig then
 * stores the config params and finds each named module by reflection. A module is initialized at
 * once, or held until logUserLogin when it requires a login. Lifecycle, network and login events
 * go to each installed module, and the user reports become core tracking events through
 * CGDataControl.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: install from the SDK config, the modules it names, user reports and the
 * activity's lifecycle.
 */
public class CGSdk {
    private static final String LOG_TAG = "CGSdk";
    /**
     * Event type used for every core event this class traces.
     */
    public static final int EVENT_TYPE_CORE = 1;

    /**
     * Each path through install ends in one call to this listener, provided RequestHelper answers
     * each request once.
     */
    public interface OnInstallSdkListener {
        void onSuccess();

        void onError(CGError error);
    }

    /**
     * Set only after a config has been processed, even when some modules failed, and never set
     * back to false.
     */
    private static boolean sdkInstalled = false;
    /**
     * Makes repeated onCreate calls, such as for a recreated activity, register the callbacks only
     * once, on the first activity's Application.
     */
    private static boolean callbacksRegistered = false;
    /**
     * Read only when the main config fetch fails, so setConfigEndpointBackup must be called before
     * install's fetch fails.
     */
    private static String configEndpointBackup;
    // Installed modules by config name, and modules that wait for the first login.
    private static final List<BaseModule> modules = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the config order, so deferred modules are initialized in the order the
     * config listed them.
     */
    private static final Map<BaseModule, JSONObject> loginRequiredModules = new LinkedHashMap<>();

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextConstantUtils.setCurrentActivity(activity);
        ContextConstantUtils.setApplication(activity.getApplication());
        ContextConstantUtils.setCurrentContext(activity.getApplicationContext());
        if (!callbacksRegistered) {
            callbacksRegistered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            // Network changes are passed to the modules installed at that moment; modules added
            // later receive only the changes that follow.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        for (BaseModule module : installedModules()) {
                            module.netWorkConnection(true);
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        for (BaseModule module : installedModules()) {
                            module.netWorkConnection(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * The activity argument is not used; every installed module receives the result.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseModule module : installedModules()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the request code and the number of permissions; modules are not told.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "onRequestPermissionsResult requestCode:%d permissions:%d", requestCode, permissions != null ? permissions.length : 0));
    }

    /**
     * Fetches the SDK config (from the backup endpoint when the main one fails) and initializes
     * the modules it names.
     */
    public static void install(final CGSettings settings, final OnInstallSdkListener listener) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // Without onCreate there is no activity, and install fails at once with SdkNotInstall.
        if (activity == null) {
            listener.onError(CGError.SdkNotInstall);
            return;
        }
        // ContextConstantUtils is set up before the fetch so request parameters and later calls
        // can use the game id and key.
        ContextConstantUtils.initialize(activity, settings.getGameId(), settings.getGameKey());
        RuntimeConstantsUtils.setSettings(settings);
        fetchConfig(settings.getConfigEndpoint(), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                onConfig(data, listener);
            }

            @Override
            public void onError(final CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "config fetch failed: " + error.toJsonString());
                if (TextUtils.isEmpty(configEndpointBackup)) {
                    listener.onError(error);
                    return;
                }
                // Only one fallback attempt is made, and on failure the backup's error is
                // reported, not the main endpoint's.
                fetchConfig(configEndpointBackup, new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        onConfig(data, listener);
                    }

                    @Override
                    public void onError(CGError backupError) {
                        listener.onError(backupError);
                    }
                });
            }
        });
    }

    private static void fetchConfig(String endpoint, RequestHelper.OnRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // The config request is told apart only by method=sdk_config.
        params.put("method", "sdk_config");
        RequestHelper.requestUrl(params, endpoint, listener);
    }

    private static void onConfig(JSONObject data, OnInstallSdkListener listener) {
        if (data == null) {
            // Null data is reported as FailedToParseAccountResponse, the same error as an
            // unparsable account response.
            listener.onError(CGError.FailedToParseAccountResponse);
            return;
        }
        JSONObject params = data.optJSONObject("params");
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are stored as strings through optString: {"cn_media_channel_id": 12}
                // becomes "12", which getCnMediaChannelId later parses back to 12.
                ContextConstantUtils.setConfigParams(key, params.optString(key));
            }
        }
        JSONObject moduleConfigs = data.optJSONObject("modules");
        if (moduleConfigs != null) {
            for (Iterator<String> names = moduleConfigs.keys(); names.hasNext(); ) {
                String name = names.next().toLowerCase(Locale.ROOT);
                // Modules are found by convention, e.g. "advertising" is
                // com.caltanix.sdk.advertising.CGAdvertising.
                String className = String.format(Locale.ROOT, "com.caltanix.sdk.%s.CG%c%s", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
                // A null result is logged as not packaged and the module is skipped.
                BaseModule module = (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
                if (module == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "module not packaged: " + className);
                } else if (module.isUserLoginRequired()) {
                    // Modules that need a logged-in user wait here until logUserLogin initializes
                    // them.
                    loginRequiredModules.put(module, moduleConfigs.optJSONObject(name));
                } else {
                    initializeModule(module, moduleConfigs.optJSONObject(name));
                }
            }
        }
        sdkInstalled = true;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("SDK installed, modules: " + modules.size())
                .build());
        // The logged count includes only modules initialized so far, not deferred or failed ones.
        listener.onSuccess();
    }

    private static void initializeModule(BaseModule module, JSONObject config) {
        try {
            // A null config becomes an empty object, so initialize never receives null from here.
            module.initialize(config != null ? config : new JSONObject());
            // The contains check keeps a singleton module from being listed twice when it is
            // initialized again, such as after a second install.
            if (!modules.contains(module)) {
                modules.add(module);
            }
        } catch (Exception e) {
            // A module that throws is logged and left out of modules, so it gets no lifecycle,
            // network or login calls.
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "module initialize failed: " + module.getClass().getSimpleName());
        }
    }

    private static List<BaseModule> installedModules() {
        // Callers iterate over a copy, so a module added during the iteration, such as by a login,
        // cannot break the loop.
        return new ArrayList<>(modules);
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static void setConfigEndpointBackup(String endpoint) {
        configEndpointBackup = endpoint;
    }

    public static void setDebug(boolean debug) {
        LogUtil.setDebug(debug);
    }

    public static void logNewUser(String uid) {
        traceData("cg__new_user", userProperties(uid), EVENT_TYPE_CORE);
    }

    /**
     * Makes uid the current user; another player's removal state is cleared first.
     */
    public static void logUserLogin(String uid) {
        UserInfo user = ContextConstantUtils.getCurrentUser();
        if (user == null) {
            user = new UserInfo();
            ContextConstantUtils.setCurrentUser(user);
        }
        // TextUtils.equals accepts nulls: a first login after none (null to "42") clears the
        // removal state, while logging in "42" again keeps it.
        if (!TextUtils.equals(user.getUid(), uid)) {
            CGRemoveAccountManager.getInstance().logout();
        }
        user.setUid(uid);
        // Deferred modules are initialized before the loop below, so they receive this same login;
        // clearing the map afterwards keeps later logins from initializing them again.
        for (Map.Entry<BaseModule, JSONObject> entry : loginRequiredModules.entrySet()) {
            initializeModule(entry.getKey(), entry.getValue());
        }
        loginRequiredModules.clear();
        for (BaseModule module : installedModules()) {
            module.onUserLogin(uid);
        }
        // Traced after the modules have been told of the login.
        traceData("cg__user_login", userProperties(uid), EVENT_TYPE_CORE);
    }

    public static void logUserLogout() {
        // Traced before the uid is cleared, so the event carries the outgoing user's id.
        traceData("cg__user_logout", userProperties(ContextConstantUtils.getUserId()), EVENT_TYPE_CORE);
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().setUid(null);
        }
        CGRemoveAccountManager.getInstance().logout();
        for (BaseModule module : installedModules()) {
            module.onUserLogout();
        }
    }

    public static void startGameServer() {
        UserInfo user = ContextConstantUtils.getCurrentUser();
        JSONObject properties = userProperties(ContextConstantUtils.getUserId());
        try {
            // With no current user the value is null, which org.json's put treats as removing the
            // key, so the event is sent without server_id.
            properties.put("server_id", user != null ? user.getGameServerId() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        traceData("cg__start_game_server", properties, EVENT_TYPE_CORE);
    }

    private static JSONObject userProperties(String uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    public static void logUserInfoUpdate(UserInfo userInfo) {
        ContextConstantUtils.onUserInfoUpdate(userInfo);
    }

    public static void setGameUserData(GameUserData data) {
        // Null data is ignored without error.
        if (data == null) {
            return;
        }
        UserInfo info = new UserInfo();
        UserInfo current = ContextConstantUtils.getCurrentUser();
        // The paid flag is kept from the current user, and is false when there is none.
        info.update(data.getServerId(), data.getUserId(), data.getUserName(), data.getLevel(), data.getVipLevel(), current != null && current.isPaidUser());
        ContextConstantUtils.onUserInfoUpdate(info);
    }

    /**
     * The language becomes the default locale, so the "l" of the next request follows it.
     */
    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        // Locale.setDefault changes the default for the whole process, not only for the SDK.
        Locale.setDefault(language.getLocale());
    }

    public static int getCnMediaChannelId() {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing or
            // non-numeric param gives 0, while "12" gives 12.
            return Integer.parseInt(ContextConstantUtils.getConfigParams("cn_media_channel_id"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void traceData(String eventName, JSONObject properties, int eventType) {
        CGDataControl.traceData(eventName, properties, eventType);
    }

    public static void reportExceptionToCrashlytics(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Registered on the Application, so these fire for every activity in the app, not just the
     * launching one. Creation and state saving are ignored, and each other event goes to a copy of
     * the installed modules.
     */
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (BaseModule module : installedModules()) {
                module.onStart();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (BaseModule module : installedModules()) {
                module.onResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (BaseModule module : installedModules()) {
                module.onPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (BaseModule module : installedModules()) {
                module.onStop();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Any activity's destruction reaches every module, not only the launching activity's.
            for (BaseModule module : installedModules()) {
                module.onDestroy();
            }
        }
    };
}
