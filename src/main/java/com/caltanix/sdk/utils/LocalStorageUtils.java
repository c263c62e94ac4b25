/*
 * Wraps the private "cgsdk" SharedPreferences file with typed save, read and remove calls, object
 * storage as Base64 text, and two fixed keys for the device guid and the privacy choice. Each
 * public method checks the context itself, because prefs returns null for a null context. Writes
 * go through apply, so a read right after a save already sees the new value while the disk write
 * finishes later.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * SDK storage on the device, one SharedPreferences file. A null context stores nothing and reads
 * the default.
 */
public class LocalStorageUtils {
    private static final String PREFS_NAME = "cgsdk";
    private static final String KEY_GUID = "cg_guid";
    private static final String KEY_PRIVACY_AGREEMENT = "cg_privacy_agreement_status";

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        if (context != null) {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static void save(Context context, String key, int value) {
        if (context != null) {
            prefs(context).edit().putInt(key, value).apply();
        }
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return context == null ? defaultValue : prefs(context).getString(key, defaultValue);
    }

    public static int retrieveInt(Context context, String key, int defaultValue) {
        return context == null ? defaultValue : prefs(context).getInt(key, defaultValue);
    }

    public static void wipe(Context context, String key) {
        if (context != null) {
            prefs(context).edit().remove(key).apply();
        }
    }

    /**
     * Stores the object as Base64 of its Java serialization.
     */
    public static void writeObject(Context context, String key, Serializable object) {
        if (context == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Closing first flushes the object stream's buffered bytes into baos before they are
            // read out.
            oos.close();
            // The text is stored through save under the caller's key, so it shares one key space
            // with plain strings; readObject reverses the encoding.
            save(context, key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, "LocalStorageUtils", "writeObject failed: " + key);
        }
    }

    public static Object readObject(Context context, String key) {
        // A missing key, or a null context, gives null before any decoding.
        String base64 = retrieve(context, key, null);
        if (base64 == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64.getBytes(), Base64.DEFAULT)));
            Object object = ois.readObject();
            ois.close();
            return object;
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, "LocalStorageUtils", "readObject failed: " + key);
            return null;
        }
    }

    /**
     * The first call derives a guid from originGuid and stores it; later calls return the stored
     * one.
     */
    public static String retrieveOrCreateGuid(Context context, String originGuid) {
        String guid = retrieve(context, KEY_GUID, null);
        // An empty stored value counts as missing, the same as null.
        if (TextUtils.isEmpty(guid)) {
            // nameUUIDFromBytes is name-based, so the same originGuid always gives the same guid;
            // with a null context nothing is stored, yet each call still returns that same derived
            // value. A null originGuid throws here when no guid is stored yet.
            guid = UUID.nameUUIDFromBytes(originGuid.getBytes(StandardCharsets.UTF_8)).toString();
            save(context, KEY_GUID, guid);
        }
        return guid;
    }

    public static void setPrivacyAgreementStatus(Context context, boolean isAgree) {
        if (context != null) {
            prefs(context).edit().putBoolean(KEY_PRIVACY_AGREEMENT, isAgree).apply();
        }
    }

    public static boolean getPrivacyAgreementStatus(Context context) {
        // Reads false until a choice has been saved, and always for a null context.
        return context != null && prefs(context).getBoolean(KEY_PRIVACY_AGREEMENT, false);
    }
}
