/*
 * Stand-in for the Alipay client SDK. No Alipay app is reached, so every payment ends unpaid:
 * the result is the "cancelled by the user" status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** The order string of the last payment asked for. */
    public static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        lastOrderInfo = orderInfo;
        // Fixed; Alipay's pay blocks until payment ends.
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
