/*
 * A notice from the notice endpoints; Serializable with a fixed serialVersionUID, so it can be
 * written by CacheStore or put in an Intent.
 */
package com.ralsavel.sdk.model;

import java.io.Serializable;

public class Announcement implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public String content;
    public String pushed_at;
    public boolean haveRead;

    public Announcement() {
    }
}
