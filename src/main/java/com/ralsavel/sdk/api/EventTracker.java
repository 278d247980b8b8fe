/*
 * Sends analytics events to /api/stat/event through ApiClient. Each event carries a type ("event",
 * "page" or "click"), a name and a user id. track takes the id from its caller; every other method
 * reads it from UserInfoStore's current UserInfo. A null id is sent as an empty string, and no
 * callback is passed, so the answer is not handled here.
 */
package com.ralsavel.sdk.api;

import cn.ltbl.lthttp.RequestParams;

import com.ralsavel.sdk.util.UserInfoStore;

public class EventTracker {

    private static void send(String type, String event, String userId) {
        RequestParams params = new RequestParams()
                .put("type", type)
                .put("event", event)
                .put("user_id", userId == null ? "" : userId);
        ApiClient.getInstance().sendEvent(params, null);
    }

    private static String currentUserId() {
        return UserInfoStore.getInstance().getUserInfo().id;
    }

    public static void track(String event, String userId) {
        send("event", event, userId);
    }

    public static void trackPage(String page) {
        send("page", page, currentUserId());
    }

    public static void trackEvent(String event) {
        send("event", event, currentUserId());
    }

    public static void trackClick(String name) {
        send("click", name, currentUserId());
    }
}
