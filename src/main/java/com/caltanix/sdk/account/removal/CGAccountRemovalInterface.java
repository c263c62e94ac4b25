/*
 * Every request here returns nothing, and its result comes only through the delegate given to
 * setRemoveAccountDelegate. That delegate therefore has to be set before the first request.
 */
package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;

import java.util.List;

/**
 * Account removal requests; results arrive through the CGRemoveAccountDelegate.
 */
public interface CGAccountRemovalInterface {

    void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate);

    void requestAccountRemovalStatus();

    void revokeAccountRemoval();

    void requestAvailableSocialList(List<CGAccountType> typeList);

    void verifyUserIdentity(CGRemovalAccountVerifyData data);

    void removeAccount(CGBaseRemovalAccountInfo accountInfo);
}
