/*
 * Routes SDK log output to android.util.Log: a static debug flag decides whether debug-level lines
 * are printed, while error-level lines are printed regardless of it.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * SDK logging to android.util.Log. Debug output shows only while CGSdk.setDebug(true) is in
 * force; errors always show.
 */
public class LogUtil {
    public enum LogType {
        d, e
    }

    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void terminal(LogType type, Throwable tr, String tag, String msg) {
        // The throwable may be null; android.util.Log then prints only the message.
        if (type == LogType.e) {
            Log.e(tag, msg, tr);
        } else if (debug) {
            Log.d(tag, msg, tr);
        }
    }

    public static void terminal(CGNormalReportLog log) {
        if (log == null) {
            return;
        }
        // Only level e maps to an error; v, d and m all go out as debug and so need the debug
        // flag.
        terminal(log.getLogLevel() == CGLog.LogLevel.e ? LogType.e : LogType.d, null, log.getTag(), log.toString());
    }
}
