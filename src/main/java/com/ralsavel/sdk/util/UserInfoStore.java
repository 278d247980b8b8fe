/*
 * Keeps the current user's data as JSON and a list of past accounts in PrefsStore under two keys,
 * through one shared instance. The current user can be saved from raw JSON or from a UserInfo
 * object. clear empties only that entry and leaves the account list. The list holds one entry per
 * user name, most recently saved first.
 */
package com.ralsavel.sdk.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralsavel.sdk.model.UserBaseInfo;
import com.ralsavel.sdk.model.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserInfoStore {
    private static final String KEY_USER = "cqsdk_user_info";
    private static final String KEY_LIST = "cqsdk_user_list";
    private static final UserInfoStore instance = new UserInfoStore();

    private UserInfoStore() {
    }

    public static UserInfoStore getInstance() {
        return instance;
    }

    /**
     * Absent, blank, whitespace-only or unparsable JSON all yield a new UserInfo rather than null.
     */
    public UserInfo getUserInfo() {
        String json = PrefsStore.getInstance().getString(KEY_USER, "");
        UserInfo info = null;
        if (json != null && json.trim().length() > 0) {
            try {
                info = JSON.parseObject(json, UserInfo.class);
            } catch (Exception e) {
                info = null;
            }
        }
        return info == null ? new UserInfo() : info;
    }

    /**
     * A null json is stored as an empty string, which getUserInfo treats as absent.
     */
    public void saveUserJson(String json) {
        PrefsStore.getInstance().putString(KEY_USER, json == null ? "" : json);
    }

    public void saveUserInfo(UserInfo info) {
        saveUserJson(info == null ? "" : JSON.toJSONString(info));
    }

    public void clear() {
        PrefsStore.getInstance().putString(KEY_USER, "");
    }

    /**
     * An info without a user name is ignored.
     */
    public void saveBaseInfo(UserBaseInfo info) {
        if (info == null || TextUtils.isEmpty(info.getUserName())) {
            return;
        }
        List<UserBaseInfo> list = getUserList();
        Iterator<UserBaseInfo> it = list.iterator();
        while (it.hasNext()) {
            UserBaseInfo item = it.next();
            // Removes null entries and any entry with the same user name, so the new entry
            // replaces it: with a saved list [a, b, c], saving b gives [b, a, c].
            if (item == null || info.getUserName().equals(item.getUserName())) {
                it.remove();
            }
        }
        // Index 0 puts the latest saved account first.
        list.add(0, info);
        PrefsStore.getInstance().putString(KEY_LIST, JSON.toJSONString(list));
    }

    public List<UserBaseInfo> getUserList() {
        String json = PrefsStore.getInstance().getString(KEY_LIST, "");
        List<UserBaseInfo> list = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                list = JSON.parseArray(json, UserBaseInfo.class);
            } catch (Exception e) {
                list = null;
            }
        }
        // Always returns a new mutable ArrayList, empty when nothing or bad JSON is stored. Edits
        // to it persist only through saveBaseInfo.
        return list == null ? new ArrayList<UserBaseInfo>() : new ArrayList<UserBaseInfo>(list);
    }
}
