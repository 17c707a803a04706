/*
 * Stand-in for the analytics service's client: it records each event in events and sends
 * nothing.
 */
package com.reyun.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TrackingIO {
    public static final List<String> events = new ArrayList<String>();

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        events.add("init " + appKey + " " + channelId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        events.add("register " + accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        events.add("login " + accountId);
    }

    public static void setPaymentStart(String transactionId, String paymentType,
            String currencyType, float currencyAmount) {
        events.add("paymentStart " + transactionId + " " + paymentType + " " + currencyType + " "
                + currencyAmount);
    }
}
