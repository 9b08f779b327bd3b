/*
 * Holds one row of the default identity table: its id, username and card number. It is
 * Serializable so it can be passed around as a whole.
 */
package com.jalvivio.client.android.database;

import java.io.Serializable;

/**
 * Class that represents the row in the default identity table of the database.
 */
public class DefaultIdentity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The row's id in the default identity table.
     */
    public int id;
    public String username;
    public String cardNum;

    public DefaultIdentity(int id, String username, String cardNum) {
        this.id = id;
        this.username = username;
        this.cardNum = cardNum;
    }
}
