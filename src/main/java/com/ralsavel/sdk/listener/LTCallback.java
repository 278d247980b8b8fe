package com.ralsavel.sdk.listener;

/**
 * The game's callback: a result code and its message.
 */
public interface LTCallback {
    void callback(int code, String msg);
}
