/*
 * Runs the SDK install against a closed sandbox port and then against stub backup servers,
 * checking the first message the Unity delegate receives each time. The install helper sets any
 * backup endpoint, clears the list, starts the install and waits for that message.
 */
package com.caltanix.sdk;

import static org.junit.Assert.*;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.stubserver.PublisherServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The sandbox port stays closed here: the primary config endpoint fails. */
@RunWith(RobolectricTestRunner.class)
public class CoreInstallFailTest {
    private static String install(List<String> messages, PublisherServer backup) throws Exception {
        if (backup != null) {
            CGSdkWrapper.setConfigEndPointBackUp("http://127.0.0.1:" + backup.port() + "/config");
        }
        messages.clear();
        CGSdkWrapper.install("sandbox");
        assertTrue(TestSupport.idleUntil(() -> !messages.isEmpty()));
        JSONObject answer = new JSONObject(messages.get(0));
        // Returns the callback name plus the error message, with nothing after the space when
        // there is no error, so a success reads "OnSdkInstallSuccess ".
        return answer.getString("callbackFunctionName") + " " + new JSONObject(answer.optString("error", "{}")).optString("message");
    }

    @Test
    public void serverDownUnknownGameAndBackupEndpoint() throws Exception {
        TestSupport.launch();
        // A thread-safe list, since the delegate may append from another thread while idleUntil
        // polls it.
        List<String> messages = new CopyOnWriteArrayList<>();
        CGSdkWrapper.setDelegate(messages::add);
        assertEquals("OnSdkInstallError " + CGError.FailedToConnectToAccountServer.getErrMsg(), install(messages, null));
        assertFalse(CGSdkWrapper.isSdkInstalled());
        assertThrows(IllegalArgumentException.class, () -> CGSdkWrapper.setConfigEndPointBackUp(""));
        File noGames = File.createTempFile("nogames", ".json");
        Files.write(noGames.toPath(), "{\"games\":{},\"accounts\":{}}".getBytes());
        // The server is started with port 0 and the helper reads its actual port back through
        // port(); a game list with no entries makes the install fail with "unknown game".
        assertEquals("OnSdkInstallError unknown game", install(messages, PublisherServer.start(0, noGames.getPath())));
        assertEquals("OnSdkInstallSuccess ", install(messages, PublisherServer.start(0, "stubs/server-data.json")));
        assertTrue(CGSdkWrapper.isSdkInstalled());
    }
}
