/*
 * A feedback entry from the feedback list, detail and submit endpoints; the field names follow the
 * server's snake_case.
 */
package com.ralsavel.sdk.model;

public class FeedbackInfo {
    public int id;
    public String content;
    public String files;
    public String created_at;
    public String updated_at;
    public String status;
    public String operator;
    public int operator_id;

    public FeedbackInfo() {
    }
}
