/*
 * Stand-in for the crash-report service's client: it keeps what the app tells it and sends
 * nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static String appId;
    public static String appChannel;
    public static String appVersion;

    /**
     * isDebug ignored; installs no crash handler, unlike Bugly.
     */
    public static void initCrashReport(Context context, String crashReportAppID, boolean isDebug) {
        appId = crashReportAppID;
    }

    public static void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }

    public static void setAppVersion(Context context, String version) {
        appVersion = version;
    }
}
