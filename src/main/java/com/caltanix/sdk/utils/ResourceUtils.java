package com.caltanix.sdk.utils;

import android.content.Context;

public class ResourceUtils {
    /**
     * The id of the app's xml resource with that name, 0 when there is none or no context.
     */
    public static int getXmlId(Context context, String name) {
        if (context == null) {
            return 0;
        }
        // getIdentifier gives 0 when no such resource exists, the same as the null-context result.
        return context.getResources().getIdentifier(name, "xml", context.getPackageName());
    }
}
