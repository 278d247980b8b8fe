/*
 * Stores a user name, a token and a password length; no password field is kept. It is
 * Serializable, so CacheStore can write it to a file.
 */
package com.ralsavel.sdk.model;

import java.io.Serializable;

public class UserBaseInfo implements Serializable {
    /**
     * The fixed serialVersionUID keeps copies saved earlier readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String userName;
    private String token;
    private int passWordLength;

    public UserBaseInfo() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPassWordLength() {
        return passWordLength;
    }

    public void setPassWordLength(int passWordLength) {
        this.passWordLength = passWordLength;
    }
}
