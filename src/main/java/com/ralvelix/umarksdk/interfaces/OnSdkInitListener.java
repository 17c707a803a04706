/*
 * RalveLixSdk calls onSuccess once its permission request is answered.
 */
package com.ralvelix.umarksdk.interfaces;

public interface OnSdkInitListener {
    void onSuccess();

    void onFailed(String msg);
}
