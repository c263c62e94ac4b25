/*
 * Keeps one CGSettings in a static field and exposes its endpoint getters; until setSettings runs,
 * or after it is passed null, every getter returns null.
 */
package com.caltanix.sdk.utils;

import com.caltanix.sdk.CGSettings;

/**
 * The endpoints of the settings the SDK was installed with.
 */
public class RuntimeConstantsUtils {
    private static CGSettings settings;

    /**
     * Replaces any earlier settings for the whole process; later getter calls read the new ones.
     */
    public static void setSettings(CGSettings cgSettings) {
        settings = cgSettings;
    }

    public static String getConfigEndpoint() {
        return settings != null ? settings.getConfigEndpoint() : null;
    }

    public static String getPassportClientEndpoint() {
        return settings != null ? settings.getPassportClientEndpoint() : null;
    }

    public static String getPassportServerEndpoint() {
        return settings != null ? settings.getPassportServerEndpoint() : null;
    }

    public static String getPassportCnEndpoint() {
        return settings != null ? settings.getPassportCnEndpoint() : null;
    }

    public static String getDataEndpoint() {
        return settings != null ? settings.getDataEndpoint() : null;
    }
}
