/*
 * Parses region definitions from JSON: a null object gives null; otherwise the access token is
 * copied and each geoRegions element is parsed by GeoRegionsJSON.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.RegionDefinitions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionDefinitionsJSON {
	public static RegionDefinitions fromJSON(JSONObject jo) throws JSONException {
		RegionDefinitions rd;
		if (jo == null) {
			rd = null;
		} else {
			rd = new RegionDefinitions();
			rd.setRegionEventAccessToken(JSONUtil.optString(jo, "regionEventAccessToken"));
			
			JSONArray a = jo.optJSONArray("geoRegions");
			// The list is attached before it is filled, so the loop adds to that same list. A
			// missing array leaves geo regions unset, while an empty one sets an empty list.
			if (a != null) {
				List<GeoRegions> geoRegions = new ArrayList<GeoRegions>();
				rd.setGeoRegions(geoRegions);
				
				for (int i=0; i<a.length(); i++) {
					geoRegions.add(GeoRegionsJSON.fromJSON(a.optJSONObject(i)));
				}
			}
		}
		
		return rd;
	}
}
