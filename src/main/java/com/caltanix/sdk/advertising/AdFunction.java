package com.caltanix.sdk.advertising;

/**
 * One ad format of one platform (e.g. MaxRewardFunction), found by CGAdvertising through its naming convention.
 */
public interface AdFunction {
    /**
     * Every call takes a unit id, so one implementation can serve several units of its format.
     */
    boolean isAdLoaded(String adUnitId);

    void loadAd(String adUnitId);

    void showAd(String adUnitId);
}
