package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;

/**
 * Outcome of a revoke request, handed to the revoke callback.
 */
public class AccountRemovalBean {
    public String fpid;
    public CGAccountRemoveGeneralStatus accountRemoveGeneralStatus;
    /**
     * The detailed status as a plain int, kept next to the enum general status.
     */
    public int accountRemoveStatus;
    public CGError error;
}
