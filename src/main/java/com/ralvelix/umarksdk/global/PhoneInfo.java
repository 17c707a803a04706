package com.ralvelix.umarksdk.global;

/**
 * The SDK's shared state: device and game facts set by RalveLixSdk.init, and the session and
 * payment values that the screens set and read.
 */
public class PhoneInfo {
    public static String APPID = "";
    public static String CHANNEL = "";
    /**
     * Sent as ostype in every role report.
     */
    public static String OSTYPE = "android";
    public static String MAC = "";
    public static String CLIENTUA = "";
    /** 0 landscape, 1 portrait. */
    public static int SCREENDIRECTION = 0;
    public static String KEFUPHONE = "";
    public static String KEFUQQ = "";

    /** The logged-in user and the sign and time of the last token check. */
    public static String USERID = "";
    /**
     * USERID, SIGN and TIME are cleared to "" by logout.
     */
    public static String SIGN = "";
    public static String TIME = "";
    /** 1 trial account, 2 account and password. */
    public static int LOGINTYPE = 0;
    /** The account name that the phone login's code request returned. */
    public static String ACCOUNTBINDPHONE = "";

    /** 0 Alipay, 1 WeChat, 2 bank card. */
    public static int PAYTYPE = 0;
    /** Price in fen of the order on the recharge screen. */
    public static String GOODSPRICE = "";
}
