/*
 * Plain JUnit checks of the JSON converters. They cover AccountInformationJSON reading a whole
 * account reply, UserFieldsJSON and AccountFieldsJSON writing enrolment objects and reading one
 * back, and JSONUtil's opt readers. Each test builds its input inline, so the literals are exact
 * shapes the converters must accept. Together they show that numbers may arrive as text, that
 * absent parts read as null, and that the two kinds of field are written in different styles.
 */
package com.jalvivio.client.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Perk;
import com.jalvivio.client.android.api.UserFields;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The converter rules that sign-in, the account screens and enrolment rest on.
 */
public class ConvertersTest {

    @Test
    public void accountReplyIsReadWithItsBalancesAndCards() throws Exception {
        // Here cardTemplateCode and balance arrive as strings, imageCode is the key for the image,
        // and there is no chargeBalance key. The asserts below therefore cover text-to-number
        // conversion, a renamed key and a missing object.
        JSONObject reply = new JSONObject("{\"result\":\"success\",\"username\":\"ann\",\"isRegistered\":true,"
                + "\"cardTemplateCode\":\"3\",\"tierLabel\":\"Gold\","
                + "\"fields\":{\"customerNumber\":\"C1\",\"perks\":[{\"code\":5,\"label\":\"Coffee\"}],"
                + "\"favoriteStore\":{\"code\":\"12\",\"label\":\"Main St\"}},"
                + "\"primaryCard\":{\"printedCardNumber\":\"6001\",\"maskedCardNumber\":\"****6001\"},"
                + "\"additionalCards\":[{\"printedCardNumber\":\"6002\"}],"
                + "\"storedValueBalance\":{\"walletCode\":1,\"name\":\"Cash\",\"balance\":\"12.50\",\"imageCode\":\"http://img/1\"},"
                + "\"rewardBalances\":[{\"walletCode\":7,\"balance\":3,"
                + "\"expirations\":[{\"amount\":\"2\",\"expirationDate\":\"2030-01-31\"}]}],"
                + "\"pointBalances\":[{\"name\":\"Points\",\"balance\":120}]}");

        AccountInformation ai = AccountInformationJSON.fromJSON(reply);

        assertEquals("ann", ai.getUsername());
        assertTrue(ai.isRegistered());
        assertEquals(Integer.valueOf(3), ai.getCardTemplateCode());
        assertEquals("Gold", ai.getTierLabel());
        assertEquals("C1", ai.getFields().getCustomerNumber());
        assertEquals(5, ai.getFields().getPerks().get(0).getCode());
        // The favourite store object reaches the screens as its JSON text.
        assertEquals("12", new JSONObject(ai.getFields().getFavoriteStore()).getString("code"));
        assertEquals("6001", ai.getPrimaryCard().getPrintedCardNumber());
        assertEquals("6002", ai.getAdditionalCards().get(0).getPrintedCardNumber());

        Balance cash = ai.getStoredValueBalance();
        // assertEquals on BigDecimal compares scale too, so the text 12.50 must read as 12.50; a
        // value read as 12.5 would fail.
        assertEquals(new BigDecimal("12.50"), cash.getBalance());
        assertEquals(Integer.valueOf(1), cash.getWalletCode());
        assertEquals("http://img/1", cash.getImage());
        assertNull(ai.getChargeBalance());

        Balance reward = ai.getRewardBalances().get(0);
        assertEquals(7, reward.getWalletCode().intValue());
        // The reward balance is a bare JSON number, so compareTo is used instead. It ignores
        // scale, so both 3 and 3.0 pass.
        assertEquals(0, reward.getBalance().compareTo(new BigDecimal(3)));
        assertEquals("2030-01-31", reward.getExpirations().get(0).getExpirationDate().toString());
        // A balance without a wallet code reads as wallet 0.
        assertEquals(0, ai.getPointBalances().get(0).getWalletCode().intValue());
    }

    @Test
    public void enrolmentWritesStringUserFieldsAndTypedAccountFields() throws Exception {
        UserFields u = new UserFields();
        u.setFirstName("Ann");
        u.setOptIn(true);
        u.setDateOfBirth(Date.valueOf("1990-02-03"));
        u.setCustomQuestion("blue", 2);

        // In the strings style every value is text. The boolean becomes "true", the date becomes
        // 1990-02-03, and custom question 2 becomes the key custom2.
        JSONObject jo = UserFieldsJSON.toJSON(u);
        assertEquals("strings", jo.getString("style"));
        assertEquals("Ann", jo.get("firstName"));
        assertEquals("true", jo.get("optIn"));
        assertEquals("1990-02-03", jo.get("dateOfBirth"));
        assertEquals("blue", jo.get("custom2"));
        // Fields that were never set are left out rather than written as null.
        assertFalse(jo.has("lastName"));
        // What is written is read back the same way.
        UserFields back = UserFieldsJSON.fromJSON(jo);
        // Reading back turns the text into a date equal to the one set, and the text "true" into
        // Boolean.TRUE.
        assertEquals(u.getDateOfBirth(), back.getDateOfBirth());
        assertEquals(Boolean.TRUE, back.getOptIn());

        Perk perk = new Perk();
        perk.setCode(5);
        perk.setLabel("Coffee");
        AccountFields a = new AccountFields();
        a.setCustomerNumber("C1");
        a.setPerks(Collections.singletonList(perk));
        a.setFavoriteStore("12");

        // In the typed style values keep their JSON types. The perk code stays the integer 5, and
        // the favourite store code 12 is wrapped as the code of the single object in an array.
        jo = AccountFieldsJSON.toJSON(a);
        assertEquals("typed", jo.getString("style"));
        assertEquals("C1", jo.get("customerNumber"));
        // The literal 5 boxes to Integer, so a code stored as a Long or as a string would fail
        // this equality.
        assertEquals(5, jo.getJSONArray("perks").getJSONObject(0).get("code"));
        assertEquals("12", jo.getJSONArray("favoriteStore").getJSONObject(0).get("code"));

        // An empty favourite store leaves the key out entirely.
        a.setFavoriteStore("");
        assertFalse(AccountFieldsJSON.toJSON(a).has("favoriteStore"));
    }

    @Test
    public void jsonUtilReadsAbsentAndNullKeysAsNull() throws Exception {
        // n is an explicit JSON null, i holds a number as text, t holds text that is none of the
        // types asked for, and d holds a date with a time and an offset.
        JSONObject jo = new JSONObject("{\"n\":null,\"i\":\"7\",\"b\":false,\"t\":\"abc\",\"d\":\"2030-01-31 10:00:00 +0000\"}");

        // An absent key and a null value must read alike, as null, for every type.
        for (String key : new String[] { "absent", "n" }) {
            assertNull(JSONUtil.optString(jo, key));
            assertNull(JSONUtil.optInteger(jo, key));
            assertNull(JSONUtil.optBoolean(jo, key));
            assertNull(JSONUtil.optDouble(jo, key));
            assertNull(JSONUtil.optBigDecimal(jo, key));
            assertNull(JSONUtil.optDate(jo, key));
        }
        assertEquals(Integer.valueOf(7), JSONUtil.optInteger(jo, "i"));
        // false is a present value and comes back as Boolean.FALSE, not null, so callers can tell
        // it apart from a missing key.
        assertEquals(Boolean.FALSE, JSONUtil.optBoolean(jo, "b"));
        // Text that is not a number, a boolean or a date reads as null rather than 0 or false.
        assertNull(JSONUtil.optInteger(jo, "t"));
        assertNull(JSONUtil.optBoolean(jo, "t"));
        assertNull(JSONUtil.optDate(jo, "t"));
        // The time and offset in d are accepted, and only the day shows in the date's string.
        assertEquals("2030-01-31", JSONUtil.optDate(jo, "d").toString());
    }
}
