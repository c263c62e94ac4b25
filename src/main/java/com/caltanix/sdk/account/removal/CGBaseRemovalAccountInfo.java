/*
 * Mutable holder of the account picked for removal: fpid, email, account type and region, each
 * null until its setter runs. It is the type that onVerifyUserIdentityCallback delivers and that
 * removeAccount accepts.
 */
package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;

/**
 * The verified account to remove; the caller sets the email before removeAccount.
 */
public class CGBaseRemovalAccountInfo {
    private String fpid;
    private String email;
    private CGAccountType accountType;
    private String region;

    public CGBaseRemovalAccountInfo() {
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
