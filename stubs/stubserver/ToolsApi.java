/*
 * Part of the stand-in for the app's API server (see ApiServer): the driver tools, i.e. the
 * violation query, the insurance query and the city access (emission) standard.
 *
 * Data files: tool_cars.json (the registered cars: plate, engine_no, VIN, city), violations.json
 * (one entry per violation, by plate, with the city it was recorded in), insurance.json (the
 * policies of a car by VIN, each with its claims) and access_standards.json (the standard of a city
 * or, as fallback for its cities, of a province; "area" names either).
 *
 * A car is found by its whole plate or by the tail of its VIN; the engine number sent must be the
 * car's whole engine number or its last 6 characters (the app sends either), case ignored.
 * City names are compared without a trailing "市"/"省"; a province name stands for all its cities.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.ApiServer.ok;

class ToolsApi {

	/** The keys of every insurance record; those a record has no value for are "". */
	static final String[] INSURANCE_KEYS = {"DriverName", "SumPaid", "RiskType", "ClaimStatus",
			"ReportDate", "StartDate", "EndDate", "OperateDate", "ClaimQueryNo", "LicenseNo",
			"EstimateLoss", "ClaimDate", "EndcaseDate", "DamageDate", "CompanyCode", "PolicyNo",
			"IndemnityDuty"};
	static final String[] POLICY_KEYS = {"RiskType", "StartDate", "EndDate", "OperateDate",
			"CompanyCode", "PolicyNo"};
	static final String[] CLAIM_KEYS = {"DriverName", "SumPaid", "ClaimStatus", "ReportDate",
			"ClaimQueryNo", "EstimateLoss", "ClaimDate", "EndcaseDate", "DamageDate", "IndemnityDuty"};
	static final String UNDEALT = "未处理";
	static final String DEALT = "已处理";

	static void register(final ApiServer s) {
		final State st = s.state();

		// count = number of records in the city; data.forfeit = their fines summed (yuan).
		s.post("/mobile/violation-query/", r -> {
			String city = cityName(r.need("cityname"));
			String plate = r.need("license_plate_num").replace(" ", "").toUpperCase(Locale.US);
			String engine = r.need("engine_no");
			if (!plate.matches("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}"))
				throw new ApiServer.Failure("车牌号格式不正确，应为省份简称加字母和数字，如苏A12345");
			if (ReferenceApi.province(st, city) == null)
				throw new ApiServer.Failure("暂不支持查询" + city + "的违章记录");
			JSONObject car = null;
			JSONArray cars = st.array("tool_cars");
			for (int i = 0; i < cars.length(); i++)
				if (cars.getJSONObject(i).getString("plate").equals(plate))
					car = cars.getJSONObject(i);
			if (car == null)
				throw new ApiServer.Failure("未查到车牌号为" + plate + "的车辆，请核对车牌号");
			if (!sameOrTail(car.getString("engine_no"), engine))
				throw new ApiServer.Failure("发动机号与车牌号不符，请核对发动机号（可填后6位）");

			List<JSONObject> found = new ArrayList<JSONObject>();
			JSONArray violations = st.array("violations");
			for (int i = 0; i < violations.length(); i++) {
				JSONObject v = violations.getJSONObject(i);
				if (v.getString("plate").equals(plate) && inArea(st, v.getString("city"), city))
					found.add(v);
			}
			sortDescending(found, "date");
			JSONArray list = new JSONArray();
			int forfeit = 0;
			for (JSONObject v : found) {
				forfeit += v.getInt("money");
				list.put(new JSONObject()
						.put("date", v.getString("date"))
						.put("area", v.getString("area"))
						.put("act", v.getString("act"))
						.put("fen", String.valueOf(v.getInt("fen")))
						.put("money", String.valueOf(v.getInt("money")))
						.put("chuli", v.getBoolean("handled") ? DEALT : UNDEALT));
			}
			return ok(new JSONObject()
					.put("count", list.length())
					.put("data", new JSONObject().put("forfeit", forfeit).put("record_list", list)));
		});

		// records: one cover period per policy (DriverName ""), then one row per claim, which also
		// carries its policy's fields; newest first.
		s.post("/mobile/insurance-query/", r -> {
			String type = r.need("query_type");
			if (!type.equals("by_VIN_engineno"))
				throw new ApiServer.Failure("不支持的查询方式：" + type);
			String vin = r.need("VIN_last_six");
			String engine = r.need("engine_last_six_no");
			boolean vinKnown = false;
			JSONObject car = null;
			JSONArray cars = st.array("tool_cars");
			for (int i = 0; i < cars.length() && car == null; i++) {
				JSONObject c = cars.getJSONObject(i);
				if (sameOrTail(c.getString("VIN"), vin)) {
					vinKnown = true;
					if (sameOrTail(c.getString("engine_no"), engine))
						car = c;
				}
			}
			if (!vinKnown)
				throw new ApiServer.Failure("未查到车架号为" + vin.toUpperCase(Locale.US) + "的车辆，请核对车架号");
			if (car == null)
				throw new ApiServer.Failure("发动机号与车架号不符，请核对发动机号（可填后6位）");

			List<JSONObject> covers = new ArrayList<JSONObject>();
			List<JSONObject> claims = new ArrayList<JSONObject>();
			JSONArray insurance = st.array("insurance");
			for (int i = 0; i < insurance.length(); i++) {
				JSONObject entry = insurance.getJSONObject(i);
				if (!entry.getString("VIN").equals(car.getString("VIN")))
					continue;
				JSONArray policies = entry.getJSONArray("policies");
				for (int j = 0; j < policies.length(); j++) {
					JSONObject policy = policies.getJSONObject(j);
					covers.add(record(car, policy, null));
					JSONArray policyClaims = policy.getJSONArray("claims");
					for (int k = 0; k < policyClaims.length(); k++)
						claims.add(record(car, policy, policyClaims.getJSONObject(k)));
				}
			}
			sortDescending(covers, "StartDate");
			sortDescending(claims, "ReportDate");
			JSONArray records = new JSONArray();
			for (JSONObject c : covers)
				records.put(c);
			for (JSONObject c : claims)
				records.put(c);
			return ok(new JSONObject().put("records", records));
		});

		// The city's own standard, else its province's; "city" answers the name asked for.
		s.get("/mobile/access-standard/", r -> {
			String city = cityName(r.need("city"));
			JSONObject standard = standard(st, city);
			if (standard == null) {
				JSONObject province = ReferenceApi.province(st, city);
				if (province != null)
					standard = standard(st, province.getString("province"));
			}
			if (standard == null)
				throw new ApiServer.Failure("暂无" + city + "的迁入标准");
			return ok(new JSONObject().put("standard", new JSONObject()
					.put("city", city)
					.put("DVM", standard.getString("DVM"))
					.put("emission_standard", standard.getString("emission_standard"))
					.put("standard_details", standard.getString("standard_details"))));
		});
	}

	/** An insurance record of the car: a cover period when claim is null, else a claim. */
	static JSONObject record(JSONObject car, JSONObject policy, JSONObject claim) throws JSONException {
		JSONObject rec = new JSONObject();
		for (String key : INSURANCE_KEYS)
			rec.put(key, "");
		for (String key : POLICY_KEYS)
			rec.put(key, policy.getString(key));
		rec.put("LicenseNo", car.getString("plate"));
		if (claim != null)
			for (String key : CLAIM_KEYS)
				rec.put(key, claim.getString(key));
		return rec;
	}

	/** Whether sent is the whole of full or its last 6 characters, case and spaces ignored. */
	static boolean sameOrTail(String full, String sent) {
		full = full.trim().toUpperCase(Locale.US);
		sent = sent.replace(" ", "").toUpperCase(Locale.US);
		return sent.equals(full) || (sent.length() == 6 && full.endsWith(sent));
	}

	static String cityName(String city) {
		return city.trim().replaceAll("[市省]$", "");
	}

	/** Whether a record made in recordCity is asked for by a query for area (a city or province). */
	static boolean inArea(State st, String recordCity, String area) throws JSONException {
		if (cityName(recordCity).equals(area))
			return true;
		JSONObject province = ReferenceApi.province(st, recordCity);
		return province != null && province.getString("province").equals(area);
	}

	static JSONObject standard(State st, String area) throws JSONException {
		JSONArray standards = st.array("access_standards");
		for (int i = 0; i < standards.length(); i++)
			if (standards.getJSONObject(i).getString("area").equals(area))
				return standards.getJSONObject(i);
		return null;
	}

	/** Sorts by a "yyyy-MM-dd..." field, newest first. */
	static void sortDescending(List<JSONObject> list, final String key) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString(key).compareTo(a.optString(key));
			}
		});
	}
}
