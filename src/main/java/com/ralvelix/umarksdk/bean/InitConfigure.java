/*
 * Game settings for RalveLixSdk.init, which copies them into PhoneInfo.
 */
package com.ralvelix.umarksdk.bean;

public class InitConfigure {
    public int appid;
    public int channel;
    /** 0 landscape, 1 portrait. */
    public int screenDirection;
}
