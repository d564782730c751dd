/*
 * Part of the stand-in for the app's API server (see ApiServer): the dealer's (appraiser's) work.
 *
 * Recommended cars (recommend_cars.json) are private cars auctioned to dealers. Each auction starts
 * at "start_min" minutes from the server's start (negative: already started or over) and lasts
 * "duration" minutes; times go out as "yyyy-MM-dd HH:mm:ss" (Util.getTimeForHMS / compare_date).
 * The status a user sees follows from the clock and the bids:
 *   新推送     auction not over, no bid from this user
 *   已出价     auction not over and this user bid (an entrusted bid when placed before the start)
 *   出价已接受 auction over and this user's bid is the highest (the owner's phone is shown)
 *   交易完成   as 出价已接受, and the user has submitted the deal price
 *   交易结束   auction over, this user bid but another bid is higher ("deal_price" is that price)
 *   车源失效   auction over and this user did not bid
 * The competing bids are the other users' bids and the car's "other_bid" (another dealer's bid,
 * 0 for none). Opening a car's detail marks it read for the user. A sell request sent to dealers
 * (/mobile/sell-car/contact/...) becomes a recommended car seen by those dealers' appraisers only.
 *
 * Cars for sale (sale_cars.json) are listed with their site ("domain"); a dealer's own cars are
 * those with its dealer_id. Reviews (reviews.json) belong to an appraiser by phone. Subscriptions
 * and buy-car conditions start from subscriptions.json and buy_conditions.json. Prices are in
 * 10,000 yuan ("万"), mileage goes out in 10,000 km; the valuation price ("eval_price") is worked
 * out as ValuationApi does for selling privately.
 *
 * Lists page by "page" (from 1), PAGE_SIZE rows a page, and answer "page_num" = the last page.
 * Counters: bid_amount (cars the user bid on), positive_amount (the user's "Y" reviews),
 * new_re_cars_amount (recommended cars the user has not opened), cars_amount (the user's dealer's
 * cars for sale).
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.ApiServer.ok;

class DealerApi {

	static final int PAGE_SIZE = 10;
	static final String NEW = "新推送";
	static final String BID = "已出价";
	static final String ACCEPTED = "出价已接受";
	static final String DEALT = "交易完成";
	static final String LOST = "交易结束";
	static final String EXPIRED = "车源失效";
	static final String IMG_URL = "http://images.example/car/";
	static final String SHARE_URL = "http://app-site.example/app/car/";
	/** Where a car for sale is listed on its site ("domain"). */
	static final String LISTING_URL = "http://listing.example/car/";
	static final long MINUTE = 60000L;
	static final long HOUR = 60 * MINUTE;
	static final long DAY = 24 * HOUR;

	/** A bid of one user on a recommended car. */
	static class Bid {
		double price;
		String note = "";
		/** Placed before the auction started. */
		boolean entrusted;
		long time;
		/** The deal price the user submitted, 0 while none. */
		double deal;
	}

	/** A recommended car: its data entry, its model and its auction. */
	static class Car {
		int id;
		JSONObject data;
		JSONObject brand, model, detail;
		long start;
		int duration;
		double otherBid;
		/** Dealer ids whose appraisers see the car; null for every dealer. */
		Set<Integer> dealers;
		/** Bids by user phone, in the order first placed. */
		final Map<String, Bid> bids = new LinkedHashMap<String, Bid>();

		long end() {
			return start + duration * MINUTE;
		}
	}

	static class Follow {
		int id;
		int carId;
		long time;
	}

	/** A sell request from CarSellActivity and the recommended car it became, if sent. */
	static class SellRequest {
		int id;
		Map<String, String> params;
		Car car;
	}

	private final State st;
	/** The server's start, to the minute: auction and listing times count from it. */
	private final long t0;
	private final List<Car> cars = new ArrayList<Car>();
	/** Per user phone: car id to the time the user last opened it. */
	private final Map<String, Map<Integer, Long>> opened = new HashMap<String, Map<Integer, Long>>();
	private final Map<String, List<Follow>> follows = new HashMap<String, List<Follow>>();
	private final Map<String, List<JSONObject>> subscriptions = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<JSONObject>> conditions = new HashMap<String, List<JSONObject>>();
	private final Map<Integer, SellRequest> sellRequests = new HashMap<Integer, SellRequest>();
	/** Valuation ratings from MyCarDetailActivity (appraise-accuracy / appraise-inaccuracy). */
	final List<JSONObject> ratings = new ArrayList<JSONObject>();

	private DealerApi(State st) throws JSONException {
		this.st = st;
		t0 = System.currentTimeMillis() / MINUTE * MINUTE;
		JSONArray list = st.array("recommend_cars");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Car c = newCar(o, t0 + o.getInt("start_min") * MINUTE, null);
			JSONArray bids = o.optJSONArray("bids");
			for (int j = 0; bids != null && j < bids.length(); j++) {
				JSONObject b = bids.getJSONObject(j);
				Bid bid = new Bid();
				bid.price = b.getDouble("price");
				bid.note = b.optString("note");
				bid.deal = b.optDouble("deal_price", 0);
				bid.time = Math.min(t0 - MINUTE, c.start + c.duration * MINUTE / 2);
				bid.entrusted = bid.time < c.start;
				c.bids.put(b.getString("phone"), bid);
			}
			JSONArray followers = o.optJSONArray("followed_by");
			for (int j = 0; followers != null && j < followers.length(); j++)
				follow(followers.getString(j), c.id, t0 - (i + 1) * HOUR);
			JSONArray readers = o.optJSONArray("read_by");
			for (int j = 0; readers != null && j < readers.length(); j++)
				openedBy(readers.getString(j)).put(c.id, t0 - HOUR);
		}
		JSONArray subs = st.array("subscriptions");
		for (int i = 0; i < subs.length(); i++) {
			JSONObject o = subs.getJSONObject(i);
			addSubscription(o.getString("phone"), o.optString("brand"), o.optString("model"), o.optString("age"),
					o.optString("price"), o.optString("city"), t0 - o.optInt("days_ago") * DAY);
		}
		JSONArray conds = st.array("buy_conditions");
		for (int i = 0; i < conds.length(); i++) {
			JSONObject o = conds.getJSONObject(i);
			addCondition(o.getString("phone"), o.getString("province"), o.getString("city"), o.optString("brand"),
					o.optString("model"), o.optString("year_range"), o.optString("price_range"), o.optString("mileage_range"));
		}
	}

	static void register(final ApiServer s) {
		final State st = s.state();
		final DealerApi d;
		try {
			d = new DealerApi(st);
		} catch (JSONException e) {
			throw new IllegalStateException("bad dealer data files: " + e.getMessage(), e);
		}

		st.counter("bid_amount", u -> {
			int n = 0;
			for (Car c : d.cars)
				if (d.visible(u, c) && c.bids.containsKey(u.phone))
					n++;
			return n;
		});
		st.counter("positive_amount", u -> {
			int n = 0;
			JSONArray reviews = st.array("reviews");
			for (int i = 0; i < reviews.length(); i++) {
				JSONObject o = reviews.optJSONObject(i);
				if (u.phone.equals(o.optString("appraiser")) && "Y".equals(o.optString("rate")))
					n++;
			}
			return n;
		});
		st.counter("new_re_cars_amount", u -> {
			int n = 0;
			for (Car c : d.cars)
				if (d.visible(u, c) && !d.openedBy(u.phone).containsKey(c.id))
					n++;
			return n;
		});
		st.counter("cars_amount", u -> u.dealerId == 0 ? 0 : d.dealerCars(u.dealerId).size());

		// ---- recommended cars ----

		// Filters: brand, date and unread (listFilter). Running and coming auctions first, by start;
		// then the ended ones, the latest first.
		s.get("/appraiserapi/re-car/", r -> {
			User u = r.needUser();
			int page = page(r);
			long now = System.currentTimeMillis();
			Predicate<Car> wanted = d.listFilter(r, u);
			List<Car> list = new ArrayList<Car>();
			for (Car c : d.cars)
				if (d.visible(u, c) && wanted.test(c))
					list.add(c);
			Collections.sort(list, new Comparator<Car>() {
				@Override
				public int compare(Car a, Car b) {
					boolean aOver = a.end() <= now, bOver = b.end() <= now;
					if (aOver != bOver)
						return aOver ? 1 : -1;
					return aOver ? Long.compare(b.end(), a.end()) : Long.compare(a.start, b.start);
				}
			});
			JSONArray rows = new JSONArray();
			for (Car c : slice(list, page))
				rows.put(d.row(u, c, now));
			return ok(new JSONObject().put("car_list", rows).put("page_num", pages(list.size())));
		});

		// Opening the detail marks the car read.
		s.get("/appraiserapi/re-car/source/", r -> {
			User u = r.needUser();
			Car c = d.car(u, r.need("car_id"));
			long now = System.currentTimeMillis();
			d.openedBy(u.phone).put(c.id, now);
			return ok(new JSONObject().put("car_data", d.detail(u, c, now)));
		});

		// The cars the user bid on: accept=Y the accepted bids (出价已接受, 交易完成), accept=N the
		// others (已出价, 交易结束); the latest bid first. Also takes brand, date and unread as re-car does.
		s.get("/appraiserapi/user/re-cars/", r -> {
			User u = r.needUser();
			int page = page(r);
			String accept = r.need("accept").toUpperCase(Locale.US);
			if (!accept.equals("Y") && !accept.equals("N"))
				throw new ApiServer.Failure("accept只能是Y或N");
			Predicate<Car> wanted = d.listFilter(r, u);
			final long now = System.currentTimeMillis();
			final String phone = u.phone;
			List<Car> list = new ArrayList<Car>();
			for (Car c : d.cars) {
				if (!d.visible(u, c) || !c.bids.containsKey(phone))
					continue;
				String status = d.status(u, c, now);
				boolean accepted = status.equals(ACCEPTED) || status.equals(DEALT);
				if (accepted == accept.equals("Y") && wanted.test(c))
					list.add(c);
			}
			Collections.sort(list, new Comparator<Car>() {
				@Override
				public int compare(Car a, Car b) {
					return Long.compare(b.bids.get(phone).time, a.bids.get(phone).time);
				}
			});
			JSONArray rows = new JSONArray();
			for (Car c : slice(list, page))
				rows.put(d.row(u, c, now));
			return ok(new JSONObject().put("car_list", rows).put("page_num", pages(list.size())));
		});

		// A bid before the auction starts is an entrusted one; a new bid replaces the user's
		// earlier one.
		s.post("/appraiserapi/user/re-cars/source/bid/", r -> {
			User u = appraiser(r);
			Car c = d.car(u, r.need("car_id"));
			double price = money(r.need("bid_price"), "出价格式不正确");
			long now = System.currentTimeMillis();
			if (now >= c.end())
				throw new ApiServer.Failure("竞拍已结束，不能出价");
			Bid b = c.bids.get(u.phone);
			if (b == null) {
				b = new Bid();
				c.bids.put(u.phone, b);
			}
			b.price = price;
			b.time = now;
			b.entrusted = now < c.start;
			return ok();
		});

		// The note for the owner on the user's bid; status (only 交易完成) and deal_price submit
		// the deal as /deal/ does.
		s.post("/appraiserapi/user/re-cars/source/update/", r -> {
			User u = appraiser(r);
			Car c = d.car(u, r.need("car_id"));
			Bid b = c.bids.get(u.phone);
			if (b == null)
				throw new ApiServer.Failure("您还没有对该车源出价");
			String status = opt(r, "status");
			String dealPrice = opt(r, "deal_price");
			if (status != null && !status.equals(DEALT))
				throw new ApiServer.Failure("不能把出价状态改为" + status);
			if (status != null || dealPrice != null) {
				if (dealPrice == null && b.deal == 0)
					throw new ApiServer.Failure("请输入成交价");
				d.deal(u, c, b, dealPrice == null ? b.deal : money(dealPrice, "成交价格式不正确"));
			}
			String note = r.param("note");
			if (note != null) {
				note = note.trim();
				if (note.length() > 200)
					throw new ApiServer.Failure("留言不能超过200字");
				b.note = note;
			}
			return ok();
		});

		s.post("/appraiserapi/user/re-cars/source/deal/", r -> {
			User u = appraiser(r);
			Car c = d.car(u, r.need("car_id"));
			Bid b = c.bids.get(u.phone);
			if (b == null)
				throw new ApiServer.Failure("您还没有对该车源出价");
			d.deal(u, c, b, money(r.need("deal_price"), "成交价格式不正确"));
			return ok();
		});

		// ---- followed cars ----

		// The followed recommended cars, the latest first, under "car_list" (as
		// RecmdCarCollectActivity reads it). Each row is a recommended-car row plus the fields
		// UserFavActivity reads (collect_id, updated_on, car_thumbnail, car_title, car_price,
		// car_mile, car_year).
		s.get("/appraiserapi/user/collection/", r -> {
			User u = r.needUser();
			int page = page(r);
			long now = System.currentTimeMillis();
			List<Follow> list = new ArrayList<Follow>();
			for (Follow f : d.followsOf(u.phone))
				if (d.visible(u, d.car(f.carId)))
					list.add(f);
			JSONArray rows = new JSONArray();
			for (Follow f : slice(list, page)) {
				Car c = d.car(f.carId);
				rows.put(d.row(u, c, now)
						.put("collect_id", f.id)
						.put("updated_on", format("yyyy-MM-dd HH:mm", f.time))
						.put("car_thumbnail", c.detail.getString("thumbnail"))
						.put("car_title", title(c))
						.put("car_price", wan(d.evalPrice(c)))
						.put("car_mile", wanKm(c.data.getDouble("mile_km")))
						.put("car_year", String.valueOf(c.data.getInt("year"))));
			}
			return ok(new JSONObject().put("car_list", rows).put("page_num", pages(list.size())));
		});

		// Following a car twice keeps the first follow.
		s.post("/appraiserapi/user/collection/add/", r -> {
			User u = r.needUser();
			Car c = d.car(u, r.need("car_id"));
			Follow f = d.follow(u.phone, c.id, System.currentTimeMillis());
			return ok(new JSONObject().put("collection_id", f.id));
		});

		s.post("/appraiserapi/user/collection/cancel/", r -> {
			User u = r.needUser();
			String carId = opt(r, "car_id");
			String id = carId == null ? r.need("collection_id") : null;
			List<Follow> list = d.followsOf(u.phone);
			for (int i = 0; i < list.size(); i++) {
				Follow f = list.get(i);
				if (carId != null ? String.valueOf(f.carId).equals(carId) : String.valueOf(f.id).equals(id)) {
					list.remove(i);
					return ok();
				}
			}
			throw new ApiServer.Failure("评估师收藏记录不存在");
		});

		// ---- the dealer's own cars for sale ----

		s.get("/appraiserapi/user/sell-cars/", r -> {
			User u = r.needUser();
			int page = page(r);
			List<JSONObject> list = d.dealerCars(u.dealerId);
			JSONArray rows = new JSONArray();
			for (JSONObject o : slice(list, page)) {
				rows.put(new JSONObject()
						.put("car_id", o.getInt("id"))
						.put("title", d.saleTitle(o))
						.put("brand_slug", d.saleBrand(o).getString("slug"))
						.put("model_slug", d.saleModel(o).getString("slug"))
						.put("thumbnail", d.saleDetail(o).getString("thumbnail"))
						.put("year", String.valueOf(o.getInt("year")))
						.put("price", wan(o.getDouble("price")))
						.put("mile", wanKm(o.getDouble("mile_km")))
						.put("time", format("yyyy-MM-dd", d.saleTime(o)))
						.put("domain", o.getString("domain")));
			}
			return ok(new JSONObject().put("car_list", rows).put("page_num", pages(list.size())));
		});

		s.get("/appraiserapi/user/sell-cars/source/", r -> {
			User u = r.needUser();
			JSONObject o = d.saleCar(r.need("car_id"));
			if (o == null || u.dealerId == 0 || o.getInt("dealer_id") != u.dealerId)
				throw new ApiServer.Failure("车源不存在");
			JSONObject detail = d.saleDetail(o);
			return ok(new JSONObject().put("car_data", new JSONObject()
					.put("car_id", o.getInt("id"))
					.put("title", d.saleTitle(o))
					.put("eval_price", wan(d.evalPrice(detail, o.getInt("year"), o.getInt("month"),
							o.getDouble("mile_km"), o.getString("condition"), o.getString("city"))))
					.put("time", format("yyyy-MM-dd", d.saleTime(o)))
					.put("year", String.valueOf(o.getInt("year")))
					.put("control", o.getString("control"))
					.put("mile", wanKm(o.getDouble("mile_km")))
					.put("volume", o.getString("volume"))
					.put("city", o.getString("city"))
					.put("color", o.getString("color"))
					.put("domain", o.getString("domain"))
					.put("region", o.getString("region"))
					.put("contact", o.getString("contact"))
					.put("phone", o.getString("phone"))
					.put("description", o.getString("description"))
					.put("price", wan(o.getDouble("price")))
					.put("imgurls", photos("sale/" + o.getInt("id"), o.optInt("photos")))
					.put("brand_slug", d.saleBrand(o).getString("slug"))
					.put("model_slug", d.saleModel(o).getString("slug"))
					.put("detail_model_slug", detail.getString("slug"))
					.put("condition", o.getString("condition"))));
		});

		// The same model on sale elsewhere (other cars, registered within 2 years of the car's
		// year when a year is given), the cheapest first.
		s.get("/appraiserapi/car/compare-price/", r -> {
			String brand = opt(r, "brand");
			String model = opt(r, "model");
			if (brand == null || model == null)
				throw new ApiServer.Failure("缺少车型信息，无法比价");
			Integer year = number(opt(r, "year"));
			String self = opt(r, "car_id");
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray sale = st.array("sale_cars");
			for (int i = 0; i < sale.length(); i++) {
				JSONObject o = sale.getJSONObject(i);
				if (String.valueOf(o.getInt("id")).equals(self))
					continue;
				if (!d.saleBrand(o).getString("slug").equals(brand) || !d.saleModel(o).getString("slug").equals(model))
					continue;
				if (year != null && Math.abs(o.getInt("year") - year) > 2)
					continue;
				list.add(o);
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble("price"), b.optDouble("price"));
				}
			});
			JSONArray rows = new JSONArray();
			for (JSONObject o : list) {
				JSONObject dealer = st.dealer(o.getInt("dealer_id"));
				rows.put(new JSONObject()
						.put("id", o.getInt("id"))
						.put("year", String.valueOf(o.getInt("year")))
						.put("company_name", dealer == null ? "个人车源" : dealer.getString("company_name"))
						.put("mile", wanKm(o.getDouble("mile_km")))
						.put("thumbnail", d.saleDetail(o).getString("thumbnail"))
						.put("time", format("yyyy-MM-dd", d.saleTime(o)))
						.put("price", wan(o.getDouble("price")))
						.put("title", d.saleTitle(o)));
			}
			return ok(new JSONObject().put("car_list", rows));
		});

		// ---- cars for sale ----

		// city: a city or a province name ("全国" or none: everywhere); brand, model: slugs;
		// price: "min-max" in 10,000 yuan; age: "min-max" in years; sort: price, time, mile, each
		// with "-" for descending (default -time, the newest first).
		s.get("/appraiserapi/car/search/", r -> {
			int page = page(r);
			String city = opt(r, "city");
			if (city != null)
				city = city.replaceAll("[市省]$", "");
			String brand = opt(r, "brand");
			String model = opt(r, "model");
			if ("ulimtd_slug".equals(brand))
				brand = null;
			if ("ulimtd_slug".equals(model))
				model = null;
			double[] price = range(opt(r, "price"), "价格区间不正确");
			double[] age = range(opt(r, "age"), "车龄区间不正确");
			String sort = r.param("sort", "-time").trim();
			final String key = sort.startsWith("-") ? sort.substring(1) : sort;
			if (!key.equals("price") && !key.equals("time") && !key.equals("mile"))
				throw new ApiServer.Failure("不支持的排序方式：" + sort);
			final int dir = sort.startsWith("-") ? -1 : 1;
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray sale = st.array("sale_cars");
			for (int i = 0; i < sale.length(); i++) {
				JSONObject o = sale.getJSONObject(i);
				if (city != null && !city.equals("全国") && !d.inArea(o.getString("city"), city))
					continue;
				if (brand != null && !brand.equals(d.saleBrand(o).getString("slug")))
					continue;
				if (model != null && !model.equals(d.saleModel(o).getString("slug")))
					continue;
				if (price != null && (o.getDouble("price") < price[0] || o.getDouble("price") > price[1]))
					continue;
				double years = d.age(o.getInt("year"), o.getInt("month"));
				if (age != null && (years < age[0] || years > age[1]))
					continue;
				list.add(o);
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					if (key.equals("price"))
						return dir * Double.compare(a.optDouble("price"), b.optDouble("price"));
					if (key.equals("mile"))
						return dir * Double.compare(a.optDouble("mile_km"), b.optDouble("mile_km"));
					return dir * Long.compare(d.saleTime(a), d.saleTime(b));
				}
			});
			JSONArray rows = new JSONArray();
			for (JSONObject o : slice(list, page)) {
				rows.put(new JSONObject()
						.put("id", o.getInt("id"))
						.put("title", d.saleTitle(o))
						.put("year", String.valueOf(o.getInt("year")))
						.put("mile", wanKm(o.getDouble("mile_km")))
						.put("price", wan(o.getDouble("price")))
						.put("thumbnail", d.saleDetail(o).getString("thumbnail"))
						.put("domain", o.getString("domain"))
						.put("time", format("yyyy-MM-dd", d.saleTime(o))));
			}
			return ok(new JSONObject().put("car_list", rows).put("page_num", pages(list.size())));
		});

		// A car for sale; a recommended car (ids apart from the cars for sale) answers too, as its
		// owner sells it: the favourites list holds followed recommended cars and opens this.
		s.get("/appraiserapi/car/source/", r -> {
			String id = r.need("car_id");
			JSONObject o = d.saleCar(id);
			JSONObject data = new JSONObject();
			if (o != null) {
				data.put("brand", d.saleBrand(o).getString("name"))
						.put("brand_slug", d.saleBrand(o).getString("slug"))
						.put("model", d.saleModel(o).getString("name"))
						.put("model_slug", d.saleModel(o).getString("slug"))
						.put("title", d.saleTitle(o))
						.put("year", String.valueOf(o.getInt("year")))
						.put("city", o.getString("city"))
						.put("region", o.getString("region"))
						.put("price", wan(o.getDouble("price")))
						.put("mile", wanKm(o.getDouble("mile_km")))
						.put("volume", litres(o.getString("volume")))
						.put("control", o.getString("control"))
						.put("url", LISTING_URL + o.getInt("id") + "/")
						.put("color", o.getString("color"))
						.put("contact", o.getString("contact"))
						.put("phone", o.getString("phone"))
						.put("description", o.getString("description"))
						.put("thumbnail", d.saleDetail(o).getString("thumbnail"))
						.put("car_url", SHARE_URL + o.getInt("id") + "/")
						.put("imgurls", photos("sale/" + o.getInt("id"), o.optInt("photos")));
			} else {
				User u = r.user();
				Car c = d.car(id);
				if (c == null || (c.dealers != null && (u == null || !d.visible(u, c))))
					throw new ApiServer.Failure("车源不存在");
				JSONObject cd = c.data;
				data.put("brand", c.brand.getString("name"))
						.put("brand_slug", c.brand.getString("slug"))
						.put("model", c.model.getString("name"))
						.put("model_slug", c.model.getString("slug"))
						.put("title", title(c))
						.put("year", String.valueOf(cd.getInt("year")))
						.put("city", cd.getString("city"))
						.put("region", "")
						.put("price", wan(d.evalPrice(c)))
						.put("mile", wanKm(cd.getDouble("mile_km")))
						.put("volume", litres(cd.optString("volume")))
						.put("control", cd.optString("transmission"))
						.put("url", "")
						.put("color", cd.optString("color"))
						.put("contact", cd.getString("contact"))
						.put("phone", d.calledPhone(u, c))
						.put("description", cd.optString("note"))
						.put("thumbnail", c.detail.getString("thumbnail"))
						.put("car_url", SHARE_URL + c.id + "/")
						.put("imgurls", photos("recar/" + c.id, cd.optInt("photos")));
			}
			return ok(new JSONObject().put("car_data", data));
		});

		// ---- rating a valuation (MyCarDetailActivity) ----

		s.post("/mobile/evaluate/appraise-accuracy/", r -> {
			d.rate(r, true);
			return ok();
		});

		s.post("/mobile/evaluate/appraise-inaccuracy/", r -> {
			d.rate(r, false);
			return ok();
		});

		// ---- subscriptions ----

		s.get("/mobile/user/subscription/", r -> {
			User u = r.needUser();
			int page = page(r);
			List<JSONObject> list = d.subscriptionsOf(u.phone);
			JSONArray rows = new JSONArray();
			for (JSONObject o : slice(list, page))
				rows.put(o);
			return ok(new JSONObject().put("subscription", rows).put("page_num", pages(list.size())));
		});

		// brand, model: slugs (none: any); age, price: "min-max" (none: any); city.
		s.post("/mobile/user/subscription/add/", r -> {
			User u = r.needUser();
			String brand = opt(r, "brand");
			String model = opt(r, "model");
			String age = opt(r, "age");
			String price = opt(r, "price");
			range(age, "车龄区间不正确");
			range(price, "价格区间不正确");
			JSONObject o = d.addSubscription(u.phone, brand, model, age, price, opt(r, "city"), System.currentTimeMillis());
			return ok(new JSONObject().put("sub_id", o.getInt("sub_id")));
		});

		s.post("/mobile/user/subscription/cancel/", r -> {
			User u = r.needUser();
			String id = r.need("sub_id");
			List<JSONObject> list = d.subscriptionsOf(u.phone);
			for (int i = 0; i < list.size(); i++) {
				if (String.valueOf(list.get(i).getInt("sub_id")).equals(id)) {
					list.remove(i);
					return ok();
				}
			}
			throw new ApiServer.Failure("订阅记录不存在");
		});

		// ---- buy-car conditions ----

		s.get("/appraiserapi/user/buy-car-condition/", r -> {
			User u = r.needUser();
			JSONArray rows = new JSONArray();
			for (JSONObject o : d.conditionsOf(u.phone))
				rows.put(o);
			return ok(new JSONObject().put("car_condition", rows));
		});

		// province and city are required; brand, model (slugs) and the ranges
		// year_range, price_range (10,000 yuan, 999 = no upper limit), mileage_range (10,000 km),
		// each "min-max", are optional.
		s.post("/appraiserapi/user/buy-car-condition/add/", r -> {
			User u = r.needUser();
			String province = opt(r, "province");
			String city = opt(r, "city");
			if (province == null || city == null)
				throw new ApiServer.Failure("请选择区域");
			JSONObject o = d.addCondition(u.phone, province, city, opt(r, "brand"), opt(r, "model"),
					opt(r, "year_range"), opt(r, "price_range"), opt(r, "mileage_range"));
			return ok(new JSONObject().put("con_id", o.getString("con_id")).put("condition", o.getString("condition")));
		});

		s.post("/appraiserapi/user/buy-car-condition/cancel/", r -> {
			User u = r.needUser();
			String id = r.need("con_id");
			List<JSONObject> list = d.conditionsOf(u.phone);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getString("con_id").equals(id)) {
					list.remove(i);
					return ok();
				}
			}
			throw new ApiServer.Failure("收车条件不存在");
		});

		// ---- reviews of the appraiser ----

		s.get("/appraiserapi/user/reviews/", r -> {
			User u = r.needUser();
			int page = page(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray reviews = st.array("reviews");
			for (int i = 0; i < reviews.length(); i++)
				if (u.phone.equals(reviews.getJSONObject(i).optString("appraiser")))
					list.add(reviews.getJSONObject(i));
			Collections.sort(list, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Integer.compare(a.optInt("days_ago"), b.optInt("days_ago"));
				}
			});
			JSONArray rows = new JSONArray();
			for (JSONObject o : slice(list, page)) {
				rows.put(new JSONObject()
						.put("rate", o.getString("rate"))
						.put("user", o.getString("user"))
						.put("review", o.getString("review"))
						.put("time", format("yyyy-MM-dd", d.t0 - o.getInt("days_ago") * DAY)));
			}
			return ok(new JSONObject().put("data", new JSONObject()
					.put("page_num", pages(list.size()))
					.put("customer_reviews", rows)));
		});

		// ---- selling a car to dealers (CarSellActivity, DealerListActivity) ----

		// The request and the dealers offered for it: those in the car's province, or every
		// dealer when none is there; "amount" is the dealer's cars for sale.
		s.post("/mobile/sell-car/contact/", r -> {
			JSONObject model = ReferenceApi.model(st, r.param("model", ""));
			if (model == null || model.has("price_bn"))
				throw new ApiServer.Failure("请选择车型");
			if (opt(r, "contact") == null)
				throw new ApiServer.Failure("请输入联系人");
			if (!r.param("phone", "").trim().matches("1\\d{10}"))
				throw new ApiServer.Failure("请输入正确的手机号码");
			if (number(opt(r, "year")) == null)
				throw new ApiServer.Failure("请选择上牌时间");
			SellRequest q = new SellRequest();
			q.id = st.nextId("sell_request");
			q.params = new HashMap<String, String>(r.params);
			d.sellRequests.put(q.id, q);

			JSONObject province = ReferenceApi.province(st, r.param("city"));
			JSONArray all = st.array("dealers");
			JSONArray near = new JSONArray();
			JSONArray rows = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject dl = all.getJSONObject(i);
				JSONObject row = new JSONObject()
						.put("dealer_id", dl.getInt("dealer_id"))
						.put("company_name", dl.getString("company_name"))
						.put("phone", dl.getString("phone"))
						.put("address", dl.getString("address"))
						.put("amount", d.dealerCars(dl.getInt("dealer_id")).size());
				rows.put(row);
				JSONObject dealerProvince = ReferenceApi.province(st, dl.getString("city"));
				if (province != null && dealerProvince != null
						&& province.getString("province").equals(dealerProvince.getString("province")))
					near.put(row);
			}
			return ok(new JSONObject()
					.put("tc_id", String.valueOf(q.id))
					.put("dealers", near.length() > 0 ? near : rows));
		});

		// dealer_ids: "1,3". The first sending puts the car up for auction to those dealers at the
		// next full hour after an hour from now, for an hour; later sendings add dealers.
		s.post("/mobile/sell-car/contact/dealer/add/", r -> {
			SellRequest q = d.sellRequests.get(number(r.need("tc_id")));
			if (q == null)
				throw new ApiServer.Failure("卖车信息不存在");
			Set<Integer> ids = new HashSet<Integer>();
			for (String part : r.need("dealer_ids").split(",")) {
				Integer id = number(part.trim());
				if (id == null || st.dealer(id) == null)
					throw new ApiServer.Failure("经销商不存在：" + part.trim());
				ids.add(id);
			}
			if (q.car == null)
				q.car = d.auction(q, ids);
			else
				q.car.dealers.addAll(ids);
			return ok();
		});
	}

	// ---- recommended cars ----

	private Car newCar(JSONObject o, long start, Set<Integer> dealers) throws JSONException {
		Car c = new Car();
		c.id = o.getInt("car_id");
		c.data = o;
		c.detail = ReferenceApi.model(st, o.getString("model_detail"));
		if (c.detail == null)
			throw new IllegalStateException("recommended car " + c.id + ": no detail model " + o.getString("model_detail"));
		c.model = ReferenceApi.model(st, c.detail.getString("parent"));
		c.brand = ReferenceApi.brand(st, c.model.getString("parent"));
		c.start = start;
		c.duration = o.getInt("duration");
		c.otherBid = o.optDouble("other_bid", 0);
		c.dealers = dealers;
		cars.add(c);
		return c;
	}

	/** Makes the recommended car of a sell request, seen by the given dealers. */
	private Car auction(SellRequest q, Set<Integer> dealers) throws JSONException {
		Map<String, String> p = q.params;
		JSONObject detail = ReferenceApi.model(st, p.get("model_detail") == null ? "" : p.get("model_detail"));
		if (detail == null || !detail.has("price_bn")) {
			List<JSONObject> details = ReferenceApi.children(st, p.get("model"));
			if (details.isEmpty())
				throw new ApiServer.Failure("该车型暂不能卖车");
			detail = details.get(0);
		}
		Integer month = number(p.get("month"));
		Double km = null;
		try {
			km = Double.valueOf(p.get("mile"));
		} catch (Exception e) {
			km = 0.0;
		}
		String condition = p.get("condition");
		condition = "excellent".equals(condition) ? "优秀" : "fair".equals(condition) ? "一般"
				: "bad".equals(condition) ? "较差" : "较好";
		int maxId = 0;
		for (Car c : cars)
			maxId = Math.max(maxId, c.id);
		JSONObject o = new JSONObject()
				.put("car_id", maxId + 1)
				.put("model_detail", detail.getString("slug"))
				.put("city", p.get("city") == null ? "" : p.get("city"))
				.put("year", number(p.get("year")))
				.put("month", month == null ? 1 : month)
				.put("mile_km", km)
				.put("condition", condition)
				.put("duration", 60)
				.put("contact", p.get("contact"))
				.put("phone", p.get("phone").trim());
		long start = (System.currentTimeMillis() + HOUR) / HOUR * HOUR + HOUR;
		return newCar(o, start, new HashSet<Integer>(dealers));
	}

	boolean visible(User u, Car c) {
		return c.dealers == null || c.dealers.contains(u.dealerId);
	}

	Car car(int id) {
		for (Car c : cars)
			if (c.id == id)
				return c;
		return null;
	}

	Car car(String id) {
		Integer n = number(id);
		return n == null ? null : car(n);
	}

	/** The car the user may see, or the failure 车源不存在. */
	Car car(User u, String id) {
		Car c = car(id);
		if (c == null || !visible(u, c))
			throw new ApiServer.Failure("车源不存在");
		return c;
	}

	/**
	 * The filters of the recommended-car lists: brand (slug; none or "ulimtd_slug": any), date (the
	 * auction's day, "yyyy-M-d" or "yyyy-MM-dd") and unread (true: only cars the user has not opened).
	 */
	Predicate<Car> listFilter(Request r, User u) {
		String slug = opt(r, "brand");
		String brand = "ulimtd_slug".equals(slug) ? null : slug;
		long[] day = day(opt(r, "date"));
		boolean unread = flag(opt(r, "unread"));
		return c -> (brand == null || brand.equals(c.brand.optString("slug")))
				&& (day == null || (c.start >= day[0] && c.start < day[1]))
				&& !(unread && openedBy(u.phone).containsKey(c.id));
	}

	Map<Integer, Long> openedBy(String phone) {
		Map<Integer, Long> m = opened.get(phone);
		if (m == null) {
			m = new HashMap<Integer, Long>();
			opened.put(phone, m);
		}
		return m;
	}

	/** The phone of the highest bid (the first one among equal bids), or null when another dealer's is higher or none. */
	String winner(Car c) {
		String best = null;
		double price = c.otherBid;
		for (Map.Entry<String, Bid> e : c.bids.entrySet()) {
			if (e.getValue().price > price || (best == null && e.getValue().price == price && price > 0)) {
				best = e.getKey();
				price = e.getValue().price;
			}
		}
		return best;
	}

	String status(User u, Car c, long now) {
		Bid b = c.bids.get(u.phone);
		if (now < c.end())
			return b == null ? NEW : BID;
		if (b == null)
			return EXPIRED;
		if (u.phone.equals(winner(c)))
			return b.deal > 0 ? DEALT : ACCEPTED;
		return LOST;
	}

	/** The deal price the user sees: their own once dealt, the winner's when another won. */
	String dealPrice(Car c, String status) {
		if (status.equals(DEALT) || status.equals(LOST)) {
			String w = winner(c);
			if (w == null)
				return wan(c.otherBid);
			Bid b = c.bids.get(w);
			return wan(b.deal > 0 ? b.deal : b.price);
		}
		return "";
	}

	/** The owner's phone, shown in full only after the user's bid was accepted. */
	static String ownerPhone(Car c, String status) {
		String phone = c.data.optString("phone");
		if (status.equals(ACCEPTED) || status.equals(DEALT) || phone.length() < 11)
			return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/** The owner's phone to call from a car-for-sale page: only once the user's bid was accepted. */
	String calledPhone(User u, Car c) {
		String status = u == null ? EXPIRED : status(u, c, System.currentTimeMillis());
		return status.equals(ACCEPTED) || status.equals(DEALT) ? c.data.optString("phone") : "";
	}

	void deal(User u, Car c, Bid b, double price) {
		String status = status(u, c, System.currentTimeMillis());
		if (!status.equals(ACCEPTED) && !status.equals(DEALT))
			throw new ApiServer.Failure("出价未被接受，不能提交成交价");
		b.deal = price;
	}

	/** One row of the recommended-car lists. */
	JSONObject row(User u, Car c, long now) throws JSONException {
		String status = status(u, c, now);
		JSONObject o = c.data;
		return new JSONObject()
				.put("car_id", c.id)
				.put("title", title(c))
				.put("brand", c.brand.getString("name"))
				.put("model", c.model.getString("name"))
				.put("model_detail", c.detail.getString("name"))
				.put("brand_slug", c.brand.getString("slug"))
				.put("model_slug", c.model.getString("slug"))
				.put("model_detail_slug", c.detail.getString("slug"))
				.put("thumbnail", c.detail.getString("thumbnail"))
				.put("city", o.getString("city"))
				.put("year", String.valueOf(o.getInt("year")))
				.put("month", String.valueOf(o.getInt("month")))
				.put("mile", wanKm(o.getDouble("mile_km")))
				.put("status", status)
				.put("auction_duration", String.valueOf(c.duration))
				.put("auction_time", format("yyyy-MM-dd HH:mm:ss", c.start))
				.put("current_time", format("yyyy-MM-dd HH:mm:ss", now))
				.put("bid", c.bids.containsKey(u.phone) ? "Y" : "N")
				.put("read_status", openedBy(u.phone).containsKey(c.id) ? "Y" : "N")
				.put("condition", o.getString("condition"))
				.put("deal_price", dealPrice(c, status))
				.put("phone", ownerPhone(c, status));
	}

	/** car_data of /appraiserapi/re-car/source/: a list row and the car's full description. */
	JSONObject detail(User u, Car c, long now) throws JSONException {
		JSONObject o = c.data;
		Bid b = c.bids.get(u.phone);
		boolean followed = false;
		for (Follow f : followsOf(u.phone))
			followed |= f.carId == c.id;
		String name = c.detail.getString("name");
		return row(u, c, now)
				.put("eval_price", wan(evalPrice(c)))
				.put("price_bn", c.detail.has("price_bn") ? c.detail.getString("price_bn") : "")
				.put("new_car_year", name.indexOf('款') > 0 ? name.substring(0, name.indexOf('款') + 1) : "")
				.put("color", o.optString("color"))
				.put("mandatory_insurance", month(o, "mandatory_months"))
				.put("examine_insurance", month(o, "examine_months"))
				.put("commercial_insurance", month(o, "commercial_months"))
				.put("transfer_owner", o.optString("transfer_owner"))
				.put("insurance_money", o.optString("insurance_money"))
				.put("maintenance", o.optString("maintenance"))
				.put("emission_standard", o.optString("emission_standard"))
				.put("volume", o.optString("volume"))
				.put("transmission", o.optString("transmission"))
				.put("airbag", o.optString("airbag"))
				.put("car_structure", o.optString("car_structure"))
				.put("car_key", o.optString("car_key"))
				.put("note", o.optString("note"))
				.put("is_collected", followed ? "Y" : "N")
				.put("license_plate_num", o.optString("plate"))
				.put("VIN_last_six", o.optString("vin_last_six"))
				.put("engine_last_six_no", o.optString("engine_last_six"))
				.put("configs", o.has("configs") ? o.getJSONArray("configs") : new JSONArray())
				.put("condition_detail", o.has("condition_detail") ? o.getJSONArray("condition_detail") : new JSONArray())
				.put("imgurls", photos("recar/" + c.id, o.optInt("photos")))
				.put("contact", o.getString("contact"))
				.put("bid_price", b == null ? "" : wan(b.price));
	}

	/** The expiry month "yyyy-MM" so many months from the server's start, "" when not given. */
	private String month(JSONObject o, String key) {
		if (!o.has(key))
			return "";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(t0);
		cal.add(Calendar.MONTH, o.optInt(key));
		return format("yyyy-MM", cal.getTimeInMillis());
	}

	static String title(Car c) throws JSONException {
		return c.model.getString("name") + " " + c.detail.getString("name");
	}

	double evalPrice(Car c) throws JSONException {
		JSONObject o = c.data;
		return evalPrice(c.detail, o.getInt("year"), o.getInt("month"), o.getDouble("mile_km"),
				o.getString("condition"), o.getString("city"));
	}

	/**
	 * The private-party price in 10,000 yuan, as ValuationApi works it out: from the new-car price,
	 * the age, the mileage against the average, the condition and the province.
	 */
	double evalPrice(JSONObject detail, int year, int month, double km, String condition, String city)
			throws JSONException {
		double age = age(year, month);
		return ValuationApi.grade(ValuationApi.basePrice(detail.getDouble("price_bn"), age), ValuationApi.avgMile(age),
				km, ValuationApi.condition(condition), ValuationApi.provinceDiff(st, city)) / 10000;
	}

	/** Years since the registration month, never negative. */
	double age(int year, int month) {
		Calendar now = Calendar.getInstance();
		int months = (now.get(Calendar.YEAR) - year) * 12 + now.get(Calendar.MONTH) + 1 - month;
		return Math.max(0, months) / 12.0;
	}

	// ---- follows, subscriptions, conditions ----

	List<Follow> followsOf(String phone) {
		List<Follow> list = follows.get(phone);
		if (list == null) {
			list = new ArrayList<Follow>();
			follows.put(phone, list);
		}
		return list;
	}

	/** Follows the car (latest first in the list); an existing follow is kept. */
	Follow follow(String phone, int carId, long time) {
		List<Follow> list = followsOf(phone);
		for (Follow f : list)
			if (f.carId == carId)
				return f;
		Follow f = new Follow();
		f.id = st.nextId("collection");
		f.carId = carId;
		f.time = time;
		int i = 0;
		while (i < list.size() && list.get(i).time > time)
			i++;
		list.add(i, f);
		return f;
	}

	List<JSONObject> subscriptionsOf(String phone) {
		List<JSONObject> list = subscriptions.get(phone);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			subscriptions.put(phone, list);
		}
		return list;
	}

	/** A new subscription, first in the user's list; an empty brand/model/age/price means any. */
	JSONObject addSubscription(String phone, String brand, String model, String age, String price, String city,
			long time) throws JSONException {
		brand = brand == null ? "" : brand;
		model = model == null ? "" : model;
		JSONObject b = brand.length() == 0 ? null : ReferenceApi.brand(st, brand);
		JSONObject m = model.length() == 0 ? null : ReferenceApi.model(st, model);
		if (brand.length() > 0 && b == null)
			throw new ApiServer.Failure("品牌不存在");
		if (model.length() > 0 && (m == null || !m.optString("parent").equals(brand)))
			throw new ApiServer.Failure("车型不存在");
		JSONObject o = new JSONObject()
				.put("sub_id", st.nextId("subscription"))
				.put("brand", brand)
				.put("brand_zh", b == null ? "不限" : b.getString("name"))
				.put("model", model)
				.put("model_zh", m == null ? "不限" : m.getString("name"))
				.put("age", age == null ? "" : age)
				.put("price", price == null ? "" : price)
				.put("city", city == null ? "" : city)
				.put("updated_on", format("yyyy-MM-dd", time));
		List<JSONObject> list = subscriptionsOf(phone);
		int i = 0;
		while (i < list.size() && list.get(i).getString("updated_on").compareTo(o.getString("updated_on")) > 0)
			i++;
		list.add(i, o);
		return o;
	}

	List<JSONObject> conditionsOf(String phone) {
		List<JSONObject> list = conditions.get(phone);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			conditions.put(phone, list);
		}
		return list;
	}

	/** A new buy-car condition with its text, e.g. "江苏 南京 大众 朗逸 2012-2016年 3-8万 0-10万公里". */
	JSONObject addCondition(String phone, String province, String city, String brand, String model,
			String years, String prices, String miles) throws JSONException {
		StringBuilder text = new StringBuilder(province);
		if (!city.equals(province))
			text.append(' ').append(city);
		JSONObject b = brand == null || brand.length() == 0 ? null : ReferenceApi.brand(st, brand);
		if (brand != null && brand.length() > 0 && b == null)
			throw new ApiServer.Failure("品牌不存在");
		text.append(' ').append(b == null ? "不限品牌" : b.getString("name"));
		if (model != null && model.length() > 0) {
			JSONObject m = ReferenceApi.model(st, model);
			if (m == null || b == null || !m.optString("parent").equals(brand))
				throw new ApiServer.Failure("车型不存在");
			text.append(' ').append(m.getString("name"));
		}
		double[] y = range(years, "年份区间不正确");
		double[] p = range(prices, "价格区间不正确");
		double[] k = range(miles, "里程区间不正确");
		if (y != null)
			text.append(' ').append(plain(y[0])).append('-').append(plain(y[1])).append("年");
		if (p != null)
			text.append(' ').append(p[1] >= 999 ? plain(p[0]) + "万以上" : plain(p[0]) + "-" + plain(p[1]) + "万");
		if (k != null)
			text.append(' ').append(plain(k[0])).append('-').append(plain(k[1])).append("万公里");
		JSONObject o = new JSONObject()
				.put("con_id", String.valueOf(st.nextId("buy_condition")))
				.put("condition", text.toString());
		conditionsOf(phone).add(o);
		return o;
	}

	// ---- cars for sale ----

	JSONObject saleCar(String id) throws JSONException {
		JSONArray sale = st.array("sale_cars");
		for (int i = 0; i < sale.length(); i++)
			if (String.valueOf(sale.getJSONObject(i).getInt("id")).equals(id))
				return sale.getJSONObject(i);
		return null;
	}

	/** The dealer's cars for sale, the newest first. */
	List<JSONObject> dealerCars(int dealerId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray sale = st.array("sale_cars");
		for (int i = 0; i < sale.length(); i++)
			if (dealerId != 0 && sale.optJSONObject(i).optInt("dealer_id") == dealerId)
				list.add(sale.optJSONObject(i));
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(a.optInt("hours_ago"), b.optInt("hours_ago"));
			}
		});
		return list;
	}

	JSONObject saleDetail(JSONObject o) throws JSONException {
		return ReferenceApi.model(st, o.getString("model_detail"));
	}

	JSONObject saleModel(JSONObject o) throws JSONException {
		return ReferenceApi.model(st, saleDetail(o).getString("parent"));
	}

	JSONObject saleBrand(JSONObject o) throws JSONException {
		return ReferenceApi.brand(st, saleModel(o).getString("parent"));
	}

	String saleTitle(JSONObject o) throws JSONException {
		return saleModel(o).getString("name") + " " + saleDetail(o).getString("name");
	}

	long saleTime(JSONObject o) {
		return t0 - o.optInt("hours_ago") * HOUR;
	}

	/** Whether the car's city is the place asked for: that city, or a city of that province. */
	boolean inArea(String carCity, String place) throws JSONException {
		if (carCity.equals(place))
			return true;
		JSONObject province = ReferenceApi.province(st, carCity);
		return province != null && province.getString("province").equals(place);
	}

	// ---- ratings ----

	void rate(Request r, boolean accurate) throws JSONException {
		if (opt(r, "brand") == null || opt(r, "model") == null)
			throw new ApiServer.Failure("缺少车型信息");
		double evalPrice = money(r.need("eval_price"), "估值价格不正确");
		JSONObject o = new JSONObject()
				.put("accurate", accurate)
				.put("phone", r.user() == null ? JSONObject.NULL : r.user().phone)
				.put("brand", opt(r, "brand"))
				.put("model", opt(r, "model"))
				.put("model_detail", r.param("model_detail", ""))
				.put("volume", r.param("volume", ""))
				.put("year", r.param("year", ""))
				.put("city", r.param("city", ""))
				.put("intent", r.param("intent", ""))
				.put("source", r.param("source", ""))
				.put("eval_price", evalPrice)
				.put("time", System.currentTimeMillis());
		if (!accurate) {
			o.put("user_price", money(r.need("user_price"), "请输入正确的价格"))
					.put("mile", r.param("mile", ""))
					.put("condition", r.param("condition", ""));
		}
		ratings.add(o);
	}

	// ---- helpers ----

	/** The logged-in user, who must be an appraiser. */
	static User appraiser(Request r) {
		User u = r.needUser();
		if (!"y".equals(u.isAppraiser))
			throw new ApiServer.Failure("您还不是认证评估师");
		return u;
	}

	/** The trimmed parameter, or null when missing, empty or "null" (the app writes null values so). */
	static String opt(Request r, String name) {
		String v = r.param(name);
		if (v == null)
			return null;
		v = v.trim();
		return v.length() == 0 || v.equals("null") ? null : v;
	}

	static boolean flag(String v) {
		return v != null && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("y") || v.equals("1"));
	}

	static Integer number(String s) {
		try {
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A positive amount of money. */
	static double money(String s, String msg) {
		try {
			double v = Double.parseDouble(s.trim());
			if (v > 0 && !Double.isInfinite(v))
				return v;
		} catch (NumberFormatException e) {
			// below
		}
		throw new ApiServer.Failure(msg);
	}

	/** "min-max" as two numbers, null for none ("" or "-"); a bad or reversed range fails. */
	static double[] range(String s, String msg) {
		if (s == null || s.trim().equals("-") || s.trim().length() == 0)
			return null;
		String[] parts = s.trim().split("-");
		try {
			double[] v = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
			if (parts.length == 2 && v[0] >= 0 && v[0] <= v[1])
				return v;
		} catch (RuntimeException e) {
			// below
		}
		throw new ApiServer.Failure(msg);
	}

	/** The [start, end) millis of the day "yyyy-M-d", or null for none. */
	static long[] day(String date) {
		if (date == null)
			return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setLenient(false);
		try {
			long start = f.parse(date).getTime();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			return new long[] {start, cal.getTimeInMillis()};
		} catch (ParseException e) {
			throw new ApiServer.Failure("日期格式不正确");
		}
	}

	static int page(Request r) {
		Integer page = number(r.param("page", "1"));
		if (page == null || page < 1)
			throw new ApiServer.Failure("页码不正确");
		return page;
	}

	static <T> List<T> slice(List<T> all, int page) {
		int from = (page - 1) * PAGE_SIZE;
		if (from >= all.size())
			return new ArrayList<T>();
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	/** The last page number; 1 for an empty list. */
	static int pages(int rows) {
		return Math.max(1, (rows + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(time);
	}

	/** An amount in 10,000 yuan with two decimals, e.g. "8.30". */
	static String wan(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	/** A displacement in litres without its unit, as the car detail screen appends "L": "1.8T" → "1.8". */
	static String litres(String volume) {
		return volume.replaceAll("[LT]$", "");
	}

	/** Kilometres in 10,000 km, up to two decimals, e.g. 86000 → "8.6". */
	static String wanKm(double km) {
		return plain(km / 10000);
	}

	static String plain(double v) {
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static JSONArray photos(String path, int count) {
		JSONArray list = new JSONArray();
		for (int i = 1; i <= count; i++)
			list.put(IMG_URL + path + "/" + i + ".jpg");
		return list;
	}
}
