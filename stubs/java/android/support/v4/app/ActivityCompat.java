/*
 * Stand-in for the support library's ActivityCompat (support-v4, served only as an Android
 * archive): the one member the app calls, done on the platform Activity.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

public class ActivityCompat {

    /**
     * Asks for the permissions on Android 6 and later; before that they were granted at install,
     * so the result arrives at once, all granted.
     */
    public static void requestPermissions(Activity activity, String[] permissions,
            int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            int[] grantResults = new int[permissions.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            // Called at once; the support library posts it later.
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
