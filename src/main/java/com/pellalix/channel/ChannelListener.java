package com.pellalix.channel;

/**
 * Receives the channel agent's events; GameInterface forwards them to the page.
 */
public interface ChannelListener {
    /**
     * isSuccess is what the agent passed to triggerInitializedEvent.
     */
    void onInitialized(boolean isSuccess);

    void onLogin(String loginData);

    void onLogout();
}
