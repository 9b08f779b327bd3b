/*
 * Holds one notification row as read by AppDatabase.getNotification; it is Serializable so it can
 * be passed around whole.
 */
package com.jalvivio.client.android.app.database;

import java.io.Serializable;
import java.util.Date;

/**
 * Class that represents a row in the notification table of the app database.
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The row's _id.
     */
    public int id;
    public String message;
    /**
     * Null when the row has no expiration.
     */
    public Date expirationTime;
    /**
     * The time the database sorts on to find the newest row.
     */
    public Date createdTime;

    public Notification(int id, String message, Date expirationTime, Date createdTime) {
        this.id = id;
        this.message = message;
        this.expirationTime = expirationTime;
        this.createdTime = createdTime;
    }
}
