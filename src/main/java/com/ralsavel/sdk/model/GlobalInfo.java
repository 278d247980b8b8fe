/*
 * Holds a token, nickname and visitor id behind getters and setters. toString prints all three
 * fields, the token included.
 */
package com.ralsavel.sdk.model;

public class GlobalInfo {
    private String token;
    private String nickName;
    /**
     * visitor_id is a primitive int, so it reads 0 until it is set.
     */
    private int visitor_id;

    public GlobalInfo() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getVisitor_id() {
        return visitor_id;
    }

    public void setVisitor_id(int visitor_id) {
        this.visitor_id = visitor_id;
    }

    @Override
    public String toString() {
        return "GlobalInfo{token='" + token + "', nickName='" + nickName + "', visitor_id=" + visitor_id + "}";
    }
}
