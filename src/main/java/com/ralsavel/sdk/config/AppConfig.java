package com.ralsavel.sdk.config;

import android.content.Context;

import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * SDK settings, read from the asset cqsdk_config.properties, and the state shared by every request.
 */
public class AppConfig {
    /** The game's callback, given at init. */
    public static LTCallback SDKCallback;
    /** Sent with every request; TOKEN is the logged-in user's token. */
    public static Map<String, Object> params = new HashMap<>();

    private static final AppConfig instance = new AppConfig();

    public String channel = "";
    public String cp_id = "";
    public String base_url = "";

    public static AppConfig getInstance() {
        return instance;
    }

    public void load(Context context) {
        Properties p = new Properties();
        try (InputStream in = context.getAssets().open("cqsdk_config.properties")) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.d("AppConfig", "cqsdk_config.properties: " + e);
        }
        channel = p.getProperty("channel", "");
        cp_id = p.getProperty("cp_id", "");
        base_url = p.getProperty("base_url", "");
    }
}
