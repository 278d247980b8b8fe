/*
 * The user returned by the login endpoints; is_tourist and is_register are held as ints, not
 * booleans.
 */
package com.ralsavel.sdk.model;

public class UserInfo {
    public String token;
    public String nickname;
    public String mobile;
    public String email;
    public String id;
    public String avatar;
    public int is_tourist;
    public int is_register;
    public int level;

    public UserInfo() {
    }
}
