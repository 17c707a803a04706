/*
 * RalveLixSdk.logout calls onSuccess at once after clearing the session.
 */
package com.ralvelix.umarksdk.interfaces;

public interface OnSdkLogoutListener {
    void onSuccess();

    void onFailed();
}
