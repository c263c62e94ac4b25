// Stand-in for Firebase Crashlytics (its runtime isn't served here): records non-fatal exceptions and logs them.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<Throwable> recorded = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        // Kept and logged locally; nothing is sent to Crashlytics.
        recorded.add(throwable);
        Log.e(TAG, "recordException", throwable);
    }

    /** The exceptions recorded so far (a copy). */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recorded);
    }
}
