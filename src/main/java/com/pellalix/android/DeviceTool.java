package com.pellalix.android;

import android.app.Activity;
import android.provider.Settings;

/**
 * Device and package facts of the game activity held by ActivityManager.
 */
public class DeviceTool {

    /** The app's versionName, or "" when it cannot be read. */
    public static String getVersion() {
        // Only the read is inside the try, so a null activity also ends in the catch and yields
        // "".
        Activity activity = ActivityManager.getActivity();
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The ANDROID_ID of this device and user. */
    public static String getDeviceID() {
        // Not guarded: with no activity set this throws NullPointerException.
        return Settings.Secure.getString(ActivityManager.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
