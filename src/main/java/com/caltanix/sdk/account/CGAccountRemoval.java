/*
 * Static entry points for account removal. Each call looks up
 * `CGRemoveAccountManager.getInstance()` afresh and forwards its argument unchanged, so this class
 * keeps no state of its own. `showRevokeAccountView` is the one exception: it goes to
 * `CGRemovalAccountDialogUtils` instead of the manager.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountDialogUtils;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.List;

public class CGAccountRemoval {
    public static void requestAccountRemovalStatus(){
        CGRemoveAccountManager.getInstance().requestAccountRemovalStatus();
    }

    public static void revokeAccountRemoval(){
        CGRemoveAccountManager.getInstance().revokeAccountRemoval();
    }

    /**
     * The list is handed to the manager as is; no null or empty check happens here.
     */
    public static void requestAvailableSocialList(List<CGAccountType> socialTypeList){
        CGRemoveAccountManager.getInstance().requestAvailableSocialList(socialTypeList);
    }

    public static void verifyUserIdentity(CGRemovalAccountVerifyData identityVerifyParams){
        CGRemoveAccountManager.getInstance().verifyUserIdentity(identityVerifyParams);
    }

    public static void removeAccount(CGBaseRemovalAccountInfo deletedAccountInfo){
        CGRemoveAccountManager.getInstance().removeAccount(deletedAccountInfo);
    }

    /**
     * The delegate is stored by the manager, not here. Replacing it is a matter of calling this
     * again.
     */
    public static void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate){
        CGRemoveAccountManager.getInstance().setRemoveAccountDelegate(delegate);
    }

    /**
     * This is the only method that returns a value. It returns whatever detail object the manager
     * holds at the moment of the call.
     */
    public static CGAccountRemovalDetailInfo getAccountRemovalDetailInfo(){
        return CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
    }

    /**
     * This opens the revoke view directly through the dialog utility, without going through the
     * manager instance.
     */
    public static void showRevokeAccountView(){
        CGRemovalAccountDialogUtils.showRevokeAccountView();
    }




}
