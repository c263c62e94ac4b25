/*
 * Loads the game's id, key and endpoints for one environment from a JSON asset. productionFactory
 * and sandboxFactory both go through fromSettingsFile. That method reads the whole asset as UTF-8,
 * picks the section named after the environment and passes it to the private constructor.
 * Instances never change after construction. Any failure, from a missing asset to a missing
 * section, reaches the caller as IllegalStateException.
 */
package com.caltanix.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The game's id, key and server endpoints for one environment, read from the game's settings
 * file assets/cgsdk_settings.json.
 */
public class CGSettings {
    public static final String SETTINGS_FILE = "cgsdk_settings.json";

    public enum EnviromentType {
        Production, Sandbox
    }

    private final String gameId;
    private final String gameKey;
    private final String configEndpoint;
    private final String passportClientEndpoint;
    private final String passportServerEndpoint;
    private final String passportCnEndpoint;
    private final String dataEndpoint;

    /**
     * optString gives an empty string, not null, for a missing key, so an absent setting shows up
     * as "" in its getter.
     */
    private CGSettings(JSONObject section) {
        gameId = section.optString("game_id");
        gameKey = section.optString("game_key");
        configEndpoint = section.optString("config_endpoint");
        passportClientEndpoint = section.optString("passport_client_endpoint");
        passportServerEndpoint = section.optString("passport_server_endpoint");
        passportCnEndpoint = section.optString("passport_cn_endpoint");
        dataEndpoint = section.optString("data_endpoint");
    }

    public static CGSettings productionFactory() {
        return fromSettingsFile(EnviromentType.Production);
    }

    public static CGSettings sandboxFactory() {
        return fromSettingsFile(EnviromentType.Sandbox);
    }

    private static CGSettings fromSettingsFile(EnviromentType type) {
        // The active context must already be set when either factory runs, because the asset
        // manager comes from it.
        Context context = ContextConstantUtils.getActiveContext();
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at end of stream; copying in 4096-byte chunks
            // handles a file of any size.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONObject settings = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // The enum name is lower-cased with Locale.ROOT, so Sandbox becomes "sandbox" on any
            // device language. The file's keys must therefore be "production" and "sandbox".
            // getJSONObject throws if the section is missing or is not an object.
            return new CGSettings(settings.getJSONObject(type.name().toLowerCase(Locale.ROOT)));
        } catch (Exception e) {
            // Every failure, including bad JSON, is wrapped so callers see one unchecked exception
            // with the cause attached.
            throw new IllegalStateException("cannot read " + SETTINGS_FILE + " for " + type, e);
        }
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getConfigEndpoint() {
        return configEndpoint;
    }

    public String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public String getPassportServerEndpoint() {
        return passportServerEndpoint;
    }

    public String getPassportCnEndpoint() {
        return passportCnEndpoint;
    }

    public String getDataEndpoint() {
        return dataEndpoint;
    }
}
