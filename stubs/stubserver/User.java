/*
 * Part of the stand-in for the app's API server (see ApiServer): one account.
 */
package stubserver;

import org.json.JSONObject;

public class User {
	public String phone;
	/** Account name; also the push alias that check-login answers as "user". */
	public String username;
	public String password;
	/** The appraiser's name ("name" at login, "appraiser_name" in the profile). */
	public String name;
	public String alias;
	/** Relative path of the uploaded avatar, "" when none. */
	public String avatar = "";
	/** Dealer (dealers.json dealer_id) the appraiser works for, 0 when none. */
	public int dealerId;
	/** "y" for an appraiser, "n" otherwise. */
	public String isAppraiser = "n";
	public String resume = "";
	public String deposit = "";
	public String permission = "";
	public int goldCoin;

	static User fromJson(JSONObject o) {
		User u = new User();
		u.phone = o.optString("phone");
		u.username = o.optString("username", u.phone);
		u.password = o.optString("password");
		u.name = o.optString("name");
		u.alias = o.optString("alias", u.username);
		u.avatar = o.optString("avatar");
		u.dealerId = o.optInt("dealer_id");
		u.isAppraiser = o.optString("is_appraiser", "n");
		u.resume = o.optString("resume");
		u.deposit = o.optString("deposit");
		u.permission = o.optString("permission");
		u.goldCoin = o.optInt("gold_coin");
		return u;
	}
}
