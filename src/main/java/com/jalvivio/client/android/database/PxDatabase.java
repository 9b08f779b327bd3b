/*
 * Wraps an SQLite database opened through the nested helper and gives the app read and write
 * methods for five tables: identities, the chosen default identity, per-location short card
 * numbers, message read states and check-in codes. Each public method gets a readable or writable
 * handle from the one shared helper and runs a query or a short read-then-write sequence. The
 * upserts setDefaultIdentity, setShortCardNum and updateCheckinCode first read through the
 * matching getter and then insert or update. Times are stored as whole seconds since the epoch and
 * turned back into millisecond Date values on read.
 */
package com.jalvivio.client.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains methods for working with the persistent storage in the app.
 * 
 */
public class PxDatabase {

    /**
     * Card-number column of the messages table; the identity, default identity and short card
     * number tables use CARD_NUM and the checkin table uses PRINTED_CARD_NUMBER, and getTierStatus
     * compares a printed card number against CARD_NUM.
     */
    public final static String MESSAGE_PRINTEDCARD_NUMBER = "messages_pcn";
    public final static String CARD_NUM = "card_num";
    public final static String CHECKIN_LOCATION_CODE = "checkin_location_code";
    public final static String CLOSING_TIME = "closing_time";
    public final static String IS_PAYBYMOBILE_ACTIVE = "is_paybymobile_active";
    public final static String READ = "read";
    public final static String MESSAGECODE = "messagecode";
    public final static String USERNAME = "username";
    public final static String ACCESS_TOKEN = "access_token";
    public final static String REFRESH_TOKEN = "refresh_token";
    public final static String EXPIRATION_TIME = "expiration_time";
    /**
     * Same text as SHORT_CARD_NUM_TABLE_NAME, so it names both the table and a column inside that
     * table.
     */
    public final static String SHORT_CARD_NUM = "short_card_num";
    public final static String THIRD_PARTY_REFRESH_TOKEN = "third_party_refresh_token";
    public final static String IS_GUEST_PBM = "is_guest_pbm";
    public static final String _ID = "_id";
    public static final String LOCATION_CODE = "location_code";
    public static final String REMAINING_TIME = "remaining_time";
    public static final String STORE_NAME = "store_name";
    /**
     * Column of the checkin table, separate from SHORT_CARD_NUM, which belongs to the short card
     * number table.
     */
    public static final String SHORT_CARD_NUMBER = "short_card_number";
    public static final String IS_REGISTERED = "is_registered";
    public static final String PRINTED_CARD_NUMBER = "printedcardnumber";
    public static final String LOC_LAST_ME = "LAST_ME";
    protected static final String CHECKIN_TABLE_NAME = "checkin";
    protected static final String MESSAGES_TABLE_NAME = "messages";
    protected static final String IDENTITY_TABLE_NAME = "identity";
    protected static final String DEFAULT_IDENTITY_TABLE_NAME = "default_identity";
    protected static final String SHORT_CARD_NUM_TABLE_NAME = "short_card_num";
    
    /**
     * One helper per instance; every method takes its database handle from it, and close()
     * releases it.
     */
    private final PxOpenHelper databaseOpenHelper;

    public PxDatabase(Context context) {
        databaseOpenHelper = new PxOpenHelper(context);
    }

    /**
     * Releases the helper's open database; methods called afterwards request a handle from the
     * helper again.
     */
    public void close() {
        databaseOpenHelper.close();
    }

    /**
     * Builds an Identity from the first row matching the WHERE clause, or returns null when
     * nothing matches; null selection and arguments match every row. EXPIRATION_TIME is kept in
     * seconds, so it is multiplied by 1000 to rebuild the Date, e.g. 90,061 becomes 90,061,000 ms.
     */
    private Identity getFirstIdentity(String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(
                IDENTITY_TABLE_NAME,
                new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED, ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME },
                selection, selectionArgs, null, null, null);

        Identity identity;
        if (!c.moveToFirst()) {
            c.close();
            identity = null;
        } else {
            identity = new Identity(c.getInt(c.getColumnIndex(_ID)), c.getString(c.getColumnIndex(USERNAME)),
                    c.getString(c.getColumnIndex(CARD_NUM)), c.getInt(c.getColumnIndex(IS_REGISTERED)) != 0,
                    c.getString(c.getColumnIndex(ACCESS_TOKEN)), c.getString(c.getColumnIndex(REFRESH_TOKEN)), new Date(
                            c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000L));
            c.close();
        }

        return identity;
    }

    /**
     * Reads only the first row of the default identity table and returns null when it is empty;
     * setDefaultIdentity updates that row in place rather than adding another.
     */
    public DefaultIdentity getDefaultIdentity() {
        DefaultIdentity did = null;

        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(DEFAULT_IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM }, null, null, null,
                null, null);
        if (!c.moveToFirst()) {
            c.close();
        } else {
            did = new DefaultIdentity(c.getInt(c.getColumnIndex(_ID)), c.getString(c.getColumnIndex(USERNAME)),
                    c.getString(c.getColumnIndex(CARD_NUM)));
            c.close();
        }

        return did;
    }

    /**
     * Finds the position of the default identity among the identity rows as this query returns
     * them, with no ordering clause, matching on username or on card number, either one being
     * enough. Returns -1 when no default is set, the table is empty or no row matches; e.g. rows
     * A, B, C where B's card equals the default's card give 1.
     */
    public int getDefaultIdentityIndex() {
        int index = -1;

        DefaultIdentity did = getDefaultIdentity();
        if (did != null) {
            SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
            Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { USERNAME, CARD_NUM }, null, null, null,
                    null, null);
            if (c.moveToFirst()) {
                int i = 0;
                do {
                    String username = c.getString(c.getColumnIndex(USERNAME));
                    String cardNum = c.getString(c.getColumnIndex(CARD_NUM));
                    // Null column values are skipped, so a row with no username can still match on
                    // its card number.
                    if ((username != null && username.equals(did.username) || (cardNum != null && cardNum
                            .equals(did.cardNum)))) {
                        index = i;
                        break;
                    }
                    i++;
                } while (c.moveToNext());
                c.close();
            } else {
                c.close();
            }
        }

        return index;
    }

    /**
     * Lists the card number of each identity row in query order, null entries included; an empty
     * table gives an empty list.
     */
    public List<String> getCards() {
        List<String> l = new ArrayList<String>();

        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { CARD_NUM }, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
        } else {
            do {
                String cardNum = c.getString(c.getColumnIndex(CARD_NUM));
                l.add(cardNum);
            } while (c.moveToNext());
            c.close();
        }

        return l;
    }

    /**
     * Card number takes precedence: the username lookup runs only when the card number is null or
     * matched no row. Returns null when both are null or neither matches.
     */
    public Identity getIdentity(String username, String cardNum) {
        Identity identity = null;

        if (cardNum != null) {
            identity = getFirstIdentity(CARD_NUM + " = ?", new String[] { cardNum });
        }
        if (identity == null && username != null) {
            identity = getFirstIdentity(USERNAME + " = ?", new String[] { username });
        }

        return identity;
    }

    /**
     * Returns an open cursor over all identity rows with the same columns getFirstIdentity reads;
     * the caller has to close it.
     */
    public Cursor getIdentities() {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        return db.query(
                IDENTITY_TABLE_NAME,
                new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED, ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME },
                null, null, null, null, null);
    }

    /**
     * Null selection makes the private overload match every row, so this returns whichever
     * identity row comes first, or null for an empty table.
     */
    public Identity getFirstIdentity() {
        return getFirstIdentity(null, null);
    }

    /**
     * Adds a new row without looking for an existing one with the same card or username, so
     * lookups later see only the first match. The CARD_NUM null-column hack lets the insert go
     * through even with empty values. A null expirationTime is stored as NULL; otherwise
     * milliseconds are cut to whole seconds, e.g. 90,061,500 ms becomes 90,061.
     */
    public void insertIdentity(String username, String cardNum, boolean isRegistered, String accessToken,
            String refreshToken, Date expirationTime) 
    {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(USERNAME, username);
        cols.put(CARD_NUM, cardNum);
        cols.put(IS_REGISTERED, isRegistered ? 1 : 0);
        cols.put(ACCESS_TOKEN, accessToken);
        cols.put(REFRESH_TOKEN, refreshToken);
        cols.put(EXPIRATION_TIME, expirationTime == null ? null : expirationTime.getTime() / 1000L);

        // The '_id' column is auto-generated, so don't set it
        db.insert(IDENTITY_TABLE_NAME, CARD_NUM, cols);

        db.close();
    }

    /**
     * Overwrites the core columns of the row whose _id equals identity.id, so the object should
     * come from a lookup here; the third-party refresh token and is_guest_pbm are left as they
     * were. An id matching no row changes nothing.
     */
    public void updateIdentity(Identity identity) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(USERNAME, identity.username);
        cols.put(CARD_NUM, identity.cardNum);
        cols.put(IS_REGISTERED, identity.isRegistered ? 1 : 0);
        cols.put(ACCESS_TOKEN, identity.accessToken);
        cols.put(REFRESH_TOKEN, identity.refreshToken);
        cols.put(EXPIRATION_TIME, identity.expirationTime == null ? null : identity.expirationTime.getTime() / 1000L);

        db.update(IDENTITY_TABLE_NAME, cols, "_id = ?", new String[] { String.valueOf(identity.id) });

        db.close();
    }
    
    /**
     * Sets is_guest_pbm to 1 or 0 on every identity row with this card number; String.valueOf
     * turns a null card number into the text "null", which is then compared literally.
     */
    public void updateTierLabel(String card_num, boolean isGuestPBMStatus) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(IS_GUEST_PBM, isGuestPBMStatus ? 1 : 0);

        db.update(IDENTITY_TABLE_NAME, cols, "card_num = ?", new String[] { String.valueOf(card_num) });

        db.close();
    }
    
    /**
     * Returns false when no identity row has this card number, otherwise true only when the first
     * row's is_guest_pbm equals 1; the starting value true is overwritten in both branches.
     */
    public boolean getTierStatus(String printedCardNumber)
    {
    	boolean status = true;
    	
    	String sqlQuery = "SELECT " + IS_GUEST_PBM + " FROM " + IDENTITY_TABLE_NAME + " WHERE " + CARD_NUM 
    			+ "=?";
    	SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
    	Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(printedCardNumber) });
    	
    	if (!cursor.moveToFirst()) {
            cursor.close();
            status = false;
        } else {
            status = cursor.getInt(cursor.getColumnIndex(IS_GUEST_PBM)) == 1 ? true:false;
            
            cursor.close();
        }
    	
    	return status;
    }

    /**
     * Deletes by _id only; the default identity row stays as it is even if it named this identity.
     */
    public void deleteIdentity(Identity identity) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.delete(IDENTITY_TABLE_NAME, "_id = ?", new String[] { String.valueOf(identity.id) });
        db.close();
    }

    public void deleteAllIdentities() {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.delete(IDENTITY_TABLE_NAME, "_id", new String[] {});
        db.close();

        deleteDefaultIdentity();
    }

    /**
     * Empties the default identity table with the same bare _id condition, after which
     * getDefaultIdentity returns null.
     */
    public void deleteDefaultIdentity() {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.delete(DEFAULT_IDENTITY_TABLE_NAME, "_id", new String[] {});
        db.close();
    }

    /**
     * Called only from setDefaultIdentity when that table has no row; the CARD_NUM null-column
     * hack lets two null values still add a row.
     */
    private void insertDefaultIdentity(String username, String cardNum) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(USERNAME, username);
        cols.put(CARD_NUM, cardNum);

        // The '_id' column is auto-generated, so don't set it
        db.insert(DEFAULT_IDENTITY_TABLE_NAME, CARD_NUM, cols); 

        db.close();
    }

    /**
     * Keeps a single default row: the first row found is updated in place by its _id, and a row is
     * inserted only when none exists.
     */
    public void setDefaultIdentity(String username, String cardNum) {
        DefaultIdentity did = getDefaultIdentity();
        if (did == null) {
            insertDefaultIdentity(username, cardNum);
        } else {
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

            ContentValues cols = new ContentValues();
            cols.put(USERNAME, username);
            cols.put(CARD_NUM, cardNum);

            db.update(DEFAULT_IDENTITY_TABLE_NAME, cols, "_id = ?", new String[] { String.valueOf(did.id) });

            db.close();
        }
    }

    /**
     * Each call inserts a new message row; an existing row with the same code and card is not
     * replaced. state goes into the read column, where 0 counts as unread for getUnreadCount and
     * updateReadAndUnread writes 1.
     */
    public void updateMessages(String messageCode, int state, String messagePrintedCardNum) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MESSAGE_PRINTEDCARD_NUMBER, messagePrintedCardNum);
        values.put(MESSAGECODE, messageCode);
        values.put(READ, state);

        db.insert(MESSAGES_TABLE_NAME, MESSAGE_PRINTEDCARD_NUMBER, values); 

        db.close();
    }

    /**
     * Builds a MessageCode holding code and read state for each message row of this card, in query
     * order; no match gives an empty list.
     */
    public List<MessageCode> getAllMessageCodes(String printedCardNumber) {
        List<MessageCode> messageList = new ArrayList<MessageCode>();
        String selectQuery = "SELECT  * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_PRINTEDCARD_NUMBER + "=?";

        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(printedCardNumber) });
        if (cursor.moveToFirst()) {
            do {
                MessageCode messageCode = new MessageCode();
                messageCode.setMessageCode((cursor.getString(cursor.getColumnIndex(MESSAGECODE))));
                messageCode.setState(cursor.getInt(cursor.getColumnIndex(READ)));
                messageList.add(messageCode);
            } while (cursor.moveToNext());
        }
        db.close();
        return messageList;
    }

    public void deleteMessageCode(String messageCode, String messagePrintedCardNum) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.delete(MESSAGES_TABLE_NAME, MESSAGE_PRINTEDCARD_NUMBER + " = ? AND " + MESSAGECODE + " =?",
                new String[] { messagePrintedCardNum, messageCode });
        db.close();
    }

    /**
     * Counts unread messages by fetching every row for the card with read equal to 0 and taking
     * the cursor's row count, so duplicate rows from updateMessages each count.
     */
    public int getUnreadCount(String printedCardNumber) {
        String countQuery = "SELECT  * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_PRINTEDCARD_NUMBER + "=?"
                + " AND " + READ + "=0";
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(printedCardNumber) });
        int cnt = cursor.getCount();
        db.close();

        return cnt;
    }

    /**
     * Sets read to 1 on every row with this code and card number and returns how many rows
     * changed; 0 means no such message was stored.
     */
    public int updateReadAndUnread(String messageCode, String printedCardNumber) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(READ, 1);

        int rowsUpdated = db.update(MESSAGES_TABLE_NAME, values, MESSAGECODE + " = ?" + " AND " + MESSAGE_PRINTEDCARD_NUMBER
                + " = ?", new String[] { messageCode, printedCardNumber });
        db.close();

        return rowsUpdated;

    }

    /**
     * Always inserts a new checkin row; updateCheckinCode removes older rows for the same card and
     * location first. closingTime and isPayByMobileActive must be non-null, since getTime() is
     * called on one and the other is unboxed by the if; the time is kept in whole seconds.
     */
    public void AddCheckinCode(String printedCardNumber, String locationCode, String shortCardNumber,
            String storeName, Date closingTime, Boolean isPayByMobileActive) {

        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PRINTED_CARD_NUMBER, printedCardNumber);
        values.put(CHECKIN_LOCATION_CODE, locationCode);
        values.put(SHORT_CARD_NUMBER, shortCardNumber);
        values.put(STORE_NAME, storeName);
        values.put(CLOSING_TIME, closingTime.getTime() / 1000L);
        if (isPayByMobileActive)
            values.put(IS_PAYBYMOBILE_ACTIVE, 1);
        else
            values.put(IS_PAYBYMOBILE_ACTIVE, 0);

        db.insert(CHECKIN_TABLE_NAME, CLOSING_TIME, values);
        db.close();

    }

    /**
     * Returns the first checkin row for this card and location, including rows whose closing time
     * has passed, or null when none exists.
     */
    public CheckinShortCardNumber getOneCheckinCode(String printedCardNumber, String storeCode) {

        String selectQuery = "SELECT  * FROM " + CHECKIN_TABLE_NAME + " WHERE " + PRINTED_CARD_NUMBER + "=?"
                + " AND " + CHECKIN_LOCATION_CODE + "=?";

        CheckinShortCardNumber oneCheckinCode = new CheckinShortCardNumber();
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery,
                new String[] { String.valueOf(printedCardNumber), String.valueOf(storeCode) });
        if (!cursor.moveToFirst()) {
            db.close();
            oneCheckinCode = null;
        } else {
            oneCheckinCode.setPrintedCardNumber((cursor.getString(cursor.getColumnIndex(PRINTED_CARD_NUMBER))));
            oneCheckinCode.setLocationCode((cursor.getString(cursor.getColumnIndex(CHECKIN_LOCATION_CODE))));
            oneCheckinCode.setShortCardNumber((cursor.getString(cursor.getColumnIndex(SHORT_CARD_NUMBER))));
            oneCheckinCode.setStoreName((cursor.getString(cursor.getColumnIndex(STORE_NAME))));
            oneCheckinCode.setClosingTime(new Date(cursor.getLong(cursor.getColumnIndex(CLOSING_TIME)) * 1000L));
            oneCheckinCode.setIsPayByMobileActive((cursor.getInt(cursor.getColumnIndex(IS_PAYBYMOBILE_ACTIVE))));
            db.close();
        }
        return oneCheckinCode;
    }

    /**
     * This overload returns the card's checkin rows whose closing time is still ahead and deletes
     * the others while iterating. It returns null when the card has no rows at all, but an empty
     * list when every row had expired.
     */
    public List<CheckinShortCardNumber> getOneCheckinCode(String printedCardNumber) {
        String selectQuery = "SELECT  * FROM " + CHECKIN_TABLE_NAME + " WHERE " + PRINTED_CARD_NUMBER + "=?";

        List<CheckinShortCardNumber> checkinCodeList = new ArrayList<CheckinShortCardNumber>();
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(printedCardNumber) });
        if (!cursor.moveToFirst()) {
            db.close();
            checkinCodeList = null;
        } else {
            if (cursor.moveToFirst()) {
                do {
                    CheckinShortCardNumber oneCheckinCode = new CheckinShortCardNumber();
                    // Stored seconds are turned back into milliseconds before the comparison; a
                    // row stored as 90,061 closes at 90,061,000 ms, and if that is not after the
                    // current time the row is deleted.
                    Date dte = new Date(cursor.getLong(cursor.getColumnIndex(CLOSING_TIME)) * 1000L);
                    Date today = new Date();
                    if (dte.after(today)) {
                        oneCheckinCode.setPrintedCardNumber((cursor.getString(cursor
                                .getColumnIndex(PRINTED_CARD_NUMBER))));
                        oneCheckinCode.setLocationCode((cursor.getString(cursor
                                .getColumnIndex(CHECKIN_LOCATION_CODE))));
                        oneCheckinCode.setShortCardNumber((cursor.getString(cursor.getColumnIndex(SHORT_CARD_NUMBER))));
                        oneCheckinCode.setStoreName((cursor.getString(cursor.getColumnIndex(STORE_NAME))));
                        oneCheckinCode.setClosingTime(new Date(cursor.getLong(cursor.getColumnIndex(CLOSING_TIME))
                                * 1000L));
                        oneCheckinCode.setIsPayByMobileActive((cursor.getInt(cursor
                                .getColumnIndex(IS_PAYBYMOBILE_ACTIVE))));
                        checkinCodeList.add(oneCheckinCode);
                    } else {
                        // Deletes every row for this card and location code, so duplicate rows of
                        // one location are dropped together.
                        deleteCheckinCode(printedCardNumber, cursor.getString((cursor
                                .getColumnIndex(CHECKIN_LOCATION_CODE))));
                    }
                } while (cursor.moveToNext());
            }
            // close db
            if (db != null) {
                db.close();
            }
        }
        return checkinCodeList;
    }

    /**
     * Replaces the stored checkin for a card and location: when one exists, all rows for that pair
     * are deleted before the new row is added, since deleting afterwards would remove the new row
     * as well. Both branches end with one row for the pair.
     */
    public void updateCheckinCode(String printedCardNumber, String storeCode, String storeName,
            String shortCardNumber, Date closingTime, Boolean isPayByMobileActive) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        CheckinShortCardNumber existingCheckin = getOneCheckinCode(printedCardNumber, storeCode);

        if (existingCheckin == null) {
            AddCheckinCode(printedCardNumber, storeCode, shortCardNumber, storeName, closingTime,
                    isPayByMobileActive);
        } else {
            deleteCheckinCode(printedCardNumber, storeCode);
            AddCheckinCode(printedCardNumber, storeCode, shortCardNumber, storeName, closingTime,
                    isPayByMobileActive);
        }
        // close db
        if (db != null) {
            db.close();
        }

    }

    /**
     * Deletes every checkin row matching both card number and location code and reports how many
     * went.
     */
    public int deleteCheckinCode(String cardNumber, String storeCode) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        int rowsDeleted = db.delete(CHECKIN_TABLE_NAME, PRINTED_CARD_NUMBER + " = ? AND " + CHECKIN_LOCATION_CODE + " =?",
                new String[] { cardNumber, storeCode });
        db.close();
        // Returns zero when card details are not available for deletion.
        return rowsDeleted;
    }

    /**
     * Get a row from the short_card_num table by card number and location code. Returns null if no row is found.
     */
    public ShortCardNum getShortCardNum(String cardNum, String locationCode) {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(
                SHORT_CARD_NUM_TABLE_NAME,
                new String[] { _ID, CARD_NUM, LOCATION_CODE, SHORT_CARD_NUM, EXPIRATION_TIME },
                CARD_NUM + " = ? AND " + LOCATION_CODE + " = ?", new String[] { cardNum, locationCode }, null, null, null);

        ShortCardNum num;
        if (!c.moveToFirst()) {
            c.close();
            num = null;
        } else {
            // expiration_time was written in seconds by insertShortCardNum and setShortCardNum, so
            // it is multiplied by 1000 to get milliseconds.
            num = new ShortCardNum(c.getInt(c.getColumnIndex(_ID)), c.getString(c.getColumnIndex(CARD_NUM)),
                    c.getString(c.getColumnIndex(LOCATION_CODE)), c.getString(c.getColumnIndex(SHORT_CARD_NUM)),
                    new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000L));
            c.close();
        }

        return num;
    }

    /**
     * Called only from setShortCardNum when no row exists for the pair; expirationTime must be
     * non-null because getTime() is called on it.
     */
    private void insertShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(CARD_NUM, cardNum);
        cols.put(LOCATION_CODE, locationCode);
        cols.put(SHORT_CARD_NUM, shortCardNum);
        cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000L);

        db.insert(SHORT_CARD_NUM_TABLE_NAME, EXPIRATION_TIME, cols); // The '_id' column is auto-generated, so don't set it

        db.close();
    }

    /**
     * Updates the short card number in the database. A row for the card and location pair is added if it does not exist.
     */
    public void setShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
        // Looks the pair up first; when a row exists only the short number and expiration change,
        // matched by that row's _id, so card and location stay the same.
        ShortCardNum scn = getShortCardNum(cardNum, locationCode);
        if (scn == null) {
            insertShortCardNum(cardNum, locationCode, shortCardNum, expirationTime);
        } else {
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

            ContentValues cols = new ContentValues();
            cols.put(SHORT_CARD_NUM, shortCardNum);
            cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000L);

            db.update(SHORT_CARD_NUM_TABLE_NAME, cols, "_id = ?", new String[] { String.valueOf(scn.id) });

            db.close();
        }
    }


    /* The SQLiteOpenHelper, used to create and migrate database tables. */
    private class PxOpenHelper extends SQLiteOpenHelper {
        /**
         * Raising this value makes the platform call onUpgrade on existing installs, passing the
         * stored version as oldVersion.
         */
        private static final int DATABASE_VERSION = 25;

        /* A database upgrade drops and recreates the checkin and messages tables. */
        private static final String IDENTITY_TABLE_CREATE = "CREATE TABLE " + IDENTITY_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                USERNAME + " TEXT, " +
                CARD_NUM + " TEXT, " +
                IS_REGISTERED + " INTEGER DEFAULT 0, " +
                ACCESS_TOKEN + " TEXT, " +
                REFRESH_TOKEN + " TEXT, " +
                EXPIRATION_TIME + " INTEGER, " +
                THIRD_PARTY_REFRESH_TOKEN + " TEXT, " +
                IS_GUEST_PBM + " INTEGER " +
                ");";
        /**
         * No primary key or uniqueness constraint, so several rows can share a card and location;
         * updateCheckinCode and deleteCheckinCode act on all of them.
         */
        private static final String CHECKIN_TABLE_CREATE = "CREATE TABLE " + CHECKIN_TABLE_NAME + " (" +
                PRINTED_CARD_NUMBER + " TEXT," +
                CHECKIN_LOCATION_CODE + " TEXT, " +
                STORE_NAME + " TEXT," +
                SHORT_CARD_NUMBER + " TEXT," +
                CLOSING_TIME + " INTEGER," +
                IS_PAYBYMOBILE_ACTIVE + " INTEGER);";
        /**
         * No key here either; rows are told apart only by card number and message code.
         */
        private static final String MESSAGES_TABLE_CREATE = "CREATE TABLE " + MESSAGES_TABLE_NAME + " (" +
                MESSAGE_PRINTEDCARD_NUMBER + " TEXT," +
                MESSAGECODE + " TEXT," +
                READ + " INTEGER);";

        private static final String DEFAULT_IDENTITY_TABLE_CREATE = "CREATE TABLE " + DEFAULT_IDENTITY_TABLE_NAME
                + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                USERNAME + " TEXT, " +
                CARD_NUM + " TEXT " +
                ");";

        /**
         * Rows are kept per card and location pair; setShortCardNum holds one row per pair by
         * updating in place.
         */
        private static final String SHORT_CARD_NUM_TABLE_CREATE = "CREATE TABLE " + SHORT_CARD_NUM_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CARD_NUM + " TEXT, " +
                LOCATION_CODE + " TEXT, " +
                SHORT_CARD_NUM + " TEXT, " +
                EXPIRATION_TIME + " INTEGER " +
                ");";

        PxOpenHelper(Context context) {
            // Opens px.db; the null factory argument uses the platform's default cursor factory.
            super(context, "px.db", null, DATABASE_VERSION);
        }

        /**
         * Runs only when px.db does not exist yet and creates all five tables in their current
         * layout, so onUpgrade's steps never run on a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(IDENTITY_TABLE_CREATE);
            db.execSQL(DEFAULT_IDENTITY_TABLE_CREATE);
            db.execSQL(SHORT_CARD_NUM_TABLE_CREATE);
            db.execSQL(MESSAGES_TABLE_CREATE);
            db.execSQL(CHECKIN_TABLE_CREATE);
        }

        /**
         * Runs when the stored version is below DATABASE_VERSION; identity, default identity and
         * short card number rows are kept through it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only databases older than version 23 get the third-party token column here. Fresh
            // installs create is_guest_pbm with no default, while the next step adds it with
            // default 0, so rows from insertIdentity hold NULL there on fresh installs and 0 on
            // upgraded ones.
            if (oldVersion < 23) db.execSQL("ALTER TABLE " + IDENTITY_TABLE_NAME + " ADD COLUMN " + THIRD_PARTY_REFRESH_TOKEN);
            // This runs on every upgrade and adds IS_GUEST_PBM only when it is not already
            // present.
            if(newVersion > oldVersion && !hasColumn(db, IDENTITY_TABLE_NAME, IS_GUEST_PBM)) db.execSQL("ALTER TABLE " + IDENTITY_TABLE_NAME + " ADD COLUMN " + IS_GUEST_PBM + " INTEGER DEFAULT 0");
            // Dropping first is needed because the CREATE statements lack IF NOT EXISTS and would
            // fail on tables that are still there.
            db.execSQL("DROP TABLE IF EXISTS " + CHECKIN_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
            db.execSQL(MESSAGES_TABLE_CREATE);
            db.execSQL(CHECKIN_TABLE_CREATE);
        }

        /**
         * A limit of 0 returns no rows but the cursor still reports the table's column names, so
         * getColumnIndex shows whether the column exists; finally closes the cursor even if the
         * lookup throws.
         */
        private boolean hasColumn(SQLiteDatabase db, String table, String column) {
            Cursor c = db.query(table, null, null, null, null, null, null, "0");
            try {
                return c.getColumnIndex(column) != -1;
            } finally {
                c.close();
            }
        }
    }

    /**
     * Returns the token from the first identity row with this card number, or null when no row
     * matches or the column holds NULL.
     */
    public String getThirdPartyRefreshToken(String printedCardNumber) {
        String result = null;
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();

        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { THIRD_PARTY_REFRESH_TOKEN }, CARD_NUM + " = ? ",
                new String[] { printedCardNumber }, null, null, null);

        if (!c.moveToFirst()) {
            c.close();
        } else {
            result = c.getString(c.getColumnIndex(THIRD_PARTY_REFRESH_TOKEN));
            c.close();
            db.close();
        }
        return result;
    }

    /**
     * Writes the token to every identity row with this card number; when none exists nothing is
     * stored, as no row is inserted.
     */
    public void setThirdPartyRefreshToken(String printedCardNumber, String thirdPartyRefreshToken) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(THIRD_PARTY_REFRESH_TOKEN, thirdPartyRefreshToken);
        db.update(IDENTITY_TABLE_NAME, cols, CARD_NUM + " = ?", new String[] { printedCardNumber });

        db.close();
    }

}
