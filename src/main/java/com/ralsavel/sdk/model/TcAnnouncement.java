/*
 * Wraps the announcement returned by /api/notice/place in its place field.
 */
package com.ralsavel.sdk.model;

public class TcAnnouncement {
    public Announcement place;

    public TcAnnouncement() {
    }
}
