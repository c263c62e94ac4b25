/*
 * Checks that CGFirebase initializes with an upper-case adapter name while the default locale is
 * Turkish, where case mapping of "I" differs from English. The finally block restores the previous
 * default locale so later code in the JVM is not affected.
 */
package com.caltanix.sdk.firebase;

import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Own class: the Firebase module must not have been initialized before. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseLocaleTest {
    @Test
    public void upperCaseAdapterLoadsUnderTurkishLocale() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            TestSupport.launch();
            CGFirebase.getInstance().initialize(new JSONObject("{\"adapters\":[\"REMOTECONFIG\"],\"remoteconfig\":{\"mini_fetch_interval_time\":60}}"));
            assertTrue(CGFirebase.getInstance().isModuleInitialized());
        } finally {
            Locale.setDefault(before);
        }
    }
}
