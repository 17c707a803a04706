/*
 * Stand-in for the aggregated-payment SDK: its trade type names.
 */
package com.switfpass.pay;

public class MainApplication {
    public static final String WX_APP_TYPE = "pay.weixin.app";
    public static final String PAY_WX_WAP = "pay.weixin.wappay";
    public static final String PAY_NEW_ZFB_WAP = "pay.alipay.wappay";
}
