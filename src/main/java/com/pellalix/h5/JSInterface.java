/*
 * Receives JSON messages from the game page through postMessage, in the form {"fun": name, "arg":
 * string}, and sends each one to the matching ChannelAgent method. A pay request carries a nested
 * JSON string with user, order, product and amount fields. A memory request is answered
 * asynchronously by calling back into the page through GameInterface.callJs, not by a return
 * value. Any error while parsing or handling a message is logged and the message is dropped.
 */
package com.pellalix.h5;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.pellalix.channel.ChannelAgent;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

public class JSInterface {
    /**
     * These names serve both as request values of "fun" and as callback names passed to
     * NavigaCallBack; they are public static and not final.
     */
    public static String CALL_LOGIN = "call_login";
    public static String CALL_LOGOUT = "call_logout";
    public static String CALL_PAY = "call_pay";
    public static String CALL_REPORT_ENTER_ZONE = "call_report_enter_zone";
    public static String CALL_REPORT_CREATE_ROLE = "call_report_create_role";
    public static String CALL_REPORT_LOGIN_ROLE = "call_report_login_role";
    public static String CALL_REPORT_LOGOUT_ROLE = "call_report_logout_role";
    public static String CALL_REPORT_LEVEL_UP = "call_report_level_up";
    public static String CALL_GET_MEM_INFO = "call_get_mem_info";

    private ChannelAgent channelAgent;

    JSInterface(ChannelAgent agent) {
        channelAgent = agent;
    }

    /**
     * The WebView calls this on its own bridge thread, not on the UI thread.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        if (null != channelAgent) {
            Log.e("webgame", "postMessage" + message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                // getString throws when a key is missing, so both "fun" and "arg" must be present
                // even where arg is unused, such as call_get_mem_info.
                String fun = jsonObject.getString("fun");
                String arg = jsonObject.getString("arg");
                // The checks are separate ifs, but since all constants differ, at most one branch
                // runs for each message.
                if (fun.equals(CALL_LOGIN)) {
                    channelAgent.login(arg);
                }
                if (fun.equals(CALL_LOGOUT)) {
                    channelAgent.logout(arg);
                }

                if (fun.equals(CALL_PAY)) {
                    // arg is itself a JSON string, for example
                    // {"userInfo":"u","orderID":"o1","productID":"p1","amount":600}; getInt also
                    // accepts a numeric string.
                    JSONObject jsonObject1 = new JSONObject(arg);
                    String userinfo = jsonObject1.getString("userInfo");
                    String orderId = jsonObject1.getString("orderID");
                    String productId = jsonObject1.getString("productID");
                    int price = jsonObject1.getInt("amount");
                    channelAgent.pay(userinfo, orderId, productId, price);
                }

                if (fun.equals(CALL_REPORT_ENTER_ZONE)) {
                    channelAgent.reportEnterZone(arg);
                }

                if (fun.equals(CALL_REPORT_CREATE_ROLE)) {
                    channelAgent.reportCreateRole(arg);
                }

                if (fun.equals(CALL_REPORT_LOGIN_ROLE)) {
                    channelAgent.reportLoginRole(arg);
                }

                if (fun.equals(CALL_REPORT_LOGOUT_ROLE)) {
                    channelAgent.reportLogoutRole(arg);
                }

                if (fun.equals(CALL_REPORT_LEVEL_UP)) {
                    channelAgent.reportLevelUp(arg);
                }
                if (fun.equals(CALL_GET_MEM_INFO)) {
                    JSONObject result = new JSONObject();
                    int pid = android.os.Process.myPid();

                    int pids[] = new int[]{pid};
                    ActivityManager am = (ActivityManager) GameActivity.getInstance()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    Debug.MemoryInfo mi[] = am.getProcessMemoryInfo(pids);
                    // getTotalPss returns KB, and integer division turns it into MB; for example,
                    // 153600 KB gives 150.
                    result.put("pss", mi[0].getTotalPss() / 1024);

                    String str = "";
                    FileReader fr = new FileReader("/proc/meminfo");
                    BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
                    str = localBufferedReader.readLine(); // 读取meminfo第一行，
                    // The first line reads like "MemTotal: 3809384 kB"; field 1 after splitting on
                    // whitespace is KB, and 3809384 / 1024 gives 3720 MB.
                    long total_memory = Integer.parseInt(str.split("\\s+")[1]) / 1024; // 系统内存
                    localBufferedReader.close();
                    // pss is stored as a number and "all" as a string, giving for example
                    // {"pss":150,"all":"3720"}.
                    result.put("all", String.valueOf(total_memory));
                    GameInterface.getInstance()
                            .callJs(CALL_GET_MEM_INFO, result.toString());
                }
            } catch (Exception e) {
                // Only a log line is written; the page gets no callback about the failure.
                Log.e("webgame", "postMessage" + e.getMessage());
            }
        }

    }

}
