package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

/**
 * Events of the advertising module, sent to the game (e.g. CGAdvertisingUnityWrapper).
 */
public interface CGAdDelegate {
    void onAdInited(CGAdvertising.CGAdvertisingType type);

    /**
     * Helpers call this before throwing from initialize, for example when the MAX sdk_key is
     * missing.
     */
    void onAdInitedFail(CGError error);

    void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String unitID);

    void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String unitID, CGError error);

    void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String unitID);

    void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String unitID, CGError error);

    void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String unitID);

    void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String unitID);

    void onRewarded(String unitID, double amount, String name);

    /**
     * Consent-dialog results. The base helper answers a show request with
     * onShowDialogFail(CGMethodNotImplemented).
     */
    void onShouldShowDialog(boolean shouldShow, CGError error);

    void onShowDialogSuccessful();

    void onShowDialogFail(CGError error);

    /**
     * Returns the data to trace (possibly changed), or null to not trace it.
     */
    AdIncomeData onAdIncomeNotice(AdIncomeData adIncomeData);
}
