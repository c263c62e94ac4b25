package com.caltanix.sdk.account.removal.global;

import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;

/**
 * Removal account info of the global build.
 */
public class CGGlobalRemovalAccountInfo extends CGBaseRemovalAccountInfo {

    /**
     * Adds no fields or behaviour to CGBaseRemovalAccountInfo.
     */
    public CGGlobalRemovalAccountInfo() {
    }
}
