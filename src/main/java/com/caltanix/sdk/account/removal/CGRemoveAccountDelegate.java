/*
 * Each of the five requests in CGAccountRemovalInterface has a matching callback here. The status,
 * revoke and remove callbacks all carry the fpid, the general status and the raw
 * accountRemoveStatus integer beside the error.
 */
package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;

import java.util.List;

/**
 * Results of the account removal requests, called on the main thread. error is null on success.
 */
public interface CGRemoveAccountDelegate {

    void onRequestAccountRemovalStatusCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error);

    void onRevokeAccountRemovalCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error);

    void onRequestValidSocialListCallback(List<CGAccountType> typeList, CGError error);

    void onVerifyUserIdentityCallback(CGBaseRemovalAccountInfo accountInfo, CGError error);

    void onRemoveAccountCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error);
}
