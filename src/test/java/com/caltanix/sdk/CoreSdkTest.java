/*
 * Exercises the SDK's Unity-facing wrapper against the stub publisher server. The tests cover
 * install and config-driven module setup, user events forwarded to the data server, game user info
 * kept in memory and in local storage, debug logging, the privacy flag and Crashlytics reports.
 * One server is started for the whole class, and each test launches and installs again through
 * TestSupport.
 */
package com.caltanix.sdk;

import static com.caltanix.sdk.ContextConstantUtils.*;
import static org.junit.Assert.*;

import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.firebase.CGFirebase;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.stubserver.PublisherServer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {
    private static PublisherServer server;

    @BeforeClass
    public static void server() {
        server = PublisherServer.start();
    }

    @Test
    public void installFetchesConfigAndInitializesModules() {
        // The install answer is expected to be the only Unity message so far: one success callback
        // naming OnSdkInstallSuccess.
        assertEquals("[{\"callbackFunctionName\":\"OnSdkInstallSuccess\"}]", TestSupport.launchAndInstall().toString());
        assertTrue(CGSdkWrapper.isSdkInstalled());
        assertTrue(CGAdvertising.getInstance().isModuleInitialized() && CGFirebase.getInstance().isModuleInitialized());
        assertEquals(List.of("facebook", "google"), CGDataControl.getVerifiableSocialTypeList());
        // The expected channel id 7 comes from the installed config. Clearing the
        // "cn_media_channel_id" parameter makes the getter fall back to 0.
        assertEquals(7, CGSdkWrapper.getCnMediaChannelId());
        setConfigParams("cn_media_channel_id", null);
        assertEquals(0, CGSdkWrapper.getCnMediaChannelId());
    }

    @Test
    public void userEventsReachDataServer() {
        TestSupport.launchAndInstall();
        CGSdkWrapper.logUserLogin("u7");
        assertEquals("u7", getUserId());
        CGSdkWrapper.logNewUser("u7");
        CGSdkWrapper.startGameServer();
        CGSdkWrapper.traceData("level_up", "{\"lv\":3}", 5);
        CGSdkWrapper.logUserLogout();
        // Logout clears the stored user id at once, but the logout event sent to the server still
        // carries u7, as the expected map shows.
        assertEquals("", getUserId());
        // Events reach the server asynchronously, so the test pumps the looper until all five have
        // arrived: login, new user, start game server, level_up and logout.
        assertTrue(TestSupport.idleUntil(() -> server.events().size() == 5));
        // A TreeMap orders entries by event name, so the comparison does not depend on the order
        // in which events arrived.
        Map<String, String> got = new TreeMap<>();
        for (JsonObject e : server.events()) {
            got.put(e.get("event").getAsString(), e.get("event_type") + " " + e.get("game_id").getAsString() + " "
                    + e.get("user_id").getAsString() + " " + e.get("properties"));
        }
        // The SDK's own events are expected with event type 1, game id 1001 and properties
        // {"uid":"u7"}. level_up carries the type 5 and the JSON properties passed to traceData.
        String u = "1 1001 u7 {\"uid\":\"u7\"}";
        assertEquals("{cg__new_user=" + u + ", cg__start_game_server=" + u + ", cg__user_login=" + u
                + ", cg__user_logout=" + u + ", level_up=5 1001 u7 {\"lv\":3}}", got.toString());
    }

    @Test
    public void userInfoUpdatesCurrentUserAndStoresRecentValues() {
        TestSupport.launchAndInstall();
        CGSdkWrapper.setGameUserData("{\"server_id\":\"s9\",\"user_id\":\"g1\",\"user_name\":\"Ann\",\"level\":\"12\",\"vip_level\":\"3\"}");
        // The JSON has no paid field, so the paid flag stays false. The recent server id, level
        // and VIP level are also expected to be stored locally.
        assertEquals("s9 g1 Ann 12 3 false | s9 12 3", user());
        CGSdkWrapper.logUserInfoUpdate("s2", "g2", "Bob", "20", "4", true);
        // logUserInfoUpdate is expected to replace level, VIP level and paid flag, and to rewrite
        // the three stored recent values.
        assertTrue(user(), user().endsWith(" 20 4 true | s2 20 4"));
    }

    /**
     * Formats the current user as "server user name level vip paid |", followed by the three
     * stored recent values, or "null" for any value not stored.
     */
    private static String user() {
        UserInfo u = getCurrentUser();
        String s = String.join(" ", u.getGameServerId(), u.getGameUserId(), u.getGameUserName(), u.getLevel(), u.getVipLevel(), u.isPaidUser() + " |");
        for (String key : new String[]{KEY_RECENTLY_SERVERID, KEY_RECENTLY_LEVEL, KEY_RECENTLY_VIPLEVEL}) {
            s += " " + LocalStorageUtils.retrieve(getActiveContext(), key, null);
        }
        return s;
    }

    @Test
    public void debugPrivacyAndCrashReport() {
        TestSupport.launch();
        CGSdkWrapper.setDebug(false);
        // With debug off, a message sent through the wrapper must not appear in the log under tag
        // CGWrapperUtils.
        CGSdkWrapper.UnitSendMessage(null, "hidden");
        CGSdkWrapper.setDebug(true);
        CGSdkWrapper.UnitSendMessage(null, "shown");
        String logs = ShadowLog.getLogsForTag("CGWrapperUtils").toString();
        assertTrue(logs.contains("shown") && !logs.contains("hidden"));

        CGSdkWrapper.setPrivacyAgreementStatus(true);
        assertTrue(CGSdkWrapper.getPrivacyAgreementStatus());
        CGSdkWrapper.setPrivacyAgreementStatus(false);
        assertFalse(CGSdkWrapper.getPrivacyAgreementStatus());

        // The first argument is expected as the message of the last recorded exception, and the
        // second as the message of its cause.
        CGSdkWrapper.reportExceptionToCrashlytics("net", "timeout");
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        Throwable t = recorded.get(recorded.size() - 1);
        assertEquals("net timeout", t.getMessage() + " " + t.getCause().getMessage());
    }
}
