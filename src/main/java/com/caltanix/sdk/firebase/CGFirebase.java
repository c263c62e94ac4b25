/*
 * Sets up the Firebase module from an options object. Its "adapters" array lists helper names, and
 * each name is resolved to a helper singleton by reflection. That helper is initialized with the
 * sub-object stored under the same lowercased name, then kept in a map. Afterwards each lifecycle
 * callback is passed on to every stored helper. A failing adapter stops the loop: helpers stored
 * before it stay active, but moduleInitialized is left false.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGFirebase extends BaseModule {
    private static final String LOG_TAG = CGFirebase.class.getSimpleName();
    /**
     * Joins the literal with the integer 0, giving "7.0.35.0.0", which is used only in the startup
     * log line.
     */
    private static final String SUB_MODULE_VERSION = String.format(
            Locale.getDefault(),
            "%s.%s",
            "7.0.35.0",
            0
    );

    private static final CGFirebase instance = new CGFirebase();
    /**
     * Keyed by the lowercased adapter name, so a repeated name replaces the earlier entry. Only
     * initialize fills it, so lifecycle callbacks that arrive before initialize do nothing.
     */
    private Map<String, BaseFirebaseHelper> firebaseHelpers = new HashMap<>();


    private static CGLogUtil mLogUtil = new CGLogUtil("firebase",LOG_TAG);

    private CGFirebase() {}

    public static CGFirebase getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject options) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG,SUB_MODULE_VERSION))
                .build());

        try {
            // Throws JSONException if "adapters" is missing; the catch below absorbs it.
            JSONArray adapters = options.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                // The lowercased name is also the options key, so adapter "RemoteConfig" reads
                // options.getJSONObject("remoteconfig") and fails if that object is absent.
                String helperStr = adapters.getString(i).toLowerCase(Locale.ROOT);
                JSONObject helperOptions = options.getJSONObject(helperStr);
                BaseFirebaseHelper helper = this.getHelper(helperStr);
                // The helper is stored only after its initialize returns, so a helper that throws
                // is never called back by the lifecycle methods.
                helper.initialize(helperOptions);
                firebaseHelpers.put(helperStr, helper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Enabled helpers: " + this.firebaseHelpers.keySet())
                    .build());
            // Reached only when every listed adapter resolved and initialized; an empty adapters
            // array also reaches it.
            this.moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("firebase Module initialize failed")
                    .build());
        }
    }

    /**
     * Builds the helper class name from the adapter name, e.g. "remoteconfig" gives
     * com.caltanix.sdk.firebase.remoteconfig.CGRemoteconfigHelper. The class must expose a
     * static getInstance returning a BaseFirebaseHelper. An empty name throws on charAt(0).
     */
    private BaseFirebaseHelper getHelper(String adapterString)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        adapterString = adapterString.toLowerCase(Locale.getDefault());
        String helperClassName = String.format(
                Locale.getDefault(),
                "com.caltanix.sdk.firebase.%s.CG%c%sHelper",
                adapterString,
                Character.toUpperCase(adapterString.charAt(0)),
                adapterString.substring(1));
        // The cast throws ClassCastException if the object returned is not a BaseFirebaseHelper.
        return (BaseFirebaseHelper) ReflectionUtils.invokeStaticMethod(helperClassName, "getInstance", null);
    }

    @Override
    public void onStart() {
        // HashMap iteration order is not defined, so helpers receive lifecycle calls in no
        // guaranteed order.
        for (String adapterName : this.firebaseHelpers.keySet()){
            this.firebaseHelpers.get(adapterName).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String adapterName : this.firebaseHelpers.keySet()){
            this.firebaseHelpers.get(adapterName).onStop();
        }   }

    @Override
    public void onPause() {
        for (String adapterName : this.firebaseHelpers.keySet()){
            this.firebaseHelpers.get(adapterName).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String adapterName : this.firebaseHelpers.keySet()){
            this.firebaseHelpers.get(adapterName).onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String adapterName : this.firebaseHelpers.keySet()){
            this.firebaseHelpers.get(adapterName).onActivityResult(requestCode, resultCode, data);
        }
    }

}
