/*
 * Keeps one game activity in a static field and forwards every activity callback, with its
 * arguments, to ChannelAgent.getInstance(), passing back the agent's answer only for onKeyDown.
 * The first forwarded call creates the agent, and that reads the channel config through the stored
 * activity. So setActivity must run before any forwarded callback. Otherwise the config read fails
 * and the call ends in an IllegalStateException.
 */
package com.pellalix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pellalix.channel.ChannelAgent;

/**
 * Holds the game activity and hands each of its callbacks to the current channel agent.
 */
public class ActivityManager {
    /**
     * Null until setActivity runs. ConfigHelper's first read and DeviceTool both dereference it,
     * so a call before setActivity fails.
     */
    private static Activity activity;

    /**
     * Replacing the activity later does not reload the config or rebuild the agent, because both
     * are cached on their first use.
     */
    public static void setActivity(Activity act) {
        activity = act;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void onResume() {
        ChannelAgent.getInstance().onResume();
    }

    public static void onPause() {
        ChannelAgent.getInstance().onPause();
    }

    public static void onStop() {
        ChannelAgent.getInstance().onStop();
    }

    public static void onStart() {
        ChannelAgent.getInstance().onStart();
    }

    public static void onRestart() {
        ChannelAgent.getInstance().onRestart();
    }

    public static void onDestroy() {
        ChannelAgent.getInstance().onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        ChannelAgent.getInstance().onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChannelAgent.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        ChannelAgent.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onSaveInstanceState(Bundle outState) {
        ChannelAgent.getInstance().onSaveInstanceState(outState);
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        ChannelAgent.getInstance().onRestoreInstanceState(savedInstanceState);
    }

    public static void onBackPressed() {
        ChannelAgent.getInstance().onBackPressed();
    }

    /**
     * Returns the agent's answer, which is false unless the agent overrides onKeyDown.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        return ChannelAgent.getInstance().onKeyDown(keyCode, event);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        ChannelAgent.getInstance().onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }
}
