/*
 * Drives the advertising module through the Unity wrapper under three configs in one test: before
 * any SDK install, with a MAX adapter that has no sdk key, and with deferred initialization.
 * installWith writes a games file holding the given advertising block and starts a PublisherServer
 * on it. It then points the backup config endpoint at that server, installs the sandbox SDK, and
 * waits for the core install success before stopping the server. The wrapper's singletons keep
 * their state across installs, so these steps must run in this order inside one method.
 */
package com.caltanix.sdk.advertising;

import static com.caltanix.sdk.advertising.AdvertisingTest.await;
import static com.caltanix.sdk.advertising.AdvertisingTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.unity3d.advertising.CGAdvertisingUnityWrapper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.stubserver.PublisherServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Advertising with other configs, served by a second stand-in server as the backup endpoint (primary down). */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingConfigTest {
    /**
     * Each test gets a fresh folder for the games file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Messages from the advertising wrapper; await removes the message it matches, and callbacks
     * may add while it iterates, hence CopyOnWriteArrayList.
     */
    private final List<String> msgs = new CopyOnWriteArrayList<>();
    /**
     * Messages from the core SDK wrapper, where install success is reported.
     */
    private final List<String> core = new CopyOnWriteArrayList<>();

    private void installWith(String advertising) throws IOException {
        File data = tmp.newFile();
        // Game 1001 carries the sandbox game key, so the server serves it to the sandbox install;
        // the advertising text is spliced in raw and must itself be valid JSON.
        Files.write(data.toPath(), ("{\"games\":{\"1001\":{\"key\":\"" + CGSettings.sandboxFactory().getGameKey()
                + "\",\"config\":{\"modules\":{\"advertising\":" + advertising + "}}}},\"accounts\":{}}").getBytes(StandardCharsets.UTF_8));
        // The port is read back from server.port() below rather than fixed here.
        PublisherServer server = PublisherServer.start(0, data.getPath());
        // Swaps the first ":digits/" of the sandbox endpoint for this server's port, e.g.
        // "…:8080/…" with port 51234 becomes "…:51234/…".
        CGSdkWrapper.setConfigEndPointBackUp(CGSettings.sandboxFactory().getConfigEndpoint().replaceFirst(":\\d+/", ":" + server.port() + "/"));
        CGSdkWrapper.install("sandbox");
        // The server must stay up until install succeeds, since install fetches the config from
        // it.
        await(core, "OnSdkInstallSuccess");
        server.stop();
    }

    /** One flow: the advertising singletons keep their state. */
    @Test
    public void installVariants() throws IOException {
        TestSupport.launch();
        CGSdkWrapper.setDelegate(core::add);
        CGAdvertisingUnityWrapper.setDelegate(msgs::add);
        // Installing advertising before any SDK install fails with SdkNotInstall.
        CGAdvertisingUnityWrapper.install();
        assertEquals(CGError.SdkNotInstall.getErrCode(), code(await(msgs, "onAdvertisingFail")));

        // No sdk key: init fails and MAX is not registered (a registered helper would answer the load itself).
        installWith("{\"adapters\":[\"max\"],\"max\":{\"send_data_to_bi\":true}}");
        assertEquals(CGError.AdInitError.getErrCode(), code(await(msgs, "onAdvertisingFail")));
        // Platform 4 is the one the MAX tests use; without an sdk key it stays uninstalled.
        assertFalse(CGAdvertisingUnityWrapper.isModuleInstalled(4));
        CGAdvertisingUnityWrapper.loadAd(4, 0, "unit-0");
        // With no helper registered, the load is answered by the wrapper with AdInitError.
        assertEquals(CGError.AdInitError.getErrCode(), code(await(msgs, "onAdFailedToLoad")));

        // Deferred init; adapter names in any case; an adapter without a helper class is skipped alone.
        installWith("{\"adapters\":[\"admob\",\"MAX\"],\"admob\":{},\"max\":{\"sdk_key\":\"k\"},\"disauto_initialization_enable\":true}");
        // Runs any posted work, so an empty msgs list shows that the deferral flag held init back.
        ShadowLooper.idleMainLooper();
        assertFalse(CGAdvertisingUnityWrapper.isModuleInstalled(4));
        assertTrue(msgs.isEmpty());
        // The explicit install runs the deferred init: admob is skipped, and MAX initializes
        // although its name is given as "MAX".
        CGAdvertisingUnityWrapper.install();
        assertEquals("MaxAd", await(msgs, "onAdvertisingInited").get("advertisingPlatform").getAsString());
        assertTrue(CGAdvertisingUnityWrapper.isModuleInstalled(4));
    }
}
