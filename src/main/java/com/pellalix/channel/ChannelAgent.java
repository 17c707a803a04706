/*
 * Builds one agent by reflection from the configured class name and keeps it for the process.
 * Subclasses override only the hooks their channel needs. Results go back through the protected
 * trigger methods to the single listener set by setEventListener. The listener should be set
 * before initialize or login, because a trigger fired with no listener drops its event.
 */
package com.pellalix.channel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Base of the channel agents. getInstance creates the agent class named by agent_class in the
 * channel config. The hooks do nothing here; an agent overrides those its channel needs.
 */
public abstract class ChannelAgent {
    /**
     * Set by the first successful getInstance and never reset. A failed creation leaves it null,
     * so the next call tries again.
     */
    private static ChannelAgent instance;
    /**
     * The one receiver of trigger events. It is null until setEventListener, and a later call
     * replaces it.
     */
    private ChannelListener eventListener;

    public static ChannelAgent getInstance() {
        if (instance == null) {
            try {
                // An empty agent_class, an unknown class, a class without a usable no-argument
                // constructor, or one that is not a ChannelAgent all end in the
                // IllegalStateException below.
                instance = (ChannelAgent) Class.forName(ConfigHelper.getAgentClass())
                        .getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // Reads the class name again only for the message. If the config file itself could
                // not be read, this second read throws the config's own IllegalStateException
                // instead.
                throw new IllegalStateException("cannot create channel agent "
                        + ConfigHelper.getAgentClass(), e);
            }
        }
        return instance;
    }

    public abstract String getAgentID();

    public void setEventListener(ChannelListener listener) {
        eventListener = listener;
    }

    /**
     * Events fired before setEventListener are lost, not queued.
     */
    protected void triggerInitializedEvent(boolean isSuccess) {
        if (eventListener != null) {
            eventListener.onInitialized(isSuccess);
        }
    }

    protected void triggerLoginEvent(String loginData) {
        if (eventListener != null) {
            eventListener.onLogin(loginData);
        }
    }

    protected void triggerLogoutEvent() {
        if (eventListener != null) {
            eventListener.onLogout();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void initialize() {
    }

    public void login(String extra) {
    }

    public void logout(String extra) {
    }

    public void pay(String itemInfo, String orderID, String sku, double price) {
    }

    public void reportEnterZone(String userExtraJsonString) {
    }

    public void reportCreateRole(String userExtraJsonString) {
    }

    public void reportLoginRole(String userExtraJsonString) {
    }

    public void reportLogoutRole(String userExtraJsonString) {
    }

    public void reportLevelUp(String userExtraJsonString) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onBackPressed() {
    }

    /**
     * The default false means this agent did not handle the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
    }
}
