package com.caltanix.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of the SDK modules that CGSdk finds by name and initializes from the SDK config. The
 * lifecycle hooks do nothing unless a module overrides them.
 */
public abstract class BaseModule {
    /**
     * Left to subclasses; the base class never sets it.
     */
    protected boolean moduleInitialized = false;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void netWorkConnection(boolean isConnect) {
    }

    /**
     * Returning true makes CGSdk hold the module back and initialize it at the first logUserLogin
     * instead of at install.
     */
    public boolean isUserLoginRequired() {
        return false;
    }
}
