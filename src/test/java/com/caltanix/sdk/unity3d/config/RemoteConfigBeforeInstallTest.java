/*
 * Calls the config wrapper before any SDK install and checks that fetch, activate and
 * fetchAndActivate each answer with their fail callback, in call order, and that getConfigParam
 * returns null.
 */
package com.caltanix.sdk.unity3d.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Own class: the Firebase module must never have been installed in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigBeforeInstallTest {
    @Test
    public void callsFailAndParamsAreNullBeforeInstall() throws Exception {
        // A plain ArrayList checked with no idling: the test relies on the three fail messages
        // being delivered synchronously during the calls.
        List<String> messages = new ArrayList<>();
        CGConfigUnityWrapper.setDelegate(messages::add);
        CGConfigUnityWrapper.fetchConfig();
        CGConfigUnityWrapper.activateConfig();
        CGConfigUnityWrapper.fetchAndActivateConfig();
        String[] names = {"onFetchFail", "onActivateFail", "onFetchAndActivateFail"};
        assertEquals(names.length, messages.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], new JSONObject(messages.get(i)).getString("callbackFunctionName"));
        }
        assertNull(CGConfigUnityWrapper.getConfigParam("b"));
    }
}
