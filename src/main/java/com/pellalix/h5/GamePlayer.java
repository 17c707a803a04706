/*
 * Builds the game view once. It is a black, full-screen LinearLayout that holds a hidden WebView
 * with the JsInterface bridge and, in turn, each splash image. The page starts loading straight
 * away while a chain of asset images named splash_1.png, splash_2.png and so on fades in and out
 * over it. When the next image is missing or cannot be decoded, the chain ends in closeSplash.
 * That method reveals the WebView and starts login if GameInterface reports that the SDK is ready.
 */
package com.pellalix.h5;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellalix.channel.ChannelAgent;
import com.pellalix.channel.ConfigHelper;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.InputStream;

public class GamePlayer {
    private static GamePlayer instance = null;

    public static GamePlayer getInstance() {
        if (instance == null) {
            instance = new GamePlayer();
        }
        return instance;
    }

    /**
     * Null until init runs; GameInterface.callJs checks for that before calling the page.
     */
    private WebView webPlayer;

    public WebView getWebPlayer() {
        return webPlayer;
    }

    public GamePlayer() {
        instance = this;
    }

    public Activity act;
    private Boolean isGamePlayerInit = false;
    /**
     * Set only in showGame; GameInterface reads it to decide whether SDK initialization should
     * start login.
     */
    private Boolean isShowGame = false;

    public Boolean getIsShowGame() {
        return isShowGame;
    }

    public void init(Activity _act, ChannelAgent channelAgent) {
        // Only the first call builds views; later calls with another activity are ignored.
        if (!isGamePlayerInit) {
            isGamePlayerInit = true;
            act = _act;

            DisplayMetrics m = new DisplayMetrics();
            act.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(m);
            rootView = new LinearLayout(act);
            rootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            rootView.setOrientation(LinearLayout.VERTICAL);
            webPlayer = new WebView(act.getApplicationContext());
            webPlayer.setBackgroundColor(Color.BLACK);
            webPlayer.setLayoutParams(rootLayoutParams);
            // The page reaches JSInterface.postMessage through the JS global named JsInterface.
            webPlayer.addJavascriptInterface(new JSInterface(channelAgent), "JsInterface");
            webPlayer.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webPlayer.getSettings().setDomStorageEnabled(true);
            webPlayer.getSettings().setAppCacheEnabled(true);
            // getExternalFilesDir returns null when external storage is unavailable, and
            // getAbsolutePath would then throw.
            String appCache = act.getExternalFilesDir("webcache").getAbsolutePath();

            webPlayer.getSettings().setAppCachePath(appCache);
            webPlayer.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webPlayer.getSettings().setDatabaseEnabled(true);
            webPlayer.getSettings().setAllowFileAccess(true);
            webPlayer.getSettings().setJavaScriptEnabled(true);
            webPlayer.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    String info = consoleMessage.message() + " " + consoleMessage.lineNumber() + " " + consoleMessage.sourceId();
                    Log.d("webgame", info);
                    // Returning true marks the message as handled, so the WebView's default
                    // console logging is suppressed.
                    return true;
                }

                @Override
                public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                        WebStorage.QuotaUpdater quotaUpdater) {
                    // Each time the limit is hit, the quota becomes twice the space needed; for
                    // example, 5 MB needed gives a 10 MB quota.
                    quotaUpdater.updateQuota(spaceNeeded * 2);
                }
            });
            webPlayer.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView webView, int i, String s, String s1) {
                    super.onReceivedError(webView, i, s, s1);
                    // s1 is the URL that failed; it is appended to the message the user sees.
                    String str = "连接游戏失败 请稍后重试！！" + s1;
                    Toast.makeText(act, str, Toast.LENGTH_SHORT)
                            .show();
                    Log.e("webgame", str);
                }
            });
            // Hidden until showGame, so the splash shows on a black background while the page
            // loads.
            webPlayer.setVisibility(View.GONE);
            rootView.addView(webPlayer);
            rootView.setLayoutParams(rootLayoutParams);
            rootView.setBackgroundColor(Color.BLACK);
            // addContentView layers the root over any existing content instead of replacing it.
            act.addContentView(rootView, rootLayoutParams);
            playSplash();
            // Loading starts at the same time as the splash, so its time overlaps the splash time.
            startGame();
        }
    }

    private void startGame() {
        String game_url = ConfigHelper.getGameUrl();
        Log.e("webgame", "game_url " + game_url);
        // An empty URL leaves the WebView blank, and a null URL throws on isEmpty.
        if (!game_url.isEmpty()) {
            webPlayer.loadUrl(game_url);
        }
    }

    private void showGame() {
        if (webPlayer != null) {
            webPlayer.setVisibility(View.VISIBLE);
            isShowGame = true;
        }
    }

    private LinearLayout rootView;
    /**
     * One layout-params object is shared by the root, the WebView and each splash image.
     */
    LinearLayout.LayoutParams rootLayoutParams;

    private ImageView splash;

    public void playSplash() {
        createSplash(1);
    }

    /**
     * Reached at the end of the splash chain; if the SDK is not ready yet, onInitialized starts
     * login later instead.
     */
    public void closeSplash() {
        if (splash != null) {
            splash.clearAnimation();
            rootView.removeView(splash);
            splash = null;
        }
        showGame();
        if (GameInterface.getInstance().isInit()) {
            ChannelAgent.getInstance().login("");
        }
    }

    /**
     * Shows the splash at this index and returns true, or closes the splash and returns false when
     * it cannot be shown.
     */
    public Boolean createSplash(int index) {
        try {
            // For example, index 1 opens "splash_1.png".
            String background = String.format("splash_%s.png", index);
            // A missing asset throws, and the catch block below leads to closeSplash; this is how
            // the chain normally ends.
            InputStream inputStream = act.getAssets().open(background);
            if (inputStream != null) {
                Bitmap bit = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // An asset that does not decode to an image falls through to closeSplash without
                // throwing.
                if (bit != null) {
                    splash = new ImageView(act);
                    splash.setImageBitmap(bit);
                    splash.setLayoutParams(rootLayoutParams);
                    splash.setScaleType(ImageView.ScaleType.FIT_XY);
                    rootView.addView(splash);
                    // The image fades in over 1500 ms and then, with one reversed repeat, fades
                    // out over another 1500 ms, so each image takes about 3 s.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setRepeatCount(1);
                    alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
                    alphaAnimation.setDuration(1500);
                    alphaAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // With splash_1 and splash_2 present, the chain shows 1, then 2, and
                            // then index 3 fails and closes the splash after about 6 s.
                            if (splash != null) {
                                splash.clearAnimation();
                                rootView.removeView(splash);
                                splash = null;
                            }
                            // 播放下一张闪屏，没有时关闭闪屏
                            createSplash(index + 1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    splash.startAnimation(alphaAnimation);
                    return true;
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e("webgame", msg);
        }
        // Reached when the asset is missing, cannot be decoded, or any step threw.
        closeSplash();
        return false;

    }
}
