/*
 * Measures play sessions. start records the time and sets running; stop reports the start millis,
 * the duration in whole seconds and the user id to /api/stat/session, then clears running. resume
 * starts a session only when none is running. restart ends the current session and starts a new
 * one with the same activity and agree flag. Every method is synchronized on the single instance,
 * so a start and a stop from different threads never interleave.
 */
package com.ralsavel.sdk.session;

import android.app.Activity;

import cn.ltbl.lthttp.RequestParams;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.util.UserInfoStore;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private Activity activity;
    private boolean agree;
    private long startMillis;
    private boolean running;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void start(Activity activity, boolean agree) {
        this.activity = activity;
        this.agree = agree;
        startMillis = System.currentTimeMillis();
        running = true;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        // A stop while nothing is running sends nothing, so two stops in a row report only one
        // session.
        if (!running) {
            return;
        }
        running = false;
        // The duration is rounded down to whole seconds, e.g. 2999 ms gives 2.
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        String userId = UserInfoStore.getInstance().getUserInfo().id;
        RequestParams params = new RequestParams()
                .put("start", startMillis)
                .put("duration", seconds)
                .put("user_id", userId == null ? "" : userId);
        ApiClient.getInstance().sendSession(params, null);
    }

    public synchronized void resume() {
        if (!running) {
            // If start was never called, this starts a session with a null activity and agree set
            // to false, the fields' defaults.
            start(activity, agree);
        }
    }

    public synchronized void restart() {
        stop();
        start(activity, agree);
    }
}
