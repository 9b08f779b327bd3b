package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Coordinates;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link Coordinates}.
 */
public class CoordinatesJSON {

    /**
     * Convert a {@link JSONObject} to {@link Coordinates}.
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static Coordinates fromJSON(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        Coordinates co = new Coordinates();
        // Missing coordinates stay unset rather than defaulting, since optDouble is used instead
        // of a required read.
        co.setLatitude(JSONUtil.optDouble(jo, "latitude"));
        co.setLongitude(JSONUtil.optDouble(jo, "longitude"));
        return co;
    }

    /**
     * Convert a {@link Coordinates} into a {@link JSONObject}.
     * 
     * @throws JSONException
     *             if {@code co} has a problem
     */
    public static JSONObject toJSON(Coordinates co) throws JSONException {
        JSONObject jo = new JSONObject();
        // putOpt drops null values, so an unset latitude or longitude is left out of the JSON
        // object.
        jo.putOpt("latitude", co.getLatitude());
        jo.putOpt("longitude", co.getLongitude());
        return jo;
    }

}
