/*
 * Saves a legacy CGSession for fpid-10001 in Active state with sns id "fb:fb-uid-10001". It then
 * expects that session to have moved to account_session as a Facebook login.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionMigrationTest {
    @Test
    public void savedCGSessionMovesToAccountSession() throws Exception {
        TestSupport.launch();
        CGSession old = CGSession.getInstance();
        old.setFpid("fpid-10001");
        old.setSessionKey("sk-1");
        old.setAccountType(CGAccountType.Facebook);
        // The "fb:" prefix is expected to be stripped during migration.
        old.setSnsId("fb:fb-uid-10001");
        old.setState(CGSessionBase.State.Active);
        old.save();
        RemovalSupport.assertMigrated();
    }
}
