package com.ralvelix.umarksdk.asynchttpstack.config;

/**
 * need some config infors
 */
public abstract class HttpConfig {
    /** need setting user-agent info, default "default" */
    public String userAgent = "default";
    /** set the so timeout of request,default 10s */
    public int soTimeOut = 10 * 1000;
    /** set the connection timeout of request,default 10s */
    public int connTimeOut = 10 * 1000;
}
