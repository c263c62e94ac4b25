package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

/**
 * Factory methods for advertising errors; each call builds a new CGError.
 */
public class CGAdvertisingError {

    public static CGError AdToponIdNullError() {
        return CGError.createUnKnowError(CGAdvertisingErrorCode.AdToponIdNullError, "Topon ad unit id is null");
    }

    /**
     * 2xxx: apart from CGError's codes (1001-1099) and CGAccountError's (12xx, 13xx, 38xx).
     */
    public static class CGAdvertisingErrorCode {
        /**
         * Private, so the code is reachable only through the errors this class builds. 2001 opens
         * the 2xxx range.
         */
        private static final int AdToponIdNullError = 2001;
    }
}
