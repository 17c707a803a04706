/*
 * Stand-in for the aggregated-payment SDK's entry. No payment service is reached: it keeps the
 * last request, and the order stays unpaid.
 */
package com.switfpass.pay.activity;

import android.app.Activity;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
    public static RequestMsg lastRequest;

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        lastRequest = msg;
    }

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        lastRequest = msg;
    }
}
