package com.caltanix.sdk.unity3d.core;

/**
 * Implemented on the Unity side; receives every SDK message as a JSON string.
 */
public interface CGSDKUnityCallBack {
    /**
     * Each result carries callbackFunctionName, plus an error object with a message when it
     * reports a failure.
     */
    void onCommonResult(String result);
}
