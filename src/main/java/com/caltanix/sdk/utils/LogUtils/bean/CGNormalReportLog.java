/*
 * Defines an immutable log record that only its Builder can create: the Builder starts from a tag
 * and module, optional setters fill the rest, and build copies every field into the record.
 * toString turns the record into one line for LogUtil, which uses getLogLevel to choose error or
 * debug output and getTag as the Android log tag.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * One log record of a module, built with Builder.
 */
public class CGNormalReportLog {
    public static final String CORE_MODULE = "core";
    public static final String ACCOUNT_MODULE = "account";
    public static final String ADVERTISING_MODULE = "advertising";

    private final String tag;
    private final String module;
    private final CGLog.LogLevel logLevel;
    private final CGLog.LogType logType;
    private final String logs;
    private final int errorCode;
    private final String eventParams;
    private final String methodName;
    private final String eTag;
    private final String currentState;

    /**
     * Values are copied at build time, so later setter calls on the same builder do not alter a
     * log already built.
     */
    private CGNormalReportLog(Builder b) {
        tag = b.tag;
        module = b.module;
        logLevel = b.logLevel;
        logType = b.logType;
        logs = b.logs;
        errorCode = b.errorCode;
        eventParams = b.eventParams;
        methodName = b.methodName;
        eTag = b.eTag;
        currentState = b.currentState;
    }

    public String getTag() {
        return tag;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public String toString() {
        // The tag is not part of this text; LogUtil passes it separately as the log tag.
        StringBuilder sb = new StringBuilder("[").append(module).append("]");
        if (logType != null) sb.append("[").append(logType).append("]");
        if (methodName != null) sb.append(" ").append(methodName);
        if (eTag != null) sb.append(" <").append(eTag).append(">");
        sb.append(" ").append(logs);
        // Zero counts as no error code and is left out. Example: module core, type rum, method
        // install, logs done and code 3 give "[core][rum] install done errorCode=3".
        if (errorCode != 0) sb.append(" errorCode=").append(errorCode);
        if (currentState != null) sb.append(" state=").append(currentState);
        if (eventParams != null) sb.append(" params=").append(eventParams);
        return sb.toString();
    }

    public static class Builder {
        private final String tag;
        private String module;
        /**
         * Without a logLevel call a log is debug level, so LogUtil prints it only in debug mode;
         * logs defaults to empty rather than null, so toString never prints "null" for it.
         */
        private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        private CGLog.LogType logType;
        private String logs = "";
        private int errorCode;
        private String eventParams;
        private String methodName;
        private String eTag;
        private String currentState;

        public Builder(String tag, String module) {
            this.tag = tag;
            this.module = module;
        }

        /**
         * Replaces the module given to the constructor.
         */
        public Builder module(String module) {
            this.module = module;
            return this;
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            this.logType = logType;
            return this;
        }

        public Builder logs(String logs) {
            this.logs = logs;
            return this;
        }

        public Builder errorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder eventParams(String eventParams) {
            this.eventParams = eventParams;
            return this;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public Builder currentState(String currentState) {
            this.currentState = currentState;
            return this;
        }

        public CGNormalReportLog build() {
            return new CGNormalReportLog(this);
        }
    }
}
