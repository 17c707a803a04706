/*
 * Returns a new HttpStack on each call, chosen from the device's Android API level read at that
 * moment.
 */
package com.ralvelix.umarksdk.asynchttpstack.httpstacks;

import android.os.Build;

public final class HttpStackFactory {

    /** SDK 9 */
    private static final int GINGERBREAD_SDK_NUM = 9;

    /** 判断当前系统大于等于 SDK 9 就使用 HttpUrlConnStack 否则使用HttpClientStack */
    public static HttpStack createHttpStack() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= GINGERBREAD_SDK_NUM) {
            return new HttpUrlConnStack();
        } else {
            return new HttpClientStack();
        }
    }

}
