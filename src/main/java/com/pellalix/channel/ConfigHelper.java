/*
 * Loads the properties file on the first getConfig and caches it. Every getter then reads from
 * that cache. A failed read throws and leaves the cache null, so the next call tries the load
 * again.
 */
package com.pellalix.channel;

import com.pellalix.android.ActivityManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the channel configuration from assets/channel.properties once, through the activity held
 * by ActivityManager. A missing key reads as "".
 */
public class ConfigHelper {
    private static final String CONFIG_FILE = "channel.properties";
    /**
     * Assigned only after a complete load, so a half-read file is never cached.
     */
    private static Properties config;

    public static String getConfig(String key) {
        if (config == null) {
            Properties loaded = new Properties();
            try {
                InputStream in = ActivityManager.getActivity().getAssets().open(CONFIG_FILE);
                loaded.load(in);
                in.close();
            } catch (Exception e) {
                throw new IllegalStateException("cannot read assets/" + CONFIG_FILE, e);
            }
            config = loaded;
        }
        // A key missing from the file, such as "init_url", gives "" and never null.
        return config.getProperty(key, "");
    }

    public static String getGameUrl() {
        return getConfig("game_url");
    }

    public static String getChannelID() {
        return getConfig("channel_id");
    }

    public static String getChannelInitUrl() {
        return getConfig("init_url");
    }

    public static String getAppID() {
        return getConfig("app_id");
    }

    public static String getAgentClass() {
        return getConfig("agent_class");
    }
}
