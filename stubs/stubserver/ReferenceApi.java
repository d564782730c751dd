/*
 * Part of the stand-in for the app's API server (see ApiServer): reference data from the data
 * files (meta.json, brands.json, hot_brands.json, models.json, cities.json), and lookups in it
 * for the other areas.
 *
 * The "model" list has three levels told apart by "parent": a brand has parent null (so the
 * app's search finds it as a brand), a model has the brand's slug, and a detail model has the
 * model's slug. Detail models also carry the new-car price "price_bn" (10,000 yuan) and the model
 * years "year_begin".."year_end".
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.ApiServer.ok;

class ReferenceApi {

	static void register(final ApiServer s) {
		final State st = s.state();

		s.get("/appraiserapi/meta-data/", r -> ok(new JSONObject().put("meta_data", st.array("meta"))));

		s.get("/mobile/category/brand-data/", r -> {
			JSONArray brands = st.array("brands");
			JSONArray list = new JSONArray();
			for (int i = 0; i < brands.length(); i++) {
				JSONObject b = brands.getJSONObject(i);
				list.put(new JSONObject()
						.put("name", b.getString("name"))
						.put("slug", b.getString("slug"))
						.put("first_letter", b.getString("first_letter"))
						.put("logo_img", b.getString("logo_img")));
			}
			return ok(new JSONObject().put("brand", list));
		});

		s.get("/mobile/category/hot-brand/", r -> {
			JSONArray hot = st.array("hot_brands");
			JSONArray list = new JSONArray();
			for (int i = 0; i < hot.length(); i++) {
				JSONObject b = brand(st, hot.getString(i));
				if (b != null)
					list.put(new JSONObject()
							.put("name", b.getString("name"))
							.put("slug", b.getString("slug"))
							.put("logo_img", b.getString("logo_img")));
			}
			return ok(new JSONObject().put("hot_brand", list));
		});

		s.get("/mobile/category/model-data/", r -> {
			JSONArray list = new JSONArray();
			JSONArray brands = st.array("brands");
			for (int i = 0; i < brands.length(); i++) {
				JSONObject b = brands.getJSONObject(i);
				list.put(new JSONObject()
						.put("name", b.getString("name"))
						.put("slug", b.getString("slug"))
						.put("parent", JSONObject.NULL)
						.put("logo_img", b.getString("logo_img"))
						.put("thumbnail", b.getString("logo_img"))
						.put("keywords", b.getString("keywords")));
			}
			JSONArray models = st.array("models");
			for (int i = 0; i < models.length(); i++)
				list.put(models.getJSONObject(i));
			return ok(new JSONObject().put("model", list));
		});

		// Each province lists itself first as a pseudo-city, as the app expects. The list starts
		// with a "全国" group without cities, the group 0 that the app's city tree takes for it.
		s.get("/mobile/city-data/", r -> {
			JSONArray provinces = st.array("cities");
			JSONArray list = new JSONArray().put(new JSONObject().put("province", "全国").put("cities", new JSONArray()));
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject p = provinces.getJSONObject(i);
				JSONArray cities = new JSONArray().put(p.getString("province"));
				JSONArray own = p.getJSONArray("cities");
				for (int j = 0; j < own.length(); j++)
					if (!own.getString(j).equals(p.getString("province")))
						cities.put(own.getString(j));
				list.put(new JSONObject().put("province", p.getString("province")).put("cities", cities));
			}
			return ok(new JSONObject().put("cities", list));
		});
	}

	static JSONObject brand(State st, String slug) throws JSONException {
		return bySlug(st.array("brands"), slug);
	}

	/** A model or detail model by slug, or null. */
	static JSONObject model(State st, String slug) throws JSONException {
		return bySlug(st.array("models"), slug);
	}

	/** The models of a brand, or the detail models of a model. */
	static List<JSONObject> children(State st, String parent) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray models = st.array("models");
		for (int i = 0; i < models.length(); i++)
			if (models.getJSONObject(i).optString("parent").equals(parent))
				list.add(models.getJSONObject(i));
		return list;
	}

	/** The province entry of cities.json for a city or province name ("市"/"省" ignored), or null. */
	static JSONObject province(State st, String city) throws JSONException {
		if (city == null)
			return null;
		city = city.trim().replaceAll("[市省]$", "");
		JSONArray provinces = st.array("cities");
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			if (p.getString("province").equals(city))
				return p;
			JSONArray cities = p.getJSONArray("cities");
			for (int j = 0; j < cities.length(); j++)
				if (cities.getString(j).equals(city))
					return p;
		}
		return null;
	}

	private static JSONObject bySlug(JSONArray list, String slug) throws JSONException {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("slug").equals(slug))
				return list.getJSONObject(i);
		return null;
	}
}
