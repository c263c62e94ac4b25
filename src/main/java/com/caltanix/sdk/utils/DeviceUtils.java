/*
 * Collects device identifiers and formatting helpers that are static and keep no state between
 * calls. The identifier getters return null instead of throwing when a context, permission or
 * network interface is missing, while md5 turns any internal failure into an
 * IllegalStateException.
 */
package com.caltanix.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Device identifiers and small helpers for request parameters.
 */
public class DeviceUtils {

    /**
     * The language code the servers expect, e.g. "en"; Chinese keeps its region, e.g. "zh-tw".
     */
    public static String getLanguage(Locale locale) {
        String language = locale.getLanguage();
        // Only Chinese with a non-empty country gets a suffix: zh_TW gives "zh-tw", bare zh gives
        // "zh", and en_US gives just "en".
        if ("zh".equals(language) && locale.getCountry().length() > 0) {
            // Locale.ROOT keeps the lowercasing independent of the device's own locale rules.
            return language + "-" + locale.getCountry().toLowerCase(Locale.ROOT);
        }
        return language;
    }

    /**
     * Null unless the app holds READ_PHONE_STATE and the system still hands the IMEI out.
     */
    public static String getImei(Context context) {
        // The permission check comes first, so a missing grant returns null without calling into
        // TelephonyManager.
        if (context == null || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getImei() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The wlan0 hardware address as "aa:bb:..", null when the device has none.
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan != null ? wlan.getHardwareAddress() : null;
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // %02x on a byte yields two hex digits even for negatives, e.g. -1 as "ff"; the
                // colon is added only before the second and later bytes.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null text fails inside the try as well and surfaces as this IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }
}
