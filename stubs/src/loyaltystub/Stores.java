/*
 * Stand-in for the loyalty platform's REST server (see LoyaltyServer): store look-ups by distance, postal
 * code, state, store group and card template, and the store regions and region events of geofencing.
 */
package loyaltystub;

import static loyaltystub.LoyaltyServer.*;

import loyaltystub.LoyaltyServer.Req;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Stores {
	private final LoyaltyServer s;

	Stores(LoyaltyServer s) {
		this.s = s;
		s.on("GET", "store/nearbyLocations.json", r -> nearby(r, number(r.p, "latitude"), number(r.p, "longitude")));
		s.on("GET", "store/nearbyLocationsForPostalCode.json", r -> {
			JSONObject at = s.seed.getJSONObject("postalCodes").optJSONObject(String.valueOf(r.s("postalCode")));
			return at == null ? fail("invalid_postal_code") : nearby(r, number(at, "latitude"), number(at, "longitude"));
		});
		s.on("GET", "store/locationsForStateProvince.json", this::stateProvince);
		s.on("GET", "store/storesByStoreGroup.json", r -> locations(group(r.s("storeGroupCode"))));
		s.on("GET", "store/favoriteStores.json", r -> {
			JSONObject template = s.template(r.s("cardTemplateCode"));
			return template == null ? fail("store.invalid_card_template") : locations(group(template.getString("favoriteStoreGroup")));
		});
		s.on("GET", "store/store.json", r -> {
			JSONObject store = s.store(r.s("storeIdentity.code"));
			return store == null ? fail("store.not_found") : new JSONObject(store.toString()).put("result", "success");
		});
		s.on("GET", "regionevent/regionDefinitions.json", this::regionDefinitions);
		s.on("POST", "regionevent/regionEvent.json", this::regionEvent);
	}

	private static JSONObject locations(List<JSONObject> stores) {
		return obj("result", "success", "locations", new JSONArray(stores));
	}

	private List<JSONObject> group(String code) throws JSONException {
		JSONArray codes = code == null ? null : s.seed.getJSONObject("storeGroups").optJSONArray(code);
		if (codes == null) {
			throw no("store.invalid_store_group");
		}
		List<JSONObject> stores = new ArrayList<>();
		for (int i = 0; i < codes.length(); i++) {
			stores.add(s.store(codes.getString(i)));
		}
		return stores;
	}

	/** Stores of the group (all without one) within maxDistance miles, nearest first, at most maxLocations. */
	private JSONObject nearby(Req r, BigDecimal latitude, BigDecimal longitude) throws JSONException {
		if (latitude == null || longitude == null) {
			return fail("store.invalid_coordinates");
		}
		List<JSONObject> candidates = r.s("storeGroupCode") == null ? all() : group(r.s("storeGroupCode")), found = new ArrayList<>();
		double max = r.s("maxDistance") == null ? 10 : Double.parseDouble(r.s("maxDistance"));
		for (JSONObject store : candidates) {
			double d = miles(latitude.doubleValue(), longitude.doubleValue(), store.getDouble("latitude"), store.getDouble("longitude"));
			if (d <= max) {
				found.add(new JSONObject(store.toString()).put("distance", Math.round(d * 100) / 100.0));
			}
		}
		found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		int limit = r.s("maxLocations") == null ? 100 : Integer.parseInt(r.s("maxLocations"));
		return locations(found.subList(0, Math.min(limit, found.size())));
	}

	private List<JSONObject> all() throws JSONException {
		List<JSONObject> stores = new ArrayList<>();
		JSONArray a = s.seed.getJSONArray("stores");
		for (int i = 0; i < a.length(); i++) {
			stores.add(a.getJSONObject(i));
		}
		return stores;
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(h));
	}

	private JSONObject stateProvince(Req r) throws JSONException {
		String state = r.s("stateProvince"), country = r.s("country");
		if (state == null) {
			return fail("store.state_province_required");
		}
		List<JSONObject> found = new ArrayList<>();
		int limit = r.s("maxLocations") == null ? 100 : Integer.parseInt(r.s("maxLocations"));
		for (JSONObject store : all()) {
			JSONObject a = store.getJSONObject("address");
			if (found.size() < limit && state.equalsIgnoreCase(str(a, "stateProvince")) && (country == null || country.equalsIgnoreCase(str(a, "country")))) {
				found.add(store);
			}
		}
		return locations(found);
	}

	/** A region per store, and a token (scope region_event) for the region events of the card. */
	private JSONObject regionDefinitions(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read");
		String client = s.client(r, false);
		JSONArray regions = new JSONArray();
		for (JSONObject store : all()) {
			regions.put(obj("regionType", "storeCode", "storeCode", store.get("code"), "radius", s.seed.getInt("regionRadius"),
					"coordinates", obj("latitude", store.get("latitude"), "longitude", store.get("longitude"))));
		}
		String token = s.access(c, client == null ? "region" : client, "region_event", s.seed.getInt("regionTokenMinutes"));
		return obj("result", "success", "regionEventAccessToken", token, "geoRegions", regions);
	}

	private JSONObject regionEvent(Req r) throws JSONException {
		JSONObject c = s.auth(r, "region_event");
		s.client(r, false);
		String type = r.s("regionEventType");
		JSONObject region = r.p.optJSONObject("region"), store = s.store(str(region, "storeCode"));
		String message = type == null ? null : s.seed.getJSONObject("regionMessages").optString(type, null);
		if (message == null || store == null || !"storeCode".equals(str(region, "regionType"))) {
			return fail("region.invalid_event");
		}
		array(c, "regionEvents").put(obj("regionEventType", type, "storeCode", store.get("code"), "coordinates", r.p.opt("coordinates"),
				"datetime", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())));
		return obj("result", "success", "message", String.format(message, store.getString("name")));
	}
}
