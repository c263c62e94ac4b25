package com.caltanix.sdk.account.removal;

/**
 * General removal status of an account, from the server's remove_status_code_general.
 */
public enum CGAccountRemoveGeneralStatus {
    Unknown,
    Normal,
    Removing;

    /**
     * The server codes are not the ordinals: 2 is Normal and 1 is Removing. Any other value,
     * including 0, is Unknown.
     */
    public static CGAccountRemoveGeneralStatus getStatusFromInt(int status) {
        switch (status) {
            case 2:
                return Normal;
            case 1:
                return Removing;
            default:
                return Unknown;
        }
    }
}
