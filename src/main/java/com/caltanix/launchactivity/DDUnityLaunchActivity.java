/*
 * Hosts the Unity player and wires its lifecycle callbacks into CGSdk, forwarding creation,
 * activity results and permission results. On Android R and later, onCreate asks the window to use
 * the highest refresh rate the display supports above 60 Hz. It then closes itself when launched
 * with the brought-to-front flag. The remaining public methods read state through
 * UnityPlayer.currentActivity or CGAdjustWrapper rather than this instance, and return a
 * notification-permission check, the package version code as a string, and two attribution
 * strings.
 */
package com.caltanix.launchactivity;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.unity3d.CGAdjustWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DDUnityLaunchActivity extends UnityPlayerActivity {
    /**
     * Both names are looked up by reflection on AppOpsManager in the pre-Nougat branch of
     * hasNotificationPermissions: a field holding the op number and a method that checks it.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the SDK receives an activity whose Unity player is already
        // set up.
        CGSdk.onCreate(this, savedInstanceState);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            Window window = getWindow();
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            // Modes at or below 60 Hz are never chosen. For modes 60 Hz (id 1), 90 Hz (id 2) and
            // 120 Hz (id 3), id 3 wins; with equal rates the first one seen is kept, because the
            // comparison is strict.
            float biggest_refresh_rate = 60;
            int rate_mode_id = 0;
            Display.Mode[] all_supported_modes = getDisplay().getSupportedModes();
            for (Display.Mode mode : all_supported_modes) {
                if (biggest_refresh_rate < mode.getRefreshRate()) {
                    biggest_refresh_rate = mode.getRefreshRate();
                    rate_mode_id = mode.getModeId();
                }
            }
            // If no mode beats 60 Hz, the id stays 0, which the platform treats as no preferred
            // mode.
            windowLayoutParams.preferredDisplayModeId = rate_mode_id;
            window.setAttributes(windowLayoutParams);
        }
        // This check comes after the SDK's onCreate, so the SDK still sees this creation before
        // the activity finishes.
        if((getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0){
            Log.i("max ad","onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Unlike onActivityResult, the SDK is notified before the superclass here.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean hasNotificationPermissions() {
        // Stays false below KitKat, where neither branch runs.
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(NOTIFICATION_SERVICE);
            if (null != nm) {
                ret = nm.areNotificationsEnabled();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) UnityPlayer.currentActivity.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = UnityPlayer.currentActivity.getApplicationInfo();
            String pkg = UnityPlayer.currentActivity.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            // checkOpNoThrow and OP_POST_NOTIFICATION are not public API, so they are reached by
            // reflection; the field is static, so the argument passed to get is ignored.
            try {
                Class<?> appOpsClazz = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClazz.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClazz.getDeclaredField(OP_POST_NOTIFICATION);
                int value = (int) opPostNotificationValue.get(Integer.class);
                ret = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException ex) {
                // Any failure to find or call these members is reported as permission granted, not
                // denied.
                ret = true;
            }
        }
        return ret;
    }

    public String getAndroidVerionCode() {
        int versionCode = 0;
        try {
            // Uses the int versionCode field of PackageInfo.
            versionCode = UnityPlayer.currentActivity.getApplicationContext().getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns "0" when the package lookup throws.
        return Integer.toString(versionCode);
    }

    public String getAdjustStr() {
        String adjustAttribution = CGAdjustWrapper.getAdjustAttribution();
        Log.i("cg adjust", "Adjust-Attribution: " + adjustAttribution);
        return adjustAttribution;
    }

    public String getFBCampaignStr() {
        String fbc_Campaign = CGAdjustWrapper.getCampaign();
        Log.i("cg adjust", "fbc-CampaignStr: " + fbc_Campaign);
        return fbc_Campaign;
    }
}
