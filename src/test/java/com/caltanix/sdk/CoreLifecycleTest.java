/*
 * Checks that a module named "probe", added to the stub server's config, is initialized with its
 * config object. It then checks that the module receives, in order, the user login, the activity
 * lifecycle steps, network changes, an activity result and the logout. A class-level setup
 * rewrites the config before the stub server starts. The single test drives a Robolectric activity
 * and compares the probe's recorded call list with one expected string.
 */
package com.caltanix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.caltanix.launchactivity.DDUnityLaunchActivity;
import com.caltanix.sdk.probe.CGProbe;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.stubserver.PublisherServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The config here also names the test module "probe" (probe.CGProbe). */
@RunWith(RobolectricTestRunner.class)
public class CoreLifecycleTest {
    @BeforeClass
    public static void server() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server-data.json")));
        File file = File.createTempFile("probe", ".json");
        // The regex matches the opening of the "modules" object, with any whitespace around the
        // colon, and replaceFirst inserts the probe entry as its first member. The probe's
        // expected init argument is therefore {"k":1}.
        Files.write(file.toPath(), data.replaceFirst("\"modules\"\\s*:\\s*\\{", "\"modules\": {\"probe\": {\"k\":1},").getBytes());
        // The property must point at the rewritten temp file before the stub server starts, so
        // that the server reads this config.
        System.setProperty("stub.server.data", file.getPath());
        PublisherServer.start();
    }

    @Test
    public void lifecycleNetworkAndResultsReachModules() {
        ActivityController<DDUnityLaunchActivity> c = Robolectric.buildActivity(DDUnityLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        CGSdkWrapper.install("sandbox");
        assertTrue(TestSupport.idleUntil(CGSdkWrapper::isSdkInstalled));
        // Right after install the probe is expected to have recorded nothing, yet the final list
        // begins with init, so the init call must arrive after this check.
        assertEquals("[]", CGProbe.calls.toString());
        CGSdkWrapper.logUserLogin("u1");
        // The restart-then-resume steps show up in the expected list as "start, resume", after the
        // "pause, stop" from the first two calls.
        c.pause().stop().restart().resume();
        ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network callback the activity's ConnectivityManager holds is sent a loss and then
        // an availability, with a null network, which is expected as "net false, net true".
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(null);
            cb.onAvailable(null);
        }
        // Request code 7 is expected to reach the probe as "result 7".
        CGSdk.onActivityResult(c.get(), 7, 0, null);
        CGSdkWrapper.logUserLogout();
        c.pause().stop().destroy();
        assertEquals("[init {\"k\":1}, login u1, pause, stop, start, resume, net false, net true, result 7, logout, pause, stop, destroy]",
                CGProbe.calls.toString());
    }
}
