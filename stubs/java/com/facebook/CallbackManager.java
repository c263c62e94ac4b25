// Stand-in for the Facebook SDK (not served here): routes activity results to the login flow; the stand-in's
// login never goes through an activity, so no result is ever handled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
