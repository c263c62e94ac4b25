package com.caltanix.sdk.account;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;

/**
 * Passport URLs of the China build: the settings' China passport endpoint followed by the method
 * name. Client and server requests share that endpoint.
 */
public class CGAccountUrlManager {

    /**
     * No separator is added between the endpoint and the method name, so the endpoint must already
     * end where the name begins.
     */
    public static String getAccountPassportUrl(boolean serverSide, String method) {
        return RuntimeConstantsUtils.getPassportCnEndpoint() + method;
    }
}
