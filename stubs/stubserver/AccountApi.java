/*
 * Part of the stand-in for the app's API server (see ApiServer): accounts, captchas, profile,
 * home counts, feedback and dealers.
 *
 * Counts that other areas own are read through State counters, 0 until an area registers them:
 * "bid_amount", "positive_amount", "new_re_cars_amount" (new recommended cars), "cars_amount"
 * (the user's cars for sale). "eval_amount" is counted here from State.valuations.
 */
package stubserver;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.ApiServer.ok;

class AccountApi {

	private static final Random RANDOM = new Random();

	static void register(final ApiServer s) {
		final State st = s.state();

		s.post("/appraiserapi/account/login/", r -> {
			String account = r.param("account", "").trim();
			String password = r.param("password", "");
			if (account.length() == 0 || password.length() == 0)
				throw new ApiServer.Failure("请输入账号和密码");
			User u = find(st, account);
			if (u == null || !u.password.equals(password))
				throw new ApiServer.Failure("用户名或密码错误");
			r.startSession(u);
			return ok(new JSONObject()
					.put("username", u.username)
					.put("name", u.name)
					.put("avatar", u.avatar)
					.put("dealer_name", st.dealerName(u))
					.put("is_appraiser", u.isAppraiser)
					.put("cars_amount", String.valueOf(st.count("cars_amount", u)))
					.put("recommend_cars_amount", String.valueOf(st.count("new_re_cars_amount", u))));
		});

		s.get("/appraiserapi/account/logout/", r -> {
			r.endSession();
			return ok();
		});

		s.post("/mobile/account/check-login/", r -> {
			return ok(new JSONObject().put("user", r.needUser().username));
		});

		s.post("/appraiserapi/account/register-captcha/", r -> {
			String phone = phone(r);
			if (st.users.containsKey(phone))
				throw new ApiServer.Failure("该手机号已注册");
			sendCaptcha(st, phone, "register");
			return ok();
		});

		s.post("/appraiserapi/account/register/", r -> {
			String phone = phone(r);
			String password = password(r.param("password", ""));
			if (st.users.containsKey(phone))
				throw new ApiServer.Failure("该手机号已注册");
			checkCaptcha(st, phone, r.param("captcha", ""), "register");
			st.captchas.remove(phone);
			User u = new User();
			u.phone = phone;
			u.username = phone;
			u.alias = phone;
			u.password = password;
			u.name = "";
			// A phone listed for a dealer registers that dealer's appraiser.
			JSONObject dealer = dealerByPhone(st, phone);
			if (dealer != null) {
				u.dealerId = dealer.optInt("dealer_id");
				u.name = dealer.optString("contact");
				u.isAppraiser = "y";
			}
			st.users.put(phone, u);
			return ok();
		});

		s.post("/appraiserapi/account/retrieve-captcha/", r -> {
			String phone = phone(r);
			if (!st.users.containsKey(phone))
				throw new ApiServer.Failure("该手机号未注册");
			sendCaptcha(st, phone, "retrieve");
			return ok();
		});

		s.post("/appraiserapi/account/password/retrieve/", r -> {
			checkCaptcha(st, phone(r), r.param("captcha", ""), "retrieve");
			return ok();
		});

		s.post("/appraiserapi/account/password/reset/", r -> {
			String phone = phone(r);
			checkCaptcha(st, phone, r.param("captcha", ""), "retrieve");
			String password = newPassword(r);
			User u = st.users.get(phone);
			if (u == null)
				throw new ApiServer.Failure("该手机号未注册");
			u.password = password;
			st.captchas.remove(phone);
			return ok();
		});

		s.post("/appraiserapi/account/password/modify/", r -> {
			User u = r.needUser();
			if (!u.password.equals(r.param("old_password", "")))
				throw new ApiServer.Failure("原密码错误");
			u.password = newPassword(r);
			return ok();
		});

		s.get("/appraiserapi/user/data/", r -> {
			User u = r.needUser();
			return ok(new JSONObject()
					.put("phone", u.phone)
					.put("alias", u.alias)
					.put("appraiser_name", u.name)
					.put("avatar", u.avatar)
					.put("dealer", st.dealerName(u))
					.put("resume", u.resume)
					.put("deposit", u.deposit)
					.put("permission", u.permission));
		});

		s.post("/appraiserapi/user/data/update/", r -> {
			User u = r.needUser();
			String name = r.param("name");
			if (name != null && name.trim().length() == 0)
				throw new ApiServer.Failure("姓名不能为空");
			if (name != null)
				u.name = name.trim();
			if (r.param("resume") != null)
				u.resume = r.param("resume");
			return ok();
		});

		s.post("/appraiserapi/user/avatar/upload/", r -> {
			User u = r.needUser();
			Request.Part p = r.files.get("avatar");
			if (p == null || p.data.length == 0)
				throw new ApiServer.Failure("请选择要上传的头像图片");
			String ext = p.filename.lastIndexOf('.') >= 0 ? p.filename.substring(p.filename.lastIndexOf('.')) : ".jpg";
			String url = "avatar/" + u.phone + "/" + st.nextId("avatar") + ext;
			st.avatars.put(url, p.data);
			u.avatar = url;
			return ok(new JSONObject().put("url", url));
		});

		s.get("/appraiserapi/user/appraiser-data/", r -> {
			User u = r.needUser();
			int evals = 0;
			for (JSONObject v : st.valuations)
				if (u.phone.equals(v.optString("phone")))
					evals++;
			return ok(new JSONObject()
					.put("bid_amount", String.valueOf(st.count("bid_amount", u)))
					.put("eval_amount", String.valueOf(evals))
					.put("positive_amount", String.valueOf(st.count("positive_amount", u)))
					.put("new_re_cars_amount", String.valueOf(st.count("new_re_cars_amount", u))));
		});

		s.get("/mobile/user/dealer-info/", r -> {
			User u = r.needUser();
			return ok(new JSONObject()
					.put("cars_amount", st.count("cars_amount", u))
					.put("new_recommend_cars_amount", st.count("new_re_cars_amount", u))
					.put("gold_coin", u.goldCoin));
		});

		s.post("/mobile/more/feedback/", r -> {
			String content = r.param("content", "").trim();
			if (content.length() == 0)
				throw new ApiServer.Failure("请输入反馈内容");
			User u = r.user();
			st.feedback.add(new JSONObject()
					.put("content", content)
					.put("source", r.param("source", ""))
					.put("email", r.param("email", ""))
					.put("phone", r.param("phone", ""))
					.put("user", u == null ? "" : u.phone)
					.put("time", System.currentTimeMillis()));
			return ok();
		});

		// The dealer list, kept by the app as a whole and searched on the register path; "data"
		// holds the array as a JSON string.
		s.get("/appraiserapi/dealer-data/", r -> {
			JSONArray dealers = st.array("dealers");
			JSONArray list = new JSONArray();
			for (int i = 0; i < dealers.length(); i++) {
				JSONObject d = dealers.getJSONObject(i);
				list.put(new JSONObject()
						.put("dealer_id", d.getInt("dealer_id"))
						.put("company_name", d.getString("company_name"))
						.put("phone", d.getString("phone"))
						.put("address", d.getString("address"))
						.put("city", d.getString("city")));
			}
			return ok(new JSONObject().put("data", list.toString()));
		});
	}

	/** The user with this phone or username, or null. */
	static User find(State st, String account) {
		User u = st.users.get(account);
		if (u != null)
			return u;
		for (User x : st.users.values())
			if (account.equals(x.username))
				return x;
		return null;
	}

	private static String phone(Request r) {
		String phone = r.param("phone", "").trim();
		if (!phone.matches("1\\d{10}"))
			throw new ApiServer.Failure("请输入正确的手机号码");
		return phone;
	}

	private static String password(String p) {
		if (p.length() < 6 || p.length() > 20)
			throw new ApiServer.Failure("密码长度应为6-20位");
		return p;
	}

	private static String newPassword(Request r) {
		String p1 = r.param("new_password1", "");
		if (!p1.equals(r.param("new_password2", "")))
			throw new ApiServer.Failure("两次输入的密码不一致");
		return password(p1);
	}

	/** Makes a new 6-digit captcha for the phone and "sends" it: the log stands in for the SMS. */
	private static void sendCaptcha(State st, String phone, String purpose) {
		State.Captcha c = new State.Captcha();
		c.code = String.valueOf(100000 + RANDOM.nextInt(900000));
		c.purpose = purpose;
		st.captchas.put(phone, c);
		System.out.println("[stand-in SMS] to " + phone + ": 您的验证码是 " + c.code);
	}

	private static void checkCaptcha(State st, String phone, String code, String purpose) {
		State.Captcha c = st.captchas.get(phone);
		if (c == null || !c.purpose.equals(purpose))
			throw new ApiServer.Failure("请先获取验证码");
		if (!c.code.equals(code.trim()))
			throw new ApiServer.Failure("验证码错误");
	}

	private static JSONObject dealerByPhone(State st, String phone) throws JSONException {
		JSONArray dealers = st.array("dealers");
		for (int i = 0; i < dealers.length(); i++)
			if (phone.equals(dealers.getJSONObject(i).getString("phone")))
				return dealers.getJSONObject(i);
		return null;
	}
}
