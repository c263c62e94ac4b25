/*
 * Builds the account module's error values. Each static factory passes `CGError.createUnKnowError`
 * a numeric code from the nested `CGAccountErrorCode` table and a fixed English message. Callers
 * use the factory methods because the code constants are private.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

public class CGAccountError  {

    /**********    account **********/

    public static CGError CGUserCancels(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGUserCancels,"User cancels the operation");
    }
    public static CGError CGErrorMissingParams(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorMissingParams,"Missing params");
    }
    /**
     * The method name drops the "Error" suffix that its code constant carries. The message text
     * speaks of the account not being in a deleting state.
     */
    public static CGError CurrentAccountStatus(){
        return CGError.createUnKnowError(CGAccountErrorCode.CurrentAccountStatusError,"The current account status is not being deleted");
    }

    public static CGError CGAccountTypeListIsNull(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGAccountTypeListIsNull,"CGAccountType list is empty");
    }

    public static CGError UnmatchedSocialType(){
        return CGError.createUnKnowError(CGAccountErrorCode.UnmatchedSocialType,"Unmatched social types");
    }

    public static CGError AccountTypeError(){
        return CGError.createUnKnowError(CGAccountErrorCode.AccountTypeError,"Account type error");
    }

    public static CGError EmailIsNull(){
        return CGError.createUnKnowError(CGAccountErrorCode.EmailIsNull,"Email is null");
    }
    public static CGError EmailFormatIncorrect(){
        return CGError.createUnKnowError(CGAccountErrorCode.EmailFormatIncorrect,"Incorrect email address format");
    }

    public static CGError IncorrectDeletionProcess(){
        return CGError.createUnKnowError(CGAccountErrorCode.IncorrectDeletionProcess,"Incorrect deletion process");
    }
    /**
     * `CGIDNotInstallOrErrorResource`, `CGIDWebResourceURLNULL` and `CGIDNewWebResourceUpdating`
     * use codes 1224, 1225 and 1363, which lie outside the 38xx block used by the email and
     * deletion errors.
     */
    public static CGError CGIDNotInstallOrErrorResource(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDNotInstallOrErrorResource,"CGID not initialized or resource configuration error");
    }

    public static CGError CGIDWebResourceURLNULL(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDWebResourceURLNULL,"CGID get webResource url null error.");
    }

    public static CGError CGIDNewWebResourceUpdating(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDNewWebResourceUpdating,"CGID New WebResource updating\uff0cold WebResource unavailable error");
    }

    public static CGError MissingDeletionDetails(){
        return CGError.createUnKnowError(CGAccountErrorCode.MissingDeletionDetails,"Missing deletion details");
    }

    public static CGError CGVipMallSetSessionError(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGVipMallSetSessionError,"Missing vip mall session");
    }

    /**
     * The fields are private static finals, so only `CGAccountError` can read them. Each factory
     * above uses exactly one of them. All fourteen values differ, so a code identifies its error
     * uniquely. The values are not in numeric order.
     */
    public static class CGAccountErrorCode{
        private static final int CGUserCancels = 1214;
        private static final int CGErrorMissingParams = 1219;
        private static final int CurrentAccountStatusError = 3803;
        private static final int CGAccountTypeListIsNull = 3804;
        private static final int UnmatchedSocialType = 3805;
        private static final int AccountTypeError = 1230;
        /**
         * 3801 through 3807 form a contiguous block: the email, account-status, account-type-list,
         * social-type and deletion errors.
         */
        private static final int EmailIsNull = 3801;
        private static final int EmailFormatIncorrect = 3802;
        private static final int IncorrectDeletionProcess = 3806;
        private static final int CGIDNotInstallOrErrorResource = 1224;
        private static final int CGIDWebResourceURLNULL = 1225;
        private static final int CGIDNewWebResourceUpdating = 1363;
        private static final int MissingDeletionDetails = 3807;
        private static final int CGVipMallSetSessionError = 1355;
    }

}
