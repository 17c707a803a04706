package com.ralvelix.umarksdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The overlay permission that the float ball needs.
 */
public class FloatingPermissonUtil {

    /** Opens the system setting where the player lets this app draw over other apps. */
    public static void openSetting(Activity activity) {
        // The package: data opens this app's own entry instead of the full list of apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
