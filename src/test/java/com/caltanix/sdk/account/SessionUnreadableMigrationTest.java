package com.caltanix.sdk.account;

import static com.caltanix.sdk.account.RemovalSupport.prefs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.caltanix.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionUnreadableMigrationTest {
    /** A stored CGSession without fpid that does not read in the old layout either: no login, no crash. */
    @Test
    public void sessionWithoutFpidStaysLoggedOut() {
        TestSupport.launch();
        CGSession old = CGSession.getInstance();
        // An empty fpid makes the entry unusable in both the new and the old layout.
        old.setFpid("");
        old.setSessionKey("sk-1");
        old.setAccountType(CGAccountType.Express);
        old.setState(CGSessionBase.State.Active);
        old.save();
        assertFalse(CGAccount.getInstance().isUserLoggedIn());
        // The entry is removed even though nothing was migrated.
        assertNull(prefs().getString("session", null));
    }
}
