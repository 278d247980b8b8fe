/*
 * Keeps one process-wide stack of open activities, with the most recently added on top, so callers
 * can find the current screen or close one or all of them. Each close goes through close, which
 * calls superFinish on a BaseActivity and finish on any other Activity.
 */
package com.ralsavel.sdk.view.base;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private final Stack<Activity> stack = new Stack<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activity != null) {
            // Removing first keeps each activity in the stack at most once, and moves one that is
            // added again to the top.
            stack.remove(activity);
            stack.push(activity);
        }
    }

    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        stack.remove(activity);
        close(activity);
    }

    public void finishAll() {
        while (!stack.isEmpty()) {
            close(stack.pop());
        }
    }

    public Activity currentActivity() {
        return stack.isEmpty() ? null : stack.peek();
    }

    private void close(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).superFinish();
        } else {
            activity.finish();
        }
    }
}
