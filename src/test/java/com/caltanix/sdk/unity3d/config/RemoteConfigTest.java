/*
 * Tests the Unity config wrapper over Firebase Remote Config after a full SDK install. Before each
 * test, Remote Config is reset and the app is launched and installed. answer clears the messages,
 * runs one wrapper call, idles until a reply arrives and requires exactly one. The published
 * template adds daily_reward and event_banner_enabled and sets b to "published", while the system
 * property firebase.remoteconfig.template can point the fetch at another file.
 */
package com.caltanix.sdk.unity3d.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.TestSupport;
import com.caltanix.stubserver.PublisherServer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void server() {
        // Started once for the class; the returned server is not kept.
        PublisherServer.start();
    }

    @Before
    public void install() {
        FirebaseRemoteConfig.getInstance().reset(); // each test starts from a fresh app's Remote Config
        // The first message of launch and install must be the install success.
        assertTrue(TestSupport.launchAndInstall().get(0).contains("OnSdkInstallSuccess"));
        CGConfigUnityWrapper.setDelegate(messages::add);
    }

    /** Runs a wrapper call and returns the one Unity message it answers with. */
    private JSONObject answer(Runnable call) throws Exception {
        // Clearing first makes the size check below count only this call's replies.
        messages.clear();
        call.run();
        assertTrue(TestSupport.idleUntil(() -> !messages.isEmpty()));
        // A second callback for the same call fails the test.
        assertEquals(1, messages.size());
        return new JSONObject(messages.get(0));
    }

    private String name(Runnable call) throws Exception {
        return answer(call).getString("callbackFunctionName");
    }

    @Test
    public void templateSetsDefaults() throws Exception {
        assertEquals("onConfigTemplateSuccessful", name(() -> CGConfigUnityWrapper.setConfigTemplate("{\"a\":1,\"b\":\"x\"}")));
        // Template defaults can be read before any fetch.
        assertEquals("x", CGConfigUnityWrapper.getConfigParam("b"));
        // Not wrapped in braces: only logged, the defaults stay.
        messages.clear();
        CGConfigUnityWrapper.setConfigTemplate("b=y");
        // Idles the looper so any posted reply would already be queued before checking that none
        // came.
        ShadowLooper.idleMainLooper();
        assertTrue(messages.isEmpty());
        assertEquals("x", CGConfigUnityWrapper.getConfigParam("b"));
    }

    @Test
    public void fetchAndActivateServePublishedValues() throws Exception {
        name(() -> CGConfigUnityWrapper.setConfigTemplate("{\"a\":1,\"b\":\"x\"}"));
        assertEquals("onFetchSuccessful", name(CGConfigUnityWrapper::fetchConfig));
        // Fetching alone leaves active values unchanged, so b still reads the template default.
        assertEquals("x", CGConfigUnityWrapper.getConfigParam("b"));
        JSONObject activated = answer(CGConfigUnityWrapper::activateConfig);
        assertEquals("onActivateSuccessful", activated.getString("callbackFunctionName"));
        // The activate message ends with the activation result, here true.
        assertTrue(activated.getString("message").endsWith("true"));
        assertEquals("published", CGConfigUnityWrapper.getConfigParam("b"));
        assertEquals("onFetchAndActivateSuccessful", name(CGConfigUnityWrapper::fetchAndActivateConfig));
    }

    @Test
    public void allParamsAreDefaultsAndActiveValuesAsStrings() throws Exception {
        name(() -> CGConfigUnityWrapper.setConfigTemplate("{\"a\":1,\"b\":\"x\"}"));
        name(CGConfigUnityWrapper::fetchAndActivateConfig);
        JSONObject all = new JSONObject(CGConfigUnityWrapper.getAllConfigParams());
        // Four keys: a and b from the template plus the two published ones; published b overrides
        // the default, and values come back as strings, so 1 reads "1".
        assertEquals(4, all.length());
        assertEquals("1", all.get("a"));
        assertEquals("published", all.get("b"));
        assertEquals("100", all.get("daily_reward"));
        assertEquals("true", all.get("event_banner_enabled"));
    }

    @Test
    public void unreadablePublishedTemplateFailsTheFetch() throws Exception {
        // Points the fetch at a file that does not exist; the fail message's error names it.
        System.setProperty("firebase.remoteconfig.template", "stubs/missing.json");
        try {
            JSONObject failed = answer(CGConfigUnityWrapper::fetchConfig);
            assertEquals("onFetchFail", failed.getString("callbackFunctionName"));
            assertTrue(failed.getString("error").contains("missing.json"));
        } finally {
            // Cleared in finally so other tests fetch the default template.
            System.clearProperty("firebase.remoteconfig.template");
        }
    }
}
