package com.caltanix.sdk.unity3d;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

/**
 * Reads the attribution the Adjust SDK holds.
 */
public class CGAdjustWrapper {

    /**
     * The attribution as a string, "" when Adjust holds none.
     */
    public static String getAdjustAttribution() {
        // Read on every call, so attribution that arrives after start-up is picked up.
        AdjustAttribution attribution = Adjust.getAttribution();
        return attribution != null ? attribution.toString() : "";
    }

    /**
     * The attribution's campaign, "" when there is none.
     */
    public static String getCampaign() {
        AdjustAttribution attribution = Adjust.getAttribution();
        // An attribution can exist without a campaign; both cases give "".
        if (attribution == null || attribution.campaign == null) {
            return "";
        }
        return attribution.campaign;
    }
}
