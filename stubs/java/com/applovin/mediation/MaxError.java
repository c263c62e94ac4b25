// Stand-in for the AppLovin MAX SDK (not served here): a load or display error.
package com.applovin.mediation;

public class MaxError {
    public static final int SDK_NOT_INITIALIZED = -1;
    public static final int AD_NOT_READY = -2;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The stand-in's errors happen before any waterfall runs. */
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=\"" + message + "\"}";
    }
}
