// Stand-in for the AppLovin MAX SDK (not served here): one filled ad, as passed to the listeners.
package com.applovin.mediation;

public class MaxAd {
    /** Revenue (USD) paid per impression by the stand-in network. */
    public static final double REVENUE_PER_IMPRESSION = 0.002;
    public static final String NETWORK_NAME = "AppLovin";

    private final String adUnitId;
    private final String format;
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, String format, MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.waterfall = waterfall;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getFormat() {
        return format;
    }

    public String getNetworkName() {
        return NETWORK_NAME;
    }

    public double getRevenue() {
        return REVENUE_PER_IMPRESSION;
    }

    public String getPlacement() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
