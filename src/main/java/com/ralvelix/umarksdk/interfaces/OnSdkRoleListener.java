package com.ralvelix.umarksdk.interfaces;

/**
 * Result of a role report; each report has its own listener type built on this one.
 */
public interface OnSdkRoleListener {
    void onSuccess();

    /**
     * msg is the text saying why the report did not succeed.
     */
    void onFailed(String msg);
}
