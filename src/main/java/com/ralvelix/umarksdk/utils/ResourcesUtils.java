package com.ralvelix.umarksdk.utils;

import android.content.Context;

import bfb.weixin.pay.StartActivity;

/**
 * Looks up the app's resources by type and name, so the SDK needs no generated R class.
 */
public class ResourcesUtils {

    /**
     * className is the resource type, such as "layout", "id" or "string".
     */
    public static int getIdByName(Context context, String className, String name) {
        return StartActivity.getIdByName(context, className, name);
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdByName(context, "string", name));
    }
}
