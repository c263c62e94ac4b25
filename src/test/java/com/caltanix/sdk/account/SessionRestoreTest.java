/*
 * Stores a Mobile account session, holding a secret session key and token, before launch and turns
 * debug logging on. It then checks that the restored session is active and that no log line
 * contains either secret. Finally it checks that saving writes back the mobile number, the csc
 * value and the access token.
 */
package com.caltanix.sdk.account;

import static com.caltanix.sdk.account.RemovalSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Own class: the stored session is read once, when the login session class loads. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
    @Test
    public void restoredMobileSessionIsSavedWholeAndItsSecretsAreNotLogged() throws Exception {
        prefs().edit().putString("account_session", "{\"fpid\":\"fpid-30003\",\"session_key\":\"sk-secret-3\","
                + "\"account_type\":\"Mobile\",\"mobile\":\"5550100\",\"csc\":\"1\",\"sns_access_token\":\"token-secret-3\"}").commit();
        // Debug logging is switched on before launch, so any logging done while the session is
        // restored is captured.
        CGSdkWrapper.setDebug(true);
        TestSupport.launch();
        CGLoginSession session = CGLoginSession.getInstance();
        assertTrue(session.isActive());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("sk-secret-3") || item.msg.contains("token-secret-3"));
        }
        // save rewrites account_session from the session in memory, so the checks below show that
        // the mobile-only fields survived the restore.
        session.save();
        JSONObject stored = new JSONObject(prefs().getString("account_session", "{}"));
        assertEquals("5550100", stored.getString("mobile"));
        assertEquals("1", stored.getString("csc"));
        assertEquals("token-secret-3", stored.getString("sns_access_token"));
    }
}
