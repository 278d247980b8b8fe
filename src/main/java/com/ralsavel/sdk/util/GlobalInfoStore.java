/*
 * Persists one GlobalInfo object as a JSON string in PrefsStore under a fixed key. It also builds
 * request signatures from a path, an id and the configured cp_id.
 */
package com.ralsavel.sdk.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.model.GlobalInfo;

public class GlobalInfoStore {
    private static final String KEY = "cqsdk_global_info";

    /**
     * Absent, empty or unparsable JSON all yield a fresh GlobalInfo, so callers never receive
     * null.
     */
    public static GlobalInfo getGlobalInfo() {
        String json = PrefsStore.getInstance().getString(KEY, "");
        GlobalInfo info = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                info = JSON.parseObject(json, GlobalInfo.class);
            } catch (Exception e) {
                info = null;
            }
        }
        return info == null ? new GlobalInfo() : info;
    }

    /**
     * Saving null stores an empty string, which getGlobalInfo reads back as a new GlobalInfo.
     */
    public static void saveGlobalInfo(GlobalInfo info) {
        PrefsStore.getInstance().putString(KEY, info == null ? "" : JSON.toJSONString(info));
    }

    /**
     * Joins path, id and cp_id with no separator and hashes the result: path "/a" with id 5 hashes
     * "/a5" followed by cp_id.
     */
    public static String sign(String path, int id) {
        return SignUtil.sign(path + id + AppConfig.getInstance().cp_id);
    }
}
