package com.caltanix.sdk.unity3d.advertising;

/**
 * Implemented on the Unity side; receives every advertising message as a JSON string.
 */
public interface CGAdvertisingUnityCallBack {
    /**
     * A single entry point, so new advertising events need no interface change.
     */
    void onAdvertisingCommon(String result);
}
