package com.caltanix.sdk;

import android.content.Intent;

import com.caltanix.launchactivity.DDUnityLaunchActivity;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: launch the game's activity, install the SDK against the stand-in
 * server, and pump the main looper until an answer has come.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper until done is true; false after ten seconds. */
    public static boolean idleUntil(BooleanSupplier done) {
        // Wall-clock deadline of ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper first, so callbacks delivered on the main
            // thread can fire before the check.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The pause lets background threads, such as network requests, make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Starts the launch activity as the launcher would. */
    public static DDUnityLaunchActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(DDUnityLaunchActivity.class, intent).setup().get();
    }

    /** Launches, installs the sandbox SDK and returns the Unity core messages (the first is the install answer). */
    public static List<String> launchAndInstall() {
        launch();
        List<String> messages = new CopyOnWriteArrayList<>();
        // The delegate is set before install so the install answer cannot be missed.
        CGSdkWrapper.setDelegate(messages::add);
        CGSdkWrapper.install("sandbox");
        // The result is ignored. On timeout the list comes back empty and the caller's assertion
        // fails.
        idleUntil(() -> !messages.isEmpty());
        return messages;
    }
}
