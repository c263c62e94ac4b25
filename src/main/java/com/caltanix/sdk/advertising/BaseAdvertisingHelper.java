package com.caltanix.sdk.advertising;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;

/**
 * Base of the platform helpers (e.g. CGMaxHelper). The ad calls are handed on to the platform's AdFunction.
 */
public abstract class BaseAdvertisingHelper extends BaseModule {

    /**
     * May be null. Every use in this class checks it first.
     */
    protected CGAdDelegate delegate;

    public CGAdDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(CGAdDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The base adds nothing between the caller and the AdFunction. Subclasses can override to add
     * checks.
     */
    public void loadAd(AdFunction function, String adUnitId) {
        function.loadAd(adUnitId);
    }

    public void showAd(AdFunction function, String adUnitId) {
        function.showAd(adUnitId);
    }

    public boolean isAdLoaded(AdFunction function, String adUnitId) {
        return function.isAdLoaded(adUnitId);
    }

    /**
     * Helpers with a consent form override this and showConsentRevocation.
     */
    public boolean isShouldShowConsentRevocation() {
        return false;
    }

    /**
     * Without an override, the delegate hears CGMethodNotImplemented. With no delegate set,
     * nothing happens.
     */
    public void showConsentRevocation() {
        if (delegate != null) {
            delegate.onShowDialogFail(CGError.CGMethodNotImplemented);
        }
    }
}
