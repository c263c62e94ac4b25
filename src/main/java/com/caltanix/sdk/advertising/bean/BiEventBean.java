/*
 * Holds one impression's revenue for BI. toJSONObject maps the fields to snake_case keys, such as
 * adFormat to ad_format. No validation is done, and putting a null value removes its key, so null
 * fields are simply absent from the JSON.
 */
package com.caltanix.sdk.advertising.bean;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Revenue of one ad impression, as sent to BI (CGMaxHelper.sendDataToBi).
 */
public class BiEventBean {
    private static final String TAG = "BiEventBean";

    private String adFormat;
    private double revenue;
    private String uuid;
    private String currency;
    private String networkName;
    private String adSource;

    public BiEventBean(String adFormat, double revenue, String uuid, String currency, String networkName, String adSource) {
        this.adFormat = adFormat;
        this.revenue = revenue;
        this.uuid = uuid;
        this.currency = currency;
        this.networkName = networkName;
        this.adSource = adSource;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("ad_format", adFormat);
            // A NaN or infinite revenue makes put throw, leaving an object that holds only
            // ad_format.
            json.put("revenue", revenue);
            json.put("uuid", uuid);
            json.put("currency", currency);
            json.put("network_name", networkName);
            json.put("ad_source", adSource);
        } catch (JSONException e) {
            // Logged, not rethrown, so the partly filled object is still returned.
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "toJSONObject error: " + e.getMessage());
        }
        return json;
    }
}
