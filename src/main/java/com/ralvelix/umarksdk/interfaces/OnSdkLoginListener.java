/*
 * Gets the login screens' results through RalveLixSdk's main-thread handler.
 */
package com.ralvelix.umarksdk.interfaces;

import com.ralvelix.umarksdk.bean.LoginResult;

public interface OnSdkLoginListener {
    void onSuccess(LoginResult result);

    void onFailed(String msg);
}
