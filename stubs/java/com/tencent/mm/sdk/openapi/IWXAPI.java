/*
 * Stand-in for the WeChat SDK's API.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    /**
     * WeChat's sendReq takes any BaseReq.
     */
    boolean sendReq(PayReq req);
}
