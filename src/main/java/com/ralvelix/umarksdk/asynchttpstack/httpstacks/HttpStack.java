/*
 * Contract for components that run a Request over the network and produce its Response.
 */
package com.ralvelix.umarksdk.asynchttpstack.httpstacks;

import com.ralvelix.umarksdk.asynchttpstack.base.Request;
import com.ralvelix.umarksdk.asynchttpstack.base.Response;

public interface HttpStack {

    /** 执行请求网络的操  */
    Response performRequest(Request<?> request);

}
