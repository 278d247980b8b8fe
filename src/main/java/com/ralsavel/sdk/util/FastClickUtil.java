/*
 * Reports a click as too fast when it arrives less than 800 ms after the last accepted click. A
 * rejected click does not move the window.
 */
package com.ralsavel.sdk.util;

public class FastClickUtil {
    private static final long INTERVAL = 800;
    private static long lastClickTime;

    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // A lastClickTime of 0 means no click yet, so the first click is always accepted. If a
        // click was accepted at 1000, clicks at 1500 and 1799 return true, and a click at 1800
        // returns false.
        if (lastClickTime != 0 && now - lastClickTime < INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
