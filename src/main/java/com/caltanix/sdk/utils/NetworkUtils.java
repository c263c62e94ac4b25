package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.caltanix.sdk.ContextConstantUtils;

public class NetworkUtils {
    private static RequestQueue requestQueue;

    /**
     * Queues the request on the process's single Volley queue, made on first use.
     */
    public static synchronized <T> void add(Request<T> request) {
        // Synchronized so concurrent first calls build one queue, from whatever context is active
        // at that first call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextConstantUtils.getActiveContext());
        }
        requestQueue.add(request);
    }
}
