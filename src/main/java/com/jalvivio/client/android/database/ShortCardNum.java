/*
 * Holds one row of the short card number table as built by getShortCardNum, and is Serializable
 * with a fixed serialVersionUID so its serialized form stays readable while the fields match.
 */
package com.jalvivio.client.android.database;

import java.io.Serializable;
import java.util.Date;

/**
 * Class that represents a row in the short card num table of the database.
 */
public class ShortCardNum implements Serializable {
    private static final long serialVersionUID = -5273008303255369373L;

    public int id;
    public String cardNum;
    public String locationCode;
    public String shortCardNum;
    /**
     * Whole-second precision only: milliseconds were dropped when the value was stored.
     */
    public Date expirationTime;

    public ShortCardNum(int id, String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
        this.id = id;
        this.cardNum = cardNum;
        this.locationCode = locationCode;
        this.shortCardNum = shortCardNum;
        this.expirationTime = expirationTime;
    }

    @Override
    public String toString() {
        return "_id=" + id + ", c#=" + cardNum + ", loc=" + locationCode + ", sc#=" + shortCardNum + ", exp=" + expirationTime;
    }
}
