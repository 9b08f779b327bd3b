/*
 * Holds one stored identity row: who it is, its card, whether it is registered and its tokens with
 * their expiry. It is Serializable so it can be passed around as a whole.
 */
package com.jalvivio.client.android.database;

import java.io.Serializable;
import java.util.Date;

/**
 * Class that represents a row in the identity table of the database.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String username;
    public String cardNum;
    /**
     * Whether the identity has completed registration.
     */
    public boolean isRegistered;
    /**
     * Stored with refreshToken and expirationTime as the identity's token data.
     */
    public String accessToken;
    public String refreshToken;
    /**
     * When the stored tokens stop being valid.
     */
    public Date expirationTime;

    public Identity(int id, String username, String cardNum, boolean isRegistered, String accessToken,
            String refreshToken, Date expirationTime) {
        this.id = id;
        this.username = username;
        this.cardNum = cardNum;
        this.isRegistered = isRegistered;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationTime = expirationTime;
    }
}
