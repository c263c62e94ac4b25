/*
 * Records each lifecycle, login, activity-result and network callback the SDK makes as a short
 * string in the calls list, so tests can assert which ones arrived and in what order. initialize
 * stores the config's string form, and isUserLoginRequired returning true puts the module behind
 * login.
 */
package com.caltanix.sdk.probe;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/** Test module "probe", found by CGSdk's convention: waits for login, records its calls. */
public class CGProbe extends BaseModule {
    /**
     * Static, so entries from every test in the JVM accumulate here until a test clears the list.
     */
    public static final CopyOnWriteArrayList<String> calls = new CopyOnWriteArrayList<>();
    /**
     * An eager singleton: getInstance always returns this one object.
     */
    private static final CGProbe instance = new CGProbe();

    public static CGProbe getInstance() { return instance; }

    public void initialize(JSONObject config) { calls.add("init " + config); }

    public boolean isUserLoginRequired() { return true; }

    public void onStart() { calls.add("start"); }

    public void onStop() { calls.add("stop"); }

    public void onPause() { calls.add("pause"); }

    public void onResume() { calls.add("resume"); }

    public void onDestroy() { calls.add("destroy"); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }

    public void onUserLogin(String uid) { calls.add("login " + uid); }

    public void onUserLogout() { calls.add("logout"); }

    public void netWorkConnection(boolean isConnect) { calls.add("net " + isConnect); }
}
