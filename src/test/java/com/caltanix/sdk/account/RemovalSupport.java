/*
 * Shared helpers for the account tests. They provide a stored Facebook session JSON for fpid-10001
 * and a dynamic-proxy delegate that records every CGRemoveAccountDelegate callback as the method
 * name followed by its arguments. They also provide a runner that waits for the next recorded
 * callback and a check that a legacy session was migrated. calls is static and keeps growing
 * across tests, so answer reads by index and earlier entries do not matter.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The player's stored session, and a removal delegate that records each callback as {name, args...}. */
final class RemovalSupport {
    static final String SESSION = "{\"fpid\":\"fpid-10001\",\"session_key\":\"sk-1\",\"account_type\":\"Facebook\","
            + "\"sns_platform\":\"fb\",\"sns_id\":\"fb-uid-10001\",\"sns_name\":\"Player\"}";
    /**
     * A copy-on-write list lets the test thread read calls while callbacks are being added.
     */
    static final List<Object[]> calls = new CopyOnWriteArrayList<>();
    static final CGRemoveAccountDelegate DELEGATE = (CGRemoveAccountDelegate) Proxy.newProxyInstance(
            CGRemoveAccountDelegate.class.getClassLoader(), new Class<?>[]{CGRemoveAccountDelegate.class},
            (proxy, method, args) -> {
                Object[] call = new Object[args.length + 1];
                call[0] = method.getName();
                System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                // The delegate's callbacks need no return value, so null is returned.
                return null;
            });

    private RemovalSupport() {
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests read and write this store's "session" and
        // "account_session" entries.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cgsdk", 0);
    }

    /** Runs a call and returns the delegate callback it brings. */
    static Object[] answer(Runnable call) {
        // The size is taken before the call, so the entry returned is the first callback the call
        // caused, even if more arrive later.
        int n = calls.size();
        call.run();
        assertTrue("no delegate callback", TestSupport.idleUntil(() -> calls.size() > n));
        return calls.get(n);
    }

    /** The error code a callback carries, 0 for none. */
    static int code(Object[] call) {
        // The tests' expected callbacks all end with the error argument, null on success, so a
        // null here gives code 0.
        CGError e = (CGError) call[call.length - 1];
        return e == null ? 0 : e.getErrCode();
    }

    /** The old "session" entry became the active login session, stored as account_session. */
    static void assertMigrated() throws Exception {
        // The migrated sns_id is expected without the "fb:" prefix the legacy sessions use, so
        // "fb:fb-uid-10001" becomes "fb-uid-10001", and the old "session" entry must be gone.
        assertTrue(CGAccount.getInstance().isUserLoggedIn());
        assertEquals(CGAccountType.Facebook, CGAccount.getInstance().getSession().getAccountType());
        assertNull(prefs().getString("session", null));
        JSONObject stored = new JSONObject(prefs().getString("account_session", "{}"));
        assertEquals("fpid-10001", stored.getString("fpid"));
        assertEquals("fb-uid-10001", stored.getString("sns_id"));
    }
}
