/*
 * Connects channel SDK events to the game page. Its listener is registered on the ChannelAgent
 * only once. Login and logout events become calls to the page function NavigaCallBack(fun, data),
 * which run on the UI thread in the web player. Login is started by whichever side finishes later:
 * onInitialized here once the game is shown, or GamePlayer.closeSplash once the SDK is ready.
 */
package com.pellalix.h5;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.pellalix.channel.ChannelAgent;
import com.pellalix.channel.ChannelListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

public class GameInterface {
    private static GameInterface instance = null;

    public static GameInterface getInstance() {
        if (instance == null) {
            instance = new GameInterface();
        }
        return instance;
    }

    /**
     * The last object built becomes the shared instance returned by getInstance.
     */
    public GameInterface() {
        instance = this;
    }

    private Activity act;
    /**
     * Set by the first init call only; together with isSdkInit it decides what isInit returns.
     */
    private Boolean isGameInterfaceInit = false;
    /**
     * Changed only by the onInitialized callback, so it stays false until the SDK reports.
     */
    private Boolean isSdkInit = false;

    protected void init(Activity _act, ChannelAgent channelAgent) {
        // Repeated init calls do nothing, so the first activity and listener are kept.
        if (!isGameInterfaceInit) {
            isGameInterfaceInit = true;
            act = _act;
            channelAgent.setEventListener(new ChannelListener() {
                @Override
                public void onInitialized(boolean isSuccess) {
                    isSdkInit = isSuccess;
                    // 游戏界面已显示时，SDK初始化完成即登录
                    if (isInit() && GamePlayer.getInstance().getIsShowGame()) {
                        // The empty-string login starts the SDK login; the result comes back
                        // through onLogin.
                        ChannelAgent.getInstance().login("");
                    }
                }

                @Override
                public void onLogin(String loginData) {
                    // NO_WRAP Base64 keeps the data free of quotes and newlines inside the
                    // single-quoted JS string; for example "{}" becomes "e30=".
                    final String enc_loginData = Base64.encodeToString(loginData.getBytes(),
                            Base64.NO_WRAP);
                    // Sent through the static instance rather than the object that registered the
                    // listener.
                    instance.callJs(JSInterface.CALL_LOGIN, enc_loginData);
                }

                @Override
                public void onLogout() {
                    instance.callJs(JSInterface.CALL_LOGOUT, "");
                }
            });
        }

    }

    protected void callJs(final String fun, final String data) {
        // The WebView has to be touched on the UI thread, and callers such as JSInterface run on
        // the bridge thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webview = GamePlayer.getInstance().getWebPlayer();
                if (webview != null) {
                    // fun and data are placed unescaped between single quotes, so neither may
                    // contain a quote or a backslash.
                    String str = String.format("javascript:NavigaCallBack('%s','%s')", fun, data);
                    // API 19 and later use evaluateJavascript, which logs the returned value;
                    // older versions load a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webview.evaluateJavascript(str, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.e("H5", "callJs onReceiveValue " + s);
                            }
                        });
                    } else {
                        webview.loadUrl(str);
                    }
                }
            }
        });
    }

    public Boolean isInit() {
        return isGameInterfaceInit && isSdkInit;
    }

}
