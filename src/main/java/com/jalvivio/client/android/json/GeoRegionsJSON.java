package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GeoRegions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link GeoRegions}.
 */
public class GeoRegionsJSON {

    /**
     * Convert a {@link JSONObject} into a {@link GeoRegions} .
     * 
     * @throws JSONException
     *             if {@code JSONObject} has a problem
     */
    public static GeoRegions fromJSON(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }

        GeoRegions gr = new GeoRegions();

        gr.setRegionType(JSONUtil.optString(jo, "regionType"));
        // Radius is an Integer and stays null when absent.
        gr.setRadius(JSONUtil.optInteger(jo, "radius"));
        gr.setStoreCode(JSONUtil.optString(jo, "storeCode"));

        // A missing or non-object coordinates key gives null, which CoordinatesJSON returns as
        // null coordinates.
        gr.setCoordinates(CoordinatesJSON.fromJSON(jo.optJSONObject("coordinates")));

        return gr;
    }

}
