package com.caltanix.sdk.utils;

import com.caltanix.sdk.ContextConstantUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    /**
     * Lowercase hex HMAC-SHA256, keyed with the game key, over the parameters sorted by key and
     * joined as k1=v1&k2=v2. The servers compute the same to check a request.
     */
    public static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder message = new StringBuilder();
        // TreeMap orders the keys, so the caller's map order does not matter; e.g. {b=2, a=1}
        // signs "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<>(parameters).entrySet()) {
            if (message.length() > 0) {
                message.append('&');
            }
            // Values go in raw, not URL-encoded, and a null value becomes the text "null".
            message.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            String key = ContextConstantUtils.getGameKey() != null ? ContextConstantUtils.getGameKey() : "";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
