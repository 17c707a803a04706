/*
 * Shows a web page inside this screen, with the orientation taken from the global PhoneInfo
 * setting. onCreate sets the orientation, inflates the layout found by name, then calls initView
 * and initData in that order. initView binds the views and makes both image buttons close the
 * screen. initData turns on JavaScript and zoom, attaches the two clients below and starts the
 * load. The clients share mProgressBar: they show it when a page starts, feed it progress and hide
 * it when loading ends.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

/**
 * 礼包界面
 */
public class GiftBagActivity extends Activity{
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ImageView ivReturn,ivDelete;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only 0 gives landscape; any other value, not just 1, falls through to portrait.
        if(PhoneInfo.SCREENDIRECTION == 0){ //默认横屏为0;1为竖屏
            LogUtils.output("屏幕方向","0");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            LogUtils.output("屏幕方向","1");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout is found by its resource name at run time, so a layout called umark_giftbag
        // must exist in the packaged resources.
        setContentView(ResourcesUtils.getIdByName(this,"layout","umark_giftbag"));
        // initView must run first, because initData uses mWebView, which only initView assigns.
        initView();
        initData();
    }

    private void initData() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        mWebView.setWebChromeClient(new ProtocolChromeClient());
        mWebView.setWebViewClient(new ProtocolWebClient());
        mWebView.loadUrl("https://portal.example/dljy/m/index.html");
    }

    private void initView() {
        // Every view is found by name, so the layout must declare these four ids.
        mWebView = (WebView) findViewById(ResourcesUtils.getIdByName(this,"id","webView"));
        mProgressBar = (ProgressBar) findViewById(ResourcesUtils.getIdByName(this,"id","progressBar"));
        ivReturn = (ImageView) findViewById(ResourcesUtils.getIdByName(this,"id","iv_return"));
        ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this,"id","iv_delete"));

        // Both the return and delete icons only finish the activity.
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置自定义的WebViewClient,用于处理URL请求回调
     */
    class ProtocolWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.output("H5界面响应",url);
            // The default result lets the WebView load the link itself, so navigation stays in
            // this screen; the override only adds logging.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // This runs for every page start, including later links, so the bar reappears on each
            // navigation.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mProgressBar.isShown()) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * 证书校验失败时取消加载。
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * 自定义WebChromeClient用于更新进度条
     */
    class ProtocolChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            mProgressBar.setProgress(newProgress * 100);
            // At 100 the bar becomes INVISIBLE and keeps its layout space, while onPageFinished
            // uses GONE; whichever runs first hides it.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
