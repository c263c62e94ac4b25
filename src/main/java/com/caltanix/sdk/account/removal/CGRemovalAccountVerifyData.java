package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;

import org.json.JSONObject;

/**
 * How the user proves the identity before removal: the account type to sign in with, and the region.
 */
public class CGRemovalAccountVerifyData {
    private final CGAccountType accountType;
    private final String region;

    public CGRemovalAccountVerifyData(CGAccountType accountType, String region) {
        this.accountType = accountType;
        this.region = region;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getRegion() {
        return region;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // name() sends the constant's name, so renaming an enum constant changes the value
            // sent. A null type or region drops the key, because putting null removes a mapping.
            json.put("account_type", accountType != null ? accountType.name() : null);
            json.put("region", region);
        } catch (Exception e) {
            // On failure the JSON built so far is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
