/*
 * Receives an SDK call's outcome: JSON data on success, or a CGError.
 */
package com.caltanix.sdk;

import org.json.JSONObject;

public interface CGCallback {
    void onSuccess(JSONObject data);

    void onError(CGError error);
}
