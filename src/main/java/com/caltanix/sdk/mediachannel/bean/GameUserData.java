/*
 * Parses the game's player JSON into a read-only value: stringToGameUserData is the only place the
 * fields are filled, and the getters return what it read.
 */
package com.caltanix.sdk.mediachannel.bean;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's data on its player, as the Unity side sends it:
 * {"server_id":..,"user_id":..,"user_name":..,"level":..,"vip_level":..}.
 */
public class GameUserData {
    private String serverId;
    private String userId;
    private String userName;
    private String level;
    private String vipLevel;

    /**
     * Null when the text is not a JSON object.
     */
    public static GameUserData stringToGameUserData(String json) {
        try {
            JSONObject object = new JSONObject(json);
            GameUserData data = new GameUserData();
            // optString gives an empty string rather than null for a missing key, so a parsed
            // object's getters never return null; a number such as level 5 comes back as "5".
            data.serverId = object.optString("server_id");
            data.userId = object.optString("user_id");
            data.userName = object.optString("user_name");
            data.level = object.optString("level");
            data.vipLevel = object.optString("vip_level");
            return data;
        } catch (JSONException | NullPointerException e) {
            LogUtil.terminal(LogUtil.LogType.e, e, "GameUserData", "invalid game user data: " + json);
            return null;
        }
    }

    public String getServerId() {
        return serverId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }
}
