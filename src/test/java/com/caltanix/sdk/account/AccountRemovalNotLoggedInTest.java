/*
 * Checks that a stored session whose session key is empty does not count as a login. In that state
 * the removal-status request answers with an empty fpid, status Unknown, code -99 and
 * UserNotLoggedIn.
 */
package com.caltanix.sdk.account;

import static com.caltanix.sdk.account.RemovalSupport.answer;
import static com.caltanix.sdk.account.RemovalSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRemovalNotLoggedInTest {
    @Test
    public void storedSessionWithoutKeyIsNotALogin() {
        // Replacing "sk-1" with "" leaves session_key empty. The entry is written before launch so
        // that it is present when the SDK starts.
        prefs().edit().putString("account_session", RemovalSupport.SESSION.replace("sk-1", "")).commit();
        TestSupport.launch();
        assertFalse(CGAccount.getInstance().isUserLoggedIn());
        CGAccountRemoval.setRemoveAccountDelegate(RemovalSupport.DELEGATE);
        assertArrayEquals(new Object[]{"onRequestAccountRemovalStatusCallback", "", CGAccountRemoveGeneralStatus.Unknown, -99, CGError.UserNotLoggedIn},
                answer(CGAccountRemoval::requestAccountRemovalStatus));
    }
}
