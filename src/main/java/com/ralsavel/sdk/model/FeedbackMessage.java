/*
 * Holder for one feedback message: time, status, operator, text, image URL and the sysMsg flag.
 */
package com.ralsavel.sdk.model;

public class FeedbackMessage {
    public int id;
    public String created_at;
    public String status;
    public String operator;
    public String content;
    public String imgUrl;
    public boolean sysMsg;

    public FeedbackMessage() {
    }
}
