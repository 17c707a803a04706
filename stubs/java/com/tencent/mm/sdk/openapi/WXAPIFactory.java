/*
 * Stand-in for the WeChat SDK's factory. No WeChat app is reached: the API keeps the last request
 * and answers that it was not sent, so the order stays unpaid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static PayReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(PayReq req) {
                lastRequest = req;
                return false;
            }
        };
    }
}
