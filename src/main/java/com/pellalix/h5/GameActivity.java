/*
 * Hosts the game in a full-screen window. It starts crash reporting and then wires up the channel
 * agent, the web player and the JS callback bridge. onCreate runs in a fixed order: the agent
 * receives the saved state first, GamePlayer builds the views and starts the splash, and
 * GameInterface registers the agent's event listener. initialize() comes last, so the listener is
 * already in place when the SDK reports that it has initialized. All other callbacks only pass
 * their arguments on.
 */
package com.pellalix.h5;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.DeviceTool;
import com.pellalix.channel.ChannelAgent;
import com.pellalix.channel.ConfigHelper;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Host activity. It forwards every lifecycle and result callback to
 * com.pellalix.android.ActivityManager and keeps itself in a static field that JSInterface reads.
 */
public class GameActivity extends Activity {
    /**
     * Set in onCreate and never cleared in onDestroy, so it keeps pointing at the last created
     * activity.
     */
    private static GameActivity instance;

    public static GameActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any setup, so callbacks forwarded to ActivityManager already have an
        // activity to act on.
        com.pellalix.android.ActivityManager.setActivity(this);
        instance = this;
        WebView webView = new WebView(this);
        webView.getWidth();
        // The window resizes for the soft keyboard, and the keyboard stays hidden when the
        // activity starts.
        this.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // requestWindowFeature must run before any content is added; GamePlayer.init calls
        // addContentView later, so this line has to stay ahead of that call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Crash reporting starts with debug mode off, which is the third argument.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        // The channel tag is the channel ID joined to itself with an underscore; for example, ID
        // "7" gives "7_7".
        CrashReport.setAppChannel(this, ConfigHelper.getChannelID() + "_" + ConfigHelper.getChannelID());
        CrashReport.setAppVersion(this, DeviceTool.getVersion());
        ChannelAgent channelAgent = ChannelAgent.getInstance();
        // The agent gets the saved state before the player and interface are built.
        channelAgent.onCreate(savedInstanceState);
        GamePlayer.getInstance().init(this, channelAgent);
        // Registers the ChannelListener; this must happen before initialize() so that
        // onInitialized is delivered to it.
        GameInterface.getInstance().init(this, channelAgent);
        channelAgent.initialize();
    }

    /**
     * finish() is followed at once by System.exit(0), which ends the process, so later lifecycle
     * callbacks such as onDestroy may never run.
     */
    public void onExit() {
        finish();
        System.exit(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.pellalix.android.ActivityManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.pellalix.android.ActivityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.pellalix.android.ActivityManager.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.pellalix.android.ActivityManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        com.pellalix.android.ActivityManager.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        com.pellalix.android.ActivityManager.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        com.pellalix.android.ActivityManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called here, so results reach only ActivityManager.
        com.pellalix.android.ActivityManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        com.pellalix.android.ActivityManager.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        com.pellalix.android.ActivityManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        com.pellalix.android.ActivityManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // super runs first, and by default it finishes the activity; ActivityManager is told
        // afterwards.
        super.onBackPressed();
        com.pellalix.android.ActivityManager.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ActivityManager gets the first chance at every key; returning true consumes the event,
        // and the default handling is skipped.
        if (com.pellalix.android.ActivityManager.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        com.pellalix.android.ActivityManager.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }
}
