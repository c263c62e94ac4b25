// Stand-in for the AppLovin MAX SDK (its dependencies and native libraries can't load here): the SDK
// entry point, one per process, with initialization, targeting data and the mediation debugger.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final String VERSION = "1.0.0-standin";

    private static AppLovinSdk instance;

    private final AppLovinTargetingData targetingData = new AppLovinTargetingData();
    private volatile boolean initialized;
    private volatile boolean mediationDebuggerShown;

    public interface SdkInitializationListener {
        void onSdkInitialized();
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinTargetingData getTargetingData() {
        return targetingData;
    }

    public void initialize(String sdkKey, SdkInitializationListener listener) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(listener::onSdkInitialized);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void showMediationDebugger() {
        mediationDebuggerShown = true;
        System.out.println("AppLovin MAX " + VERSION + ": mediation debugger shown");
    }

    public boolean isMediationDebuggerShown() {
        return mediationDebuggerShown;
    }
}
