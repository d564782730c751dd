/*
 * Part of the stand-in for the app's API server (see ApiServer): year choice and valuation.
 *
 * The valuation starts from the detail model's new-car price (price_bn) and the car's age:
 * base_price = new price * 0.85 * 0.88^age (at least 10 %). Then, the way the app's own report
 * screen recalculates it (PriceKbbFragment.calculatePrice):
 *   mileage weight w = 0.5 * ((mileage - avg_mile) / (avg_mile - tradein_limit) + 1), at least 0
 *   private party = base_price * (base_mile_rate + float_mile_rate * w) * condition weight * province_diff
 *   trade-in      = private party / (1 + profit_rate)
 * avg_mile is 15,000 km a year of age; province_diff comes from cities.json. The four grade
 * prices (in 10,000 yuan) are what a seller gets privately (intent sell) or what a buyer pays a
 * dealer, private party * (1 + profit_rate) (intent buy). model_units counts the valuations of
 * that model so far; each valuation is kept in State.valuations with the session user's phone.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.ApiServer.ok;

class ValuationApi {

	static final int TRADEIN_LIMIT = 300000;
	static final int KM_PER_YEAR = 15000;
	static final double BASE_MILE_RATE = 0.8;
	static final double FLOAT_MILE_RATE = 0.4;
	static final double PROFIT_RATE = 0.08;
	static final String[] CONDITIONS = {"excellent", "good", "fair", "bad"};
	static final double[] CONDITION_WEIGHTS = {1.06, 1.0, 0.92, 0.82};
	static final String REPORT_URL = "http://app-site.example/app/eval-report/";

	static void register(final ApiServer s) {
		final State st = s.state();

		s.get("/mobile/evaluate/year-choice/", r -> {
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			int first = Integer.MAX_VALUE, last = 0;
			for (JSONObject d : details(st, r)) {
				first = Math.min(first, d.getInt("year_begin"));
				last = Math.max(last, Math.min(d.optInt("year_end", thisYear), thisYear));
			}
			JSONArray years = new JSONArray();
			for (int y = first; y <= last; y++)
				years.put(String.valueOf(y));
			return ok(new JSONObject().put("years", years));
		});

		s.get("/mobile/evaluate/price-data/", r -> {
			List<JSONObject> details = details(st, r);
			double priceBn = 0;
			for (JSONObject d : details)
				priceBn += d.getDouble("price_bn");
			priceBn /= details.size();
			String modelKey = details.size() == 1 ? details.get(0).getString("slug") : r.param("model");

			Calendar now = Calendar.getInstance();
			int year = number(r.param("year"), "请选择上牌时间");
			int month = r.param("month", "").length() == 0 ? 1 : number(r.param("month"), "上牌月份不正确");
			if (month < 1 || month > 12)
				throw new ApiServer.Failure("上牌月份不正确");
			int ageMonths = (now.get(Calendar.YEAR) - year) * 12 + now.get(Calendar.MONTH) + 1 - month;
			if (ageMonths < 0)
				throw new ApiServer.Failure("上牌时间不能晚于当前时间");
			double age = ageMonths / 12.0;

			int basePrice = basePrice(priceBn, age);
			int avgMile = avgMile(age);
			double mileage = avgMile;
			String mileText = r.param("mileage", "").trim();
			if (mileText.length() > 0 && !mileText.equals("null")) {
				try {
					mileage = Double.parseDouble(mileText);
				} catch (NumberFormatException e) {
					throw new ApiServer.Failure("行驶里程不正确");
				}
				if (mileage < 0)
					throw new ApiServer.Failure("行驶里程不正确");
			}
			double diff = provinceDiff(st, r.param("city"));
			boolean buy = "buy".equals(r.param("intent"));
			int cond = condition(r.param("condition"));

			double[] grade = new double[CONDITIONS.length];
			for (int i = 0; i < grade.length; i++)
				grade[i] = grade(basePrice, avgMile, mileage, i, diff);
			int privateParty = (int) grade[cond];
			int tradeIn = (int) (grade[cond] / (1 + PROFIT_RATE));
			int market = (int) Math.round(grade[1] * (1 + PROFIT_RATE));

			User u = r.user();
			int id = st.nextId("valuation");
			st.valuations.add(new JSONObject()
					.put("id", id)
					.put("phone", u == null ? JSONObject.NULL : u.phone)
					.put("model", modelKey)
					.put("year", year)
					.put("month", month)
					.put("city", r.param("city", ""))
					.put("intent", buy ? "buy" : "sell")
					.put("mileage", (int) mileage)
					.put("condition", CONDITIONS[cond])
					.put("price", privateParty));
			int units = 0;
			for (JSONObject v : st.valuations)
				if (modelKey.equals(v.optString("model")))
					units++;

			JSONObject p = new JSONObject()
					.put("private_party_price", privateParty)
					.put("trade_in_price", tradeIn)
					.put("model_units", units)
					.put("base_price", basePrice)
					.put("market_price", market)
					.put("market_low_price", (int) Math.round(market * 0.9))
					.put("market_high_price", (int) Math.round(market * 1.1))
					.put("avg_mile", avgMile)
					.put("tradein_limit", TRADEIN_LIMIT)
					.put("price_bn", priceBn)
					.put("base_mile_rate", BASE_MILE_RATE)
					.put("float_mile_rate", FLOAT_MILE_RATE)
					.put("province_diff", diff)
					.put("profit_rate", PROFIT_RATE)
					.put("condition", CONDITIONS[cond])
					.put("fair_condition_weight", CONDITION_WEIGHTS[2])
					.put("excellent_condition_weight", CONDITION_WEIGHTS[0])
					.put("auto_value_rate", String.format(Locale.US, "%.1f", privateParty / (priceBn * 10000) * 100))
					.put("eval_report_url", REPORT_URL + id + "/")
					.put("mileage", String.valueOf((int) mileage));
			for (int i = 0; i < CONDITIONS.length; i++) {
				double yuan = buy ? grade[i] * (1 + PROFIT_RATE) : grade[i];
				p.put(CONDITIONS[i] + "_price", String.format(Locale.US, "%.2f", yuan / 10000));
			}
			return ok(new JSONObject().put("price_data", p));
		});
	}

	/** The new-car price (万元) depreciated by the age in years, in yuan. */
	static int basePrice(double priceBn, double age) {
		return (int) Math.round(priceBn * 10000 * Math.max(0.1, 0.85 * Math.pow(0.88, age)));
	}

	/** The mileage a car of that age has on average, in km. */
	static int avgMile(double age) {
		return (int) Math.min(200000, Math.round(Math.max(age, 0.25) * KM_PER_YEAR));
	}

	/** The price for a condition: the base price by the mileage against the average, the condition and the province. */
	static double grade(int basePrice, int avgMile, double mileage, int condition, double diff) {
		double w = Math.max(0, 0.5 * ((mileage - avgMile) / (avgMile - TRADEIN_LIMIT) + 1));
		return basePrice * (BASE_MILE_RATE + FLOAT_MILE_RATE * w) * CONDITION_WEIGHTS[condition] * diff;
	}

	/** The price factor of the city's province; 1 for a city that isn't known. */
	static double provinceDiff(State st, String city) throws JSONException {
		JSONObject province = ReferenceApi.province(st, city);
		return province == null ? 1.0 : province.optDouble("price_diff", 1.0);
	}

	/**
	 * The detail models a request names: d_model itself, or else every detail model of model. The
	 * app writes a missing slug as "null".
	 */
	static List<JSONObject> details(State st, Request r) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject d = ReferenceApi.model(st, r.param("d_model", ""));
		if (d != null && d.has("price_bn")) {
			list.add(d);
			return list;
		}
		if (ReferenceApi.model(st, r.param("model", "")) != null) {
			for (JSONObject c : ReferenceApi.children(st, r.param("model")))
				if (c.has("price_bn"))
					list.add(c);
		}
		if (list.isEmpty())
			throw new ApiServer.Failure("未找到该车型，请重新选择车型");
		return list;
	}

	/** Index in CONDITIONS of a condition sent as a name or as the app's Chinese text; good by default. */
	static int condition(String c) {
		if (c == null)
			return 1;
		c = c.trim();
		if (c.equals("excellent") || c.equals("优秀")) return 0;
		if (c.equals("fair") || c.equals("一般")) return 2;
		if (c.equals("bad") || c.equals("较差")) return 3;
		return 1;
	}

	private static int number(String s, String msg) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new ApiServer.Failure(msg);
		}
	}
}
