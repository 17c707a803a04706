/*
 * Shows a local HTML page from the app's assets inside a WebView, with the screen orientation
 * locked from PhoneInfo.SCREENDIRECTION. onCreate sets the orientation and inflates the layout.
 * initView then binds the views before initData configures the WebView, because both web clients
 * write to mProgressBar. The progress bar appears when a page starts and is hidden when loading
 * reaches 100 or the page finishes. The return and close icons both just finish the screen.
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

public class ProtocolActivity extends Activity {

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ImageView ivReturn;
	private ImageView ivDelete;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 0 selects landscape; any other value selects portrait.
		if (PhoneInfo.SCREENDIRECTION == 0) {
            // 横屏
			LogUtils.output("屏幕方向", "0");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // 竖屏
        	LogUtils.output("屏幕方向", "1");
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_protocol"));
		initView();
		initData();
	}

	private void initData() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 设置可以缩放网页  
		webSettings.setBuiltInZoomControls(true);  
		// 通过进度更新事件来设置进度条进度  
		mWebView.setWebChromeClient(new ProtocolChromeClient());  
		// 表示所有url地址均在WebView中加载  
		mWebView.setWebViewClient(new ProtocolWebClient());  
		// An android_asset URL is read from the APK's assets folder, so the page needs no network.
		mWebView.loadUrl("file:///android_asset/chuang.html");
	}

	private void initView() {
		mWebView = (WebView) findViewById(ResourcesUtils.getIdByName(this, "id", "webView"));
		mProgressBar = (ProgressBar) findViewById(ResourcesUtils.getIdByName(this, "id", "progressBar"));
		ivReturn = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_return"));
		ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_delete"));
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

	class ProtocolWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtils.output("H5界面响应", url);
			// Returning the superclass result leaves navigation to the WebView, so links open in
			// place; the URL is only logged.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);// 开始加载网页时显示进度条
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 结束时关闭进度条  
			if (mProgressBar.isShown()) {  
				mProgressBar.setVisibility(View.GONE);  
			}
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Cancelling aborts the load on any certificate error instead of showing the page.
			handler.cancel();
		}
		
	}

	class ProtocolChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			mProgressBar.setProgress(newProgress*100);
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		
	}
}
