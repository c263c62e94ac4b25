package com.caltanix.sdk.utils.LogUtils;

public class CGLog {
    /**
     * v verbose, d debug, m monitoring (report) and e error.
     */
    public enum LogLevel {
        v, d, m, e
    }

    public enum LogType {
        /**
         * rum is the only type; a record built without one leaves it null.
         */
        rum
    }
}
