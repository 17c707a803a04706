/*
 * Gets the order number and price on success, else the reason.
 */
package com.ralvelix.umarksdk.interfaces;

import com.ralvelix.umarksdk.bean.PayResult;

public interface OnSdkPayListener {
    void onSuccess(PayResult payResult);

    void onFailed(String msg);
}
