/*
 * One FAQ entry from /api/faq/list; showAnswer starts false.
 */
package com.ralsavel.sdk.model;

public class Question {
    public String title;
    public String answer;
    public boolean showAnswer;

    public Question() {
    }
}
