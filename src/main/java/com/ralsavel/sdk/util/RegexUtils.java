/*
 * Validates phone numbers and login form input. On the first failed check it shows a toast and
 * returns false.
 */
package com.ralsavel.sdk.util;

import android.text.TextUtils;

public class RegexUtils {

    public static boolean isMobile(String phone) {
        // Exactly 11 digits, starting with 1 and then 3 to 9: "13812345678" passes, while
        // "12812345678" and "1381234567" fail.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * Checks run in this order: empty phone, phone format, empty code, then a code length of
     * exactly 4. Only the first failure is reported.
     */
    public static boolean isValidSmsLogin(String phone, String code) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号");
            return false;
        }
        if (!isMobile(phone)) {
            ToastUtil.show("手机号码格式不正确");
            return false;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show("请输入验证码");
            return false;
        }
        if (code.length() != 4) {
            ToastUtil.show("验证码长度必须为4位");
            return false;
        }
        return true;
    }

    public static boolean isValidLoginInput(String name, String pwd) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("请输入账号");
            return false;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.show("请输入密码");
            return false;
        }
        // Length must be 6 to 20 inclusive, so a 5-character password fails here.
        if (pwd.length() < 6 || pwd.length() > 20) {
            ToastUtil.show("密码长度必须6-20个字符");
            return false;
        }
        return true;
    }
}
