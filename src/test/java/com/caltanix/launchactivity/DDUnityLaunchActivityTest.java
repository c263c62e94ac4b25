/*
 * Runs Robolectric tests on the Unity launch activity: each test starts it through
 * TestSupport.launch and checks one behavior. These are the display mode it requests, the activity
 * and context it registers with ContextConstantUtils, and forwarding of activity results to
 * CGSdk's modules. Permission-result logging, notification permission, the manifest version code
 * and the Adjust attribution getters are checked too.
 */
package com.caltanix.launchactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DDUnityLaunchActivityTest {

    /**
     * Registers one display mode per rate, with ids 1, 2, 3 and so on at a fixed 1080 by 2400,
     * launches the activity and returns the mode id its window asks for.
     */
    private static int modeChosenAtLaunch(float... rates) {
        Display.Mode[] modes = new Display.Mode[rates.length];
        for (int i = 0; i < rates.length; i++) {
            modes[i] = new Display.Mode(i + 1, 1080, 2400, rates[i]);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return TestSupport.launch().getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void launchSetsSdkActivityAndRequestsFirstFastestMode() {
        // Rates 60, 90, 120, 120 and 30 get ids 1 to 5; 120 is fastest and first appears as id 3,
        // so a tie goes to the earlier mode.
        assertEquals(3, modeChosenAtLaunch(60, 90, 120, 120, 30));
        Activity activity = ContextConstantUtils.getCurrentActivity();
        assertTrue(activity instanceof DDUnityLaunchActivity);
        assertSame(activity.getApplicationContext(), ContextConstantUtils.getCurrentContext());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noModeAbove60RequestsZeroAndBroughtToFrontLaunchFinishes() {
        // With only 60 and 50 the expected id is 0, which in the window attributes means no
        // preferred mode.
        assertEquals(0, modeChosenAtLaunch(60, 50));

        // A launcher intent flagged BROUGHT_TO_FRONT makes a second instance, which should finish
        // itself at create yet still become the current activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        Activity extra = Robolectric.buildActivity(DDUnityLaunchActivity.class, intent).create().get();
        assertTrue(extra.isFinishing());
        assertSame(extra, ContextConstantUtils.getCurrentActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultsReachInstalledModulesAndPermissionResultIsLogged() throws Exception {
        DDUnityLaunchActivity activity = TestSupport.launch();
        List<Integer> seen = new ArrayList<>();
        // CGSdk keeps its modules in a private static list, reached by reflection so the test can
        // add a module that records what it receives.
        Field modules = CGSdk.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((List<BaseModule>) modules.get(null)).add(new BaseModule() {
            @Override
            public void initialize(JSONObject config) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add(requestCode);
                seen.add(resultCode);
            }
        });
        Intent request = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(request, 7);
        // Delivers a result for request code 7; the module should see 7 and then RESULT_OK, in
        // that order.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(7, Activity.RESULT_OK), seen);

        // Debug output is turned on first, as LogUtil prints non-error lines only in debug mode.
        CGSdk.setDebug(true);
        activity.onRequestPermissionsResult(9, new String[]{"android.permission.CAMERA"}, new int[]{0});
        // The expected message counts the permissions array, here one entry for request code 9.
        assertTrue(ShadowLog.getLogsForTag("CGSdk").stream()
                .anyMatch(log -> log.msg.contains("requestCode:9 permissions:1")));
    }

    @Test
    public void notificationPermissionFollowsAppSetting() {
        DDUnityLaunchActivity activity = TestSupport.launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow's app-level notification switch drives the result in both directions.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(activity.hasNotificationPermissions());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(activity.hasNotificationPermissions());
    }

    @Test
    public void versionCodeIsTheManifests() {
        assertEquals("70035", TestSupport.launch().getAndroidVerionCode());
    }

    @Test
    public void attributionGettersReadWhatAdjustHolds() throws Exception {
        DDUnityLaunchActivity activity = TestSupport.launch();
        // Before Adjust has started it holds no attribution, so both getters return the empty
        // string.
        assertEquals("", activity.getAdjustStr());
        assertEquals("", activity.getFBCampaignStr());

        // Plays the game's Adjust module: an attribution kept from an earlier run, read as Adjust starts.
        AdjustAttribution kept = new AdjustAttribution();
        kept.trackerToken = "abc123";
        kept.network = "Facebook Installs";
        kept.campaign = "spring_sale";
        // Writes the attribution with Java serialization to a file named AdjustAttribution in the
        // app's files directory.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("AdjustAttribution", Context.MODE_PRIVATE))) {
            out.writeObject(kept);
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Adjust.onCreate(new AdjustConfig(activity, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
        // Waits for Adjust's startup to load the file, then expects the full attribution text and
        // its campaign.
        assertTrue(TestSupport.idleUntil(() -> Adjust.getAttribution() != null));
        assertEquals(kept.toString(), activity.getAdjustStr());
        assertEquals("spring_sale", activity.getFBCampaignStr());
    }
}
