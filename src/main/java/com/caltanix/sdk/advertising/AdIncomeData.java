/*
 * Holds one impression's revenue. It is set once in the constructor, since there are no setters.
 * isCorrect checks it, and getJSONOBject turns it into JSON with keys equal to the field names.
 * getJSONOBject always returns an object, even when building it fails partway.
 */
package com.caltanix.sdk.advertising;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Revenue of one ad impression, as CGAdvertising.sendDataToTGA reports it.
 */
public class AdIncomeData {
    private static final String TAG = "AdIncomeData";

    private String cg_ad_source;
    private String cg_rit_id;
    private String cg_id;
    private String cg_adunit_format;
    private String cg_network_name;
    private double cg_amount_usd;
    private String cg_currency;
    private String cg_ad_sdk_version;

    public AdIncomeData(String cg_ad_source,
                        String cg_rit_id,
                        String cg_id,
                        String cg_adunit_format,
                        String cg_network_name,
                        double cg_amount_usd,
                        String cg_currency,
                        String cg_ad_sdk_version) {
        this.cg_ad_source = cg_ad_source;
        this.cg_rit_id = cg_rit_id;
        this.cg_id = cg_id;
        this.cg_adunit_format = cg_adunit_format;
        this.cg_network_name = cg_network_name;
        this.cg_amount_usd = cg_amount_usd;
        this.cg_currency = cg_currency;
        this.cg_ad_sdk_version = cg_ad_sdk_version;
    }

    /**
     * Source, unit id, id and format must be present and the amount not negative.
     */
    public boolean isCorrect() {
        // Network name, currency and SDK version are not checked, so they may be empty. An amount
        // of 0 passes, while NaN fails because NaN >= 0 is false.
        return !TextUtils.isEmpty(cg_ad_source)
                && !TextUtils.isEmpty(cg_rit_id)
                && !TextUtils.isEmpty(cg_id)
                && !TextUtils.isEmpty(cg_adunit_format)
                && cg_amount_usd >= 0;
    }

    public JSONObject getJSONOBject() {
        JSONObject json = new JSONObject();
        try {
            json.put("cg_ad_source", cg_ad_source);
            json.put("cg_rit_id", cg_rit_id);
            json.put("cg_id", cg_id);
            json.put("cg_adunit_format", cg_adunit_format);
            json.put("cg_network_name", cg_network_name);
            // org.json rejects NaN or infinite doubles with JSONException. When that happens, the
            // object keeps only the five keys put before this line.
            json.put("cg_amount_usd", cg_amount_usd);
            json.put("cg_currency", cg_currency);
            json.put("cg_ad_sdk_version", cg_ad_sdk_version);
        } catch (JSONException e) {
            // Logged, not rethrown, so callers always get an object back.
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "getJSONOBject error: " + e.getMessage());
        }
        return json;
    }
}
