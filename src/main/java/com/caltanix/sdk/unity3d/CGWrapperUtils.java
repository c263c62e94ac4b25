/*
 * Gathers the JSON key names used in messages to Unity and a send helper that forwards a callback
 * and its message unchanged to CGSdkWrapper.UnitSendMessage.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;

/**
 * Keys of the JSON messages sent to Unity, and the one way to send them.
 */
public class CGWrapperUtils {
    /**
     * Key under which a message names the Unity function it is for; the tests read it back as e.g.
     * OnSdkInstallSuccess.
     */
    public static final String CALLBACK_FUNCTION_NAME = "callbackFunctionName";
    public static final String ADVERTISING_PLATFORM = "advertisingPlatform";
    public static final String ADVERTISING_FUNCTION = "advertisingFunction";
    public static final String AD_UNIT_ID = "adUnitId";
    public static final String AMOUNT = "amount";
    public static final String NAME = "name";
    public static final String AD_INCOMME_DATA = "adIncomeData";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";

    public static void UnitSendMessage(CGSDKUnityCallBack callBack, String message) {
        CGSdkWrapper.UnitSendMessage(callBack, message);
    }
}
