/*
 * Drives the dealer-side screens end to end under Robolectric. Each test logs in, walks from the
 * main screen, the home screen or a directly launched activity into lists and detail screens, and
 * asserts on row texts, toasts, dialogs and the intents the app starts. The local helpers read and
 * move lists through their adapters rather than by drawing them, and AppDriver.waitFor and settle
 * give the app's background requests time to answer. The paging tests replace a server route with
 * AppDriver.serve and a mutable page map, change that map between scrolls, and then check the page
 * numbers that were requested. The UserManager helpers at the end read server state that no screen
 * shows.
 */
package com.vallerio.gongpingjia;

import static com.vallerio.gongpingjia.AppDriver.app;
import static com.vallerio.gongpingjia.AppDriver.click;
import static com.vallerio.gongpingjia.AppDriver.clickItem;
import static com.vallerio.gongpingjia.AppDriver.clickStarts;
import static com.vallerio.gongpingjia.AppDriver.drain;
import static com.vallerio.gongpingjia.AppDriver.list;
import static com.vallerio.gongpingjia.AppDriver.login;
import static com.vallerio.gongpingjia.AppDriver.open;
import static com.vallerio.gongpingjia.AppDriver.row;
import static com.vallerio.gongpingjia.AppDriver.rowText;
import static com.vallerio.gongpingjia.AppDriver.rowsAdapter;
import static com.vallerio.gongpingjia.AppDriver.started;
import static com.vallerio.gongpingjia.AppDriver.text;
import static com.vallerio.gongpingjia.AppDriver.tip;
import static com.vallerio.gongpingjia.AppDriver.waitTip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.CarDetailActivity;
import com.vallerio.gongpingjia.activity.detail.CarSellActivity;
import com.vallerio.gongpingjia.activity.detail.DealerListActivity;
import com.vallerio.gongpingjia.activity.detail.ImageGallery;
import com.vallerio.gongpingjia.activity.detail.MyCarDetailActivity;
import com.vallerio.gongpingjia.activity.main.AllPriceActivity;
import com.vallerio.gongpingjia.activity.main.AppraiseActivity;
import com.vallerio.gongpingjia.activity.main.BasicActivity;
import com.vallerio.gongpingjia.activity.main.MainActivity;
import com.vallerio.gongpingjia.activity.main.MyCarActivity;
import com.vallerio.gongpingjia.activity.main.UserFavActivity;
import com.vallerio.gongpingjia.activity.main.UserSubActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.activity.price.PriceActivity;
import com.vallerio.gongpingjia.activity.search.CityActivity;
import com.vallerio.gongpingjia.data.UserFavSub;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The dealer's jobs (J27-J32), run from the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DealerJobsTest {
	/**
	 * The value handed to HomeActivity as its "phone" extra in the reviews test.
	 */
	private static final String PHONE = "13800000000";

	@Before
	public void startServer() {
		// Runs before every test, so every test body, including the helpers that call login(), can
		// reach the server.
		AppDriver.startServer();
	}

	@After
	public void stopServer() {
		// JUnit runs this even when a test fails, so a failing test leaves no server running for
		// the next one.
		AppDriver.stopServer();
	}

	/** J27: the dealer's cars, one's detail, rating its valuation, and its prices on other sites. */
	@Test
	public void myCarsForSaleRateValuationAndComparePrices() {
		// myCars() logs in itself, so this test needs no separate login.
		MyCarActivity cars = myCars();
		ListView list = list(cars, R.id.list);
		// The first page holds the dealer's four cars. waitFor polls because the list is filled
		// from a background request.
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 4));
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("朗逸 2013款 1.6L 手动舒适版 | ￥3.60万 | 2014年上牌 | 9.2 万公里"));

		MyCarDetailActivity detail = openRow(list, 0, MyCarDetailActivity.class);
		// The scroll view stays hidden until the detail reply arrives, so its visibility marks the
		// end of loading.
		assertTrue(AppDriver.waitFor(() -> detail.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
		// The contains checks below expect each label and its value to be joined by " | " in the
		// collected screen text.
		String texts = AppDriver.texts(detail);
		assertTrue(texts, texts.contains("朗逸 2013款 1.6L 手动舒适版 | 估值 | ￥"));
		assertTrue(texts, texts.contains("标价 | 3.60万"));
		assertTrue(texts, texts.contains("联系人 | 陈明 | 电话 | 13900000001"));
		assertTrue(texts, texts.contains("变速箱 | 手动"));
		// Only the shape of the valuation is checked: a yuan sign, digits, a two-digit fraction
		// and the unit. The server's computed amount may vary.
		assertTrue(text(detail, R.id.car_gpj).matches("￥\\d+\\.\\d\\d万"));

		// Tapping the good rating posts it. After the success toast, the icon must be the happy
		// drawable, identified by the resource id that the shadow recorded.
		click(detail, R.id.good_layout);
		waitTip("评价成功");
		assertEquals(R.drawable.icon_happy, shadowOf(((ImageView) detail.findViewById(R.id.good_iv)).getDrawable()).getCreatedFromResId());

		AllPriceActivity all = open(detail, R.id.all_network, AllPriceActivity.class);
		ListView prices = (ListView) all.findViewById(R.id.list_view);
		assertTrue(AppDriver.waitFor(() -> prices.getVisibility() == View.VISIBLE));
		// Two offers from other sites. Each row ends with its gap to this car's 3.60 listing: 3.90
		// − 3.60 = 0.30 and 4.20 − 3.60 = 0.60.
		assertEquals(2, prices.getAdapter().getCount());
		assertTrue(rowText(prices, 0), rowText(prices, 0).endsWith("苏州恒信二手车行 | ￥3.90万 | 比我高0.30万"));
		assertTrue(rowText(prices, 1), rowText(prices, 1).endsWith("上海安达二手车有限公司 | ￥4.20万 | 比我高0.60万"));

		// Tapping the first offer starts CarDetailActivity for that other car, with "1012" as its
		// id extra. The test launches the recorded intent itself.
		prices.performItemClick(null, 0, 0);
		Intent other = started(CarDetailActivity.class);
		assertEquals("1012", other.getStringExtra("id"));
		CarDetailActivity shown = AppDriver.launch(other);
		// Polls on the city text because that detail also loads asynchronously.
		assertTrue(AppDriver.waitFor(() -> "苏州".equals(text(shown, R.id.car_city))));
		assertEquals("￥3.90万", text(shown, R.id.car_price));
		assertEquals("1.6L", text(shown, R.id.car_volume));
		assertTrue(AppDriver.texts(shown).contains("变速箱 | 手动"));
	}

	/** J27 rules: the price dialog's checks, a rating with the dealer's price, a car with no other offers. */
	@Test
	public void valuationPriceChecksAndNoComparison() {
		MyCarActivity cars = myCars();
		ListView list = list(cars, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 4));
		// Row 2 is used because, as the end of the test checks, no other site offers this model.
		MyCarDetailActivity detail = openRow(list, 2, MyCarDetailActivity.class);
		assertTrue(AppDriver.waitFor(() -> detail.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
		assertEquals("帕萨特 2016款 1.8TSI DSG 尊荣版", text(detail, R.id.car_title));

		click(detail, R.id.bad_layout);
		// The bad rating does not post at once. It opens a price dialog, read here as the latest
		// dialog Robolectric recorded.
		Dialog dialog = ShadowDialog.getLatestDialog();
		String eval = text(detail, R.id.car_gpj);
		// The hint embeds whatever valuation car_gpj shows, so it is compared against the screen's
		// own text.
		assertEquals("请输入价格，公平价估值" + eval, ((EditText) dialog.findViewById(R.id.price_txt)).getHint().toString());
		// The checks run in this order: empty input, then zero, then text that is not a number.
		// Each one shows a toast and leaves the dialog open.
		dialog.findViewById(R.id.yes_btn).performClick();
		assertEquals("价格不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.price_txt)).setText("0");
		dialog.findViewById(R.id.yes_btn).performClick();
		assertEquals("价格必须大于0", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.price_txt)).setText(".");
		dialog.findViewById(R.id.yes_btn).performClick();
		assertEquals("价格格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.price_txt)).setText("8.5");
		// A positive price closes the dialog before the post. The success toast comes from the
		// server reply, hence waitTip.
		dialog.findViewById(R.id.yes_btn).performClick();
		assertFalse(dialog.isShowing());
		waitTip("出价成功");
		assertEquals(R.drawable.icon_unhappy, shadowOf(((ImageView) detail.findViewById(R.id.bad_iv)).getDrawable()).getCreatedFromResId());

		// no other 帕萨特 is for sale: the comparison shows its empty image
		AllPriceActivity all = open(detail, R.id.all_network, AllPriceActivity.class);
		// An empty comparison shows no_price_iv and hides the list entirely, rather than showing
		// zero rows.
		assertTrue(AppDriver.waitFor(() -> all.findViewById(R.id.no_price_iv).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, all.findViewById(R.id.list_view).getVisibility());
	}

	/** J28: the favourites, a car's detail with its photos, contact and share, then removing one. */
	@Test
	public void favouritesDetailPhotosContactShareAndRemove() throws Exception {
		// Favourites belong to the logged-in user, and main() only waits for the application, so
		// login comes first.
		login();
		MainActivity main = main();
		userCentre(main);
		UserFavActivity fav = open(main, R.id.favImageView, UserFavActivity.class);
		ListView list = list(fav, R.id.list);
		// The server's first page of favourites holds four cars.
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 4));
		assertTrue(rows(list).get(2), rows(list).get(2).startsWith("凯美瑞 2015款 2.0G 豪华版 | ￥"));

		CarDetailActivity detail = openRow(list, 2, CarDetailActivity.class);
		assertTrue(AppDriver.waitFor(() -> detail.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
		assertEquals("凯美瑞 2015款 2.0G 豪华版", text(detail, R.id.car_title));
		// The bid on this car was accepted, so the detail shows a contact name as well as a phone.
		assertEquals("郑先生", text(detail, R.id.car_contact));
		// the user's bid was accepted, so the owner's phone is shown
		assertEquals("13912340007", text(detail, R.id.car_contact_phone));

		// the photos: one page each; a tap opens the gallery
		ViewPager pager = (ViewPager) detail.findViewById(R.id.guidePages);
		assertEquals(3, pager.getAdapter().getCount());
		// instantiateItem builds page 1 directly. Tapping it starts the gallery with every photo
		// URL.
		View page = (View) pager.getAdapter().instantiateItem(pager, 1);
		page.performClick();
		Intent photos = started(ImageGallery.class);
		String[] urls = photos.getStringArrayExtra("imgurls");
		assertEquals(3, urls.length);
		assertTrue(urls[0], urls[0].endsWith("/recar/7/1.jpg"));
		ImageGallery gallery = AppDriver.launch(photos);
		// The gallery opens at its first photo, whichever page was tapped. Its index reads
		// position plus one over the total, so item 2 shows "3/3".
		assertEquals("1/3", text(gallery, R.id.gallery_index));
		((ViewPager) gallery.findViewById(R.id.gallery_pager)).setCurrentItem(2);
		assertEquals("3/3", text(gallery, R.id.gallery_index));

		// contact: call and message the owner
		Intent call = clickStarts(detail, R.id.btn_call, null);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13912340007", call.getDataString());
		Intent sms = clickStarts(detail, R.id.btn_messege, null);
		assertEquals("13912340007", sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").contains("丰田凯美瑞"));

		// share: the chooser carries the car's text and link
		Intent chooser = clickStarts(detail, R.id.share_txt, null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("2015年上牌 凯美瑞 二手车源", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app-site.example/app/car/7/"));

		// remove the first favourite: edit, its delete control, confirm
		assertTrue(AppDriver.tap(fav, "编辑"));
		// The first row's text is kept so the test can check afterwards that it is gone.
		String first = rows(list).get(0);
		// rowView builds a row from the adapter, so this click reaches the listener the adapter
		// attached, not a view on screen.
		rowView(list, 0).findViewById(R.id.delete_layout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定取消收藏吗？", ((TextView) confirm.findViewById(R.id.tips_txt)).getText().toString());
		confirm.findViewById(R.id.yes_btn).performClick();
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 3));
		assertFalse(rows(list).contains(first));
		// The server's own list, read through UserManager, also drops to three. So the removal was
		// sent, not just hidden.
		assertEquals(3, collection().length());
	}

	/** J29: cars for sale in the chosen city, sorted, then filtered by price, model and age. */
	@Test
	public void searchCarsForSaleWithSortAndFilters() {
		login();
		MainActivity main = main();
		// The city decides which cars are searched. Nanjing is chosen so that the search replies
		// below match.
		chooseCity(main, "江苏", "南京");
		CarBuyActivity buy = open(main, R.id.menu_buy, CarBuyActivity.class);
		// The search list sits inside a PullToRefreshListView, so rows are read from its inner
		// ListView.
		ListView list = ((PullToRefreshListView) buy.findViewById(android.R.id.list)).getRefreshableView();
		// The first page holds ten cars. Scrolling to the end asks for the next page, which adds
		// one car, for eleven.
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 10));
		scrollToEnd(buy, android.R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 11));

		// The first tap sorts by price ascending and reloads from page one, so only the first ten
		// rows of the new order are shown.
		click(buy, R.id.sort_price_layout);
		assertTrue(AppDriver.waitFor(() -> prices(list).equals(Arrays.asList(
				"￥3.2", "￥3.6", "￥5.3", "￥6.1", "￥6.4", "￥6.8", "￥7.2", "￥8.1", "￥8.9", "￥10.6"))));
		// A second tap reverses the order, so the highest price, 11.8, now leads.
		click(buy, R.id.sort_price_layout);
		assertTrue(AppDriver.waitFor(() -> prices(list).size() == 10 && prices(list).get(0).equals("￥11.8")));

		// The price filter keeps the descending order: the five cars between 5 and 8 read 7.2 down
		// to 5.3.
		choose(buy, R.id.buy_search_price, "5-8万");
		// The button's label is rewritten with a space before the unit.
		assertEquals("5-8 万", text(buy, R.id.buy_search_price));
		assertTrue(AppDriver.waitFor(() -> prices(list).equals(Arrays.asList("￥7.2", "￥6.8", "￥6.4", "￥6.1", "￥5.3"))));

		// The brand and model are picked on a separate CategoryActivity. The test launched it
		// itself, so its result is handed back to buy through receiveResult.
		buy.findViewById(R.id.buy_search_brand).performClick();
		Intent request = started(CategoryActivity.class);
		CategoryActivity category = AppDriver.launch(request);
		ListView brands = (ListView) category.findViewById(R.id.category_list);
		clickRow(brands, "丰田");
		clickRow(brands, "卡罗拉");
		shadowOf(buy).receiveResult(request, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertEquals("卡罗拉", text(buy, R.id.buy_search_brand));
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1));
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("卡罗拉 2014款 1.6L 自动GL-i | ￥5.3 | 2015年上牌"));

		// The over-eight-years filter keeps the single row. One to three years leaves no rows and
		// shows the no-data toast.
		choose(buy, R.id.buy_search_age, "8年以上");
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1));
		choose(buy, R.id.buy_search_age, "1-3年");
		assertTrue(AppDriver.waitFor(() -> rows(list).isEmpty()));
		waitTip("未找到相应数据");

		// Clearing the age filter brings the row back, and tapping it still opens that car's
		// detail.
		choose(buy, R.id.buy_search_age, "不限");
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1));
		CarDetailActivity detail = openRow(list, 0, CarDetailActivity.class);
		assertTrue(AppDriver.waitFor(() -> "卡罗拉 2014款 1.6L 自动GL-i".equals(text(detail, R.id.car_title))));
	}

	/** J30: the subscriptions page by page, one opened as a search, then deleted. */
	@Test
	public void subscriptionsPageOpenAsSearchAndDelete() throws Exception {
		login();
		// Nine subscriptions are added through UserManager. The list below reaches eleven, ten on
		// page one and one on page two, so the user already had two.
		for (int i = 0; i < 9; i++) {
			addSubscription("dazhong", "", "", "", "南京");
		}
		MainActivity main = main();
		chooseCity(main, "江苏", "南京");
		userCentre(main);
		UserSubActivity subs = open(main, R.id.rssImageView, UserSubActivity.class);
		ListView list = list(subs, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 10));
		scrollToEnd(subs, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 11));
		// The last two rows carry values that none of the nine added subscriptions were given. So
		// the earlier subscriptions are listed after the new ones.
		assertEquals("大众 | 朗逸 | 车龄： | 1-3年 | 价格： | 5-8万", rows(list).get(9));
		assertEquals("丰田 | 不限 | 车龄： | 不限 | 价格： | 不限", rows(list).get(10));

		// the Toyota subscription opens the cars for sale that match it
		CarBuyActivity buy = openRow(list, 10, CarBuyActivity.class);
		assertEquals("丰田", text(buy, R.id.buy_search_brand));
		ListView cars = ((PullToRefreshListView) buy.findViewById(android.R.id.list)).getRefreshableView();
		assertTrue(AppDriver.waitFor(() -> rows(cars).size() == 3));
		for (String row : rows(cars)) {
			assertTrue(row, row.startsWith("卡罗拉") || row.startsWith("凯美瑞"));
		}

		// edit, tick the first and the Toyota one, delete
		assertTrue(AppDriver.tap(subs, "编辑"));
		// In edit mode a row tap ticks the row instead of opening it. The action label counts the
		// ticked rows.
		tickRow(list, 0);
		tickRow(list, 10);
		assertEquals("删除(2)", text(subs, R.id.action));
		click(subs, R.id.action);
		// The list is updated at once: nine rows remain, and the old row 9 has moved to index 8.
		assertEquals(9, rows(list).size());
		assertEquals("大众 | 朗逸 | 车龄： | 1-3年 | 价格： | 5-8万", rows(list).get(8));
		// The server agrees: eleven minus two leaves nine on page one.
		assertTrue(AppDriver.waitFor(() -> subscriptions("1").length() == 9));
	}

	/** J31: a valued car is offered for sale, sent to two chosen dealers, whose appraisers see it. */
	@Test
	public void sellCarToChosenDealers() throws Exception {
		CarSellActivity sell = sellForm();
		AppDriver.type(sell, R.id.sell_contact, "张三");
		AppDriver.type(sell, R.id.sell_phone, "13911112222");
		// A filled form finishes itself when submitted and starts the dealer list.
		sell.findViewById(R.id.submitButton).performClick();
		Intent next = started(DealerListActivity.class);
		assertTrue(sell.isFinishing());
		DealerListActivity dealers = AppDriver.launch(next);
		ListView list = (ListView) dealers.findViewById(R.id.dealerListView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("南京宁远汽车贸易有限公司 | 电话：13900000001 | 地址：南京市江宁区双龙大道100号 | 在售车源：4辆", rowText(list, 0));
		assertTrue(rowText(list, 1), rowText(list, 1).startsWith("苏州恒信二手车行 | "));
		// Each tap toggles a dealer's tick. Dealer 1 is tapped three times and ends ticked, so the
		// car goes to both dealers.
		tickDealer(list, 0);
		tickDealer(list, 1);
		tickDealer(list, 1);
		tickDealer(list, 1);
		click(dealers, R.id.submitButton);
		// The success toast follows the server's reply, so the test polls for it.
		assertTrue(AppDriver.waitFor(() -> "提交成功。".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(dealers.isFinishing());

		// the appraiser of dealer 1 now finds the car among the recommended ones
		JSONObject car = null;
		// Reads the first page of recommended cars for the logged-in appraiser. The car is found
		// by the phone typed in the form, whose middle four digits are masked.
		JSONArray recommended = recommendedCars();
		for (int i = 0; i < recommended.length(); i++) {
			if ("139****2222".equals(recommended.getJSONObject(i).getString("phone"))) {
				car = recommended.getJSONObject(i);
			}
		}
		assertNotNull(car);
		assertEquals("奥迪A4L 2015款 35 TFSI 自动标准型", car.getString("title"));
		assertEquals("南京", car.getString("city"));
		assertEquals("新推送", car.getString("status"));
	}

	/** J31 rules: the sell form's own checks and the server's phone check; no dealer ticked sends nothing. */
	@Test
	public void sellFormChecksAndDealerListBackKey() throws Exception {
		CarSellActivity sell = sellForm();
		// The form's checks stop at the first failure: contact first, then whether a phone was
		// given. Both toasts are shown at once, so tip() can read them.
		click(sell, R.id.submitButton);
		assertEquals("请输入联系人", tip());
		AppDriver.type(sell, R.id.sell_contact, "张三");
		click(sell, R.id.submitButton);
		assertEquals("请输入联系电话", tip());
		// A malformed phone passes the form's own checks. The rejection comes back from the
		// server, hence waitTip, and the form stays open.
		AppDriver.type(sell, R.id.sell_phone, "12345");
		click(sell, R.id.submitButton);
		waitTip("请输入正确的手机号码");
		assertFalse(sell.isFinishing());

		AppDriver.type(sell, R.id.sell_phone, "13911112222");
		sell.findViewById(R.id.submitButton).performClick();
		DealerListActivity dealers = AppDriver.launch(started(DealerListActivity.class));
		// With no dealer ticked, submitting sends nothing. After 300 ms the list is still open,
		// and no recommended car carries this phone.
		click(dealers, R.id.submitButton);
		AppDriver.settle(300);
		assertFalse(dealers.isFinishing());
		assertFalse(recommendedCars().toString().contains("139****2222"));
		// the back key leaves the list
		dealers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dealers.isFinishing());
	}

	/** J32: the appraiser's reviews from Home's avatar, ten a page, the next page when scrolled to the end. */
	@Test
	public void appraiserReviewsPageByPage() {
		login();
		// Home is launched directly, so the test waits for the application itself, as main()
		// otherwise would.
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		HomeActivity home = AppDriver.launch(new Intent(app(), HomeActivity.class).putExtra("phone", PHONE));
		BasicActivity basic = open(home, R.id.avatar, BasicActivity.class);
		AppraiseActivity reviews = open(basic, R.id.appraise_layout, AppraiseActivity.class);
		ListView list = list(reviews, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 10));
		// A row reads the reviewer, a yyyy-MM-dd date and the review text. The date is matched by
		// pattern only.
		assertTrue(rows(list).get(0), rows(list).get(0).matches("张先生 \\| \\d{4}-\\d\\d-\\d\\d \\| 估价很准，卖车很顺利。"));
		// The rating icon is the row's background: happy for row 0 and unhappy for row 2.
		assertEquals(R.drawable.icon_happy, shadowOf(rowView(list, 0).findViewById(R.id.img).getBackground()).getCreatedFromResId());
		assertTrue(rows(list).get(2), rows(list).get(2).endsWith("出价比预期低了不少。"));
		assertEquals(R.drawable.icon_unhappy, shadowOf(rowView(list, 2).findViewById(R.id.img).getBackground()).getCreatedFromResId());

		// Scrolling to the end adds the last two reviews, twelve in all. A further scroll only
		// shows the no-more toast.
		scrollToEnd(reviews, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 12));
		scrollToEnd(reviews, R.id.list);
		assertEquals("没有更多了", tip());
		assertEquals(12, rows(list).size());
	}

	/** J30 rules: the subscription list's back key closes it (with the back button too). */
	@Test
	public void subscriptionBackKeyClosesTheList() {
		login();
		MainActivity main = main();
		userCentre(main);
		UserSubActivity subs = open(main, R.id.rssImageView, UserSubActivity.class);
		ListView list = list(subs, R.id.list);
		// Without any added subscriptions, the user has two.
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 2));
		// both fit one page: the end of the list asks for nothing more
		scrollToEnd(subs, R.id.list);
		// The toast is read at once, with no wait, because no request is made.
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
		subs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(subs.isFinishing());
	}

	/** J27 rules: the dealer's cars page by page when a page is broken, fails or comes back empty. */
	@Test
	public void myCarsPagingPastBrokenFailedAndEmptyPages() {
		login();
		// reply() fetches the real page-one reply. The served pages below are cut from it.
		JSONObject real = AppDriver.reply("/appraiserapi/user/sell-cars/?page=1");
		Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
		// The map is read on every request, so entries changed below apply to the next scroll. A
		// page number missing from the map is served as an empty page, and a null entry as a
		// failure.
		pages.put("1", AppDriver.page(real, "car_list", 4, "domain"));
		// serve returns the page numbers requested, in order, and the list grows as requests
		// arrive.
		List<String> asked = AppDriver.serve("/appraiserapi/user/sell-cars/", "car_list", pages);
		MyCarActivity cars = myCars();
		ListView list = list(cars, R.id.list);
		// the rows before the broken one are shown, and the next page can be asked
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 3));
		pages.put("2", null);
		scrollToEnd(cars, R.id.list);
		waitTip("服务器繁忙");
		// After the failed page, the footer loader is hidden again.
		assertEquals(View.GONE, cars.findViewById(R.id.loadingLayout).getVisibility());
		// Page 2 now serves two cars, one broken the same way, so one row is added: 3 + 1 = 4.
		pages.put("2", AppDriver.page(real, "car_list", 2, "domain"));
		scrollToEnd(cars, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 4));
		// Page 3 is not in the map, so it comes back empty with the no-data toast.
		scrollToEnd(cars, R.id.list);
		waitTip("未找到相应数据");
		scrollToEnd(cars, R.id.list);
		// The failed page 2 and the empty page 3 are each asked for again, giving 1, 2, 2, 3, 3. A
		// page that brings no rows does not move the page counter on.
		assertTrue(AppDriver.waitFor(() -> asked.size() == 5));
		assertEquals(Arrays.asList("1", "2", "2", "3", "3"), asked);
	}

	/**
	 * J28 rules: a failed first load hides the edit action and the end of the list loads nothing;
	 * a pull brings the rows and the action back; a failed next page is asked again.
	 */
	@Test
	public void favouritesAfterFailedLoads() {
		login();
		JSONObject real = AppDriver.reply("/appraiserapi/user/collection/?page=1");
		Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
		// A null entry makes the very first load fail.
		pages.put("1", null);
		List<String> asked = AppDriver.serve("/appraiserapi/user/collection/", "car_list", pages);
		UserFavActivity fav = AppDriver.launch(new Intent(app(), UserFavActivity.class));
		ListView list = list(fav, R.id.list);
		waitTip("服务器繁忙");
		// After the failed first load, the edit action is invisible, not gone.
		assertEquals(View.INVISIBLE, fav.findViewById(R.id.action).getVisibility());
		scrollToEnd(fav, R.id.list);
		// With no first page loaded, reaching the end starts no load, so loadingInfo stays hidden.
		assertFalse(fav.findViewById(R.id.loadingInfo).getVisibility() == View.VISIBLE);

		// A null last argument serves all four rows intact.
		pages.put("1", AppDriver.page(real, "car_list", 4, null));
		// The pull asks for page 1 again, which is the second entry in asked.
		AppDriver.pull(fav, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 4));
		assertEquals(View.VISIBLE, fav.findViewById(R.id.action).getVisibility());
		// Edit mode is entered before the next pages are fetched, so paging is exercised while
		// editing.
		assertTrue(AppDriver.tap(fav, "编辑"));

		pages.put("2", null);
		scrollToEnd(fav, R.id.list);
		// The third request is the failed page 2. Only the hidden loader is checked afterwards,
		// after a short settle for the reply.
		assertTrue(AppDriver.waitFor(() -> asked.size() == 3));
		AppDriver.settle(50);
		assertFalse(fav.findViewById(R.id.loadingInfo).getVisibility() == View.VISIBLE);
		// Two rows are served, one broken through "car_year", so one row is added: 4 + 1 = 5.
		pages.put("2", AppDriver.page(real, "car_list", 2, "car_year"));
		scrollToEnd(fav, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 5));
		scrollToEnd(fav, R.id.list);
		assertTrue(AppDriver.waitFor(() -> asked.size() == 5));
		// Page 1 twice (first load and pull), page 2 twice (failure and retry), then page 3.
		assertEquals(Arrays.asList("1", "1", "2", "2", "3"), asked);
	}

	/**
	 * J30 rules: after all subscriptions are deleted a pull that brings rows gives back the edit
	 * action; the next pages past a failed, a broken and an empty one.
	 */
	@Test
	public void subscriptionsAfterDeletingAllAndBrokenPages() {
		login();
		JSONObject real = AppDriver.reply("/mobile/user/subscription/?page=1");
		Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
		// Page one with both subscriptions intact.
		pages.put("1", AppDriver.page(real, "subscription", 2, null));
		List<String> asked = AppDriver.serve("/mobile/user/subscription/", "subscription", pages);
		UserSubActivity subs = AppDriver.launch(new Intent(app(), UserSubActivity.class));
		ListView list = list(subs, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 2));
		assertTrue(AppDriver.tap(subs, "编辑"));
		tickRow(list, 0);
		tickRow(list, 1);
		click(subs, R.id.action);
		// Deleting every row leaves an empty list and makes the action invisible, as after the
		// failed first load of favourites.
		assertEquals(0, rows(list).size());
		assertEquals(View.INVISIBLE, subs.findViewById(R.id.action).getVisibility());

		// The pull asks for page 1 again. Once the rows return, the action is visible and enabled.
		AppDriver.pull(subs, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 2));
		assertEquals(View.VISIBLE, subs.findViewById(R.id.action).getVisibility());
		assertTrue(subs.findViewById(R.id.action).isEnabled());

		pages.put("2", null);
		scrollToEnd(subs, R.id.list);
		waitTip("服务器繁忙");
		assertFalse(subs.findViewById(R.id.loadingInfo).getVisibility() == View.VISIBLE);
		// Page 2 serves two subscriptions cut from page one, one broken through "brand_zh". Only
		// one is added, three in all, and it repeats row 0.
		pages.put("2", AppDriver.page(real, "subscription", 2, "brand_zh"));
		scrollToEnd(subs, R.id.list);
		assertTrue(AppDriver.waitFor(() -> rowsAdapter(list).getCount() == 3));
		assertEquals(rows(list).get(0), rows(list).get(2));
		// Page 3 is absent, so it comes back empty. After a short settle, a further scroll asks
		// for page 3 again, six requests in all.
		scrollToEnd(subs, R.id.list);
		AppDriver.settle(100);
		scrollToEnd(subs, R.id.list);
		assertTrue(AppDriver.waitFor(() -> asked.size() == 6));
		assertEquals(Arrays.asList("1", "1", "2", "2", "3", "3"), asked);
	}

	/** J29 rules: cars for sale past a failed, a broken and an empty next page. */
	@Test
	public void carsForSalePagingPastBrokenFailedAndEmptyPages() {
		login();
		// CarBuyActivity is launched directly, so the test waits for the application first.
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		JSONObject real = AppDriver.reply("/appraiserapi/car/search/?city=南京&page=1");
		Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
		pages.put("1", AppDriver.page(real, "car_list", 10, null));
		// Page 2 fails from the start.
		pages.put("2", null);
		List<String> asked = AppDriver.serve("/appraiserapi/car/search/", "car_list", pages);
		CarBuyActivity buy = AppDriver.launch(new Intent(app(), CarBuyActivity.class));
		ListView list = ((PullToRefreshListView) buy.findViewById(android.R.id.list)).getRefreshableView();
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 10));
		scrollToEnd(buy, android.R.id.list);
		// Waits for the failed page-2 request, then settles so its reply reaches the screen before
		// loadingLayout is checked.
		assertTrue(AppDriver.waitFor(() -> asked.size() == 2));
		AppDriver.settle(50);
		assertEquals(View.GONE, buy.findViewById(R.id.loadingLayout).getVisibility());
		// Two rows are served, one broken through "time", so one row is added: 10 + 1 = 11.
		pages.put("2", AppDriver.page(real, "car_list", 2, "time"));
		scrollToEnd(buy, android.R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).size() == 11));
		scrollToEnd(buy, android.R.id.list);
		waitTip("未找到相应数据");
		// The empty page 3 is asked for again on the next scroll, giving 1, 2, 2, 3, 3.
		scrollToEnd(buy, android.R.id.list);
		assertTrue(AppDriver.waitFor(() -> asked.size() == 5));
		assertEquals(Arrays.asList("1", "2", "2", "3", "3"), asked);
	}

	/**
	 * J27/J28 rules: a failed price comparison and detail replies lacking a field end their
	 * loading; a car of unknown mileage can still be rated with a price.
	 */
	@Test
	public void detailsWithFailedOrIncompleteReplies() throws Exception {
		login();
		// The compare-price route now always throws ApiServer.Failure, so every comparison request
		// fails with that message.
		AppDriver.server.get("/appraiserapi/car/compare-price/", r -> {
			throw new ApiServer.Failure("服务器繁忙");
		});
		// These are the extras a dealer's car passes to the comparison screen.
		AppDriver.launch(new Intent(app(), AllPriceActivity.class).putExtra("brand", "dazhong")
				.putExtra("model", "langyi").putExtra("price", "3.60").putExtra("car_id", "1001"));
		waitTip("服务器繁忙");
		// After the failure, the latest recorded dialog, the loading one, is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A real car-source reply with car_url removed is served for every detail request. The
		// screen reports a data error and finishes.
		JSONObject car = AppDriver.reply("/appraiserapi/car/source/?car_id=1012");
		car.getJSONObject("car_data").remove("car_url");
		AppDriver.server.get("/appraiserapi/car/source/", r -> car);
		CarDetailActivity shown = AppDriver.launch(new Intent(app(), CarDetailActivity.class).putExtra("id", "1012"));
		waitTip("数据异常，请稍后重试。");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown.isFinishing());

		JSONObject mine = AppDriver.reply("/appraiserapi/user/sell-cars/source/?car_id=1001");
		// With mile set to "None", the detail still loads and a price rating is still accepted.
		mine.getJSONObject("car_data").put("mile", "None");
		AppDriver.server.get("/appraiserapi/user/sell-cars/source/", r -> mine);
		MyCarDetailActivity detail = AppDriver.launch(new Intent(app(), MyCarDetailActivity.class).putExtra("car_id", "1001"));
		assertTrue(AppDriver.waitFor(() -> detail.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
		click(detail, R.id.bad_layout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.price_txt)).setText("3.2");
		dialog.findViewById(R.id.yes_btn).performClick();
		waitTip("出价成功");

		// The handler returns this same object, so removing phone now changes the next reply. That
		// detail shows the no-data toast and finishes.
		mine.getJSONObject("car_data").remove("phone");
		MyCarDetailActivity broken = AppDriver.launch(new Intent(app(), MyCarDetailActivity.class).putExtra("car_id", "1001"));
		waitTip("没有相关数据");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(broken.isFinishing());
	}

	/** J28/J30: the favourite and subscription ids the app keeps: each once, and none from an empty page. */
	@Test
	public void keptFavouriteAndSubscriptionIds() throws Exception {
		login();
		// Favourites page 1 is read once and subscriptions page 1 twice, through UserManager,
		// which keeps their ids.
		JSONArray favourites = collection();
		subscriptions("1");
		subscriptions("1");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < favourites.length(); i++) {
			ids.add(String.valueOf(favourites.getJSONObject(i).getInt("car_id")));
		}
		// The kept favourite ids must equal the listed car ids, in order, with no extras.
		assertEquals(ids, UserFavSub.loadFav());
		// Page 2 is empty. The kept subscription ids must then be empty, so that read leaves
		// neither page one's ids nor duplicates behind.
		assertEquals(0, subscriptions("2").length());
		assertEquals(new ArrayList<String>(), UserFavSub.loadSub());
	}

	// ---- helpers ----

	/** The older main screen from its launcher entry, the newer-version offer put off. */
	private static MainActivity main() {
		// The application must be ready before the activity is built.
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)
				.setClassName(app(), MainActivity.class.getName()));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The update offer is dismissed only when it is showing; its negative button puts it off.
		if (update != null && update.isShowing()) {
			update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		// Gives the main screen's start-up work a moment before the caller taps anything.
		AppDriver.settle(50);
		return main;
	}

	private static void userCentre(MainActivity main) {
		// The person menu switches to the user centre, whose icons open favourites, subscriptions
		// and my cars.
		main.findViewById(R.id.menu_person).performClick();
		AppDriver.settle(100);
	}

	private static MyCarActivity myCars() {
		login();
		MainActivity main = main();
		userCentre(main);
		return open(main, R.id.mycarsImageView, MyCarActivity.class);
	}

	/** Picks the city in the older main screen's province tree. */
	private static void chooseCity(MainActivity main, String province, String city) {
		drain();
		// The city is chosen from the action bar's menu item, clicked through the shadow.
		shadowOf(main).clickMenuItem(R.id.action_city);
		Intent request = started(CityActivity.class);
		CityActivity tree = AppDriver.launch(request);
		ExpandableListView groups = (ExpandableListView) tree.findViewById(R.id.expandedList);
		// Both indices come from the app's own city data, so g and c match the tree's group and
		// child order.
		int g = GPJApplication.getInstance().getCityData().mProvList.indexOf(province);
		int c = GPJApplication.getInstance().getCityData().mCityList.get(g).indexOf(city);
		// The group is expanded first so its children have flat positions. getFlatListPosition
		// turns the packed group/child pair into the list index the click needs.
		groups.expandGroup(g);
		groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		// The city screen was launched separately, so its result is handed to main here. The
		// assert then checks that the app adopted the city.
		shadowOf(main).receiveResult(request, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		assertEquals(city, GPJApplication.getInstance().getCityData().mCurrentCity);
	}

	/** Values the 2015 Audi A4L for selling on the older main screen and opens the sell form. */
	private static CarSellActivity sellForm() {
		login();
		MainActivity main = main();
		chooseCity(main, "江苏", "南京");
		// The kbb menu switches to the valuation form that the model, year and text fields below
		// belong to.
		main.findViewById(R.id.menu_kbb).performClick();
		AppDriver.settle(100);
		main.findViewById(R.id.txt_model).performClick();
		Intent request = started(CategoryActivity.class);
		CategoryActivity category = AppDriver.launch(request);
		ListView list = (ListView) category.findViewById(R.id.category_list);
		clickRow(list, "奥迪");
		clickRow(list, "奥迪A4L");
		clickRow(list, "2015款 35 TFSI 自动标准型");
		shadowOf(main).receiveResult(request, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		// The click is repeated on every poll until an alert dialog is showing, so a tap made
		// before the year list is ready does not fail the test.
		assertTrue("no year list", AppDriver.waitFor(() -> {
			main.findViewById(R.id.txt_year).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing();
		}));
		// clickItem picks the year, then the month, from the dialogs that appear in turn.
		clickItem("2015 年");
		clickItem("6 月");
		((TextView) main.findViewById(R.id.editText)).setText("60000");
		// Valuing leads to PriceActivity. Its sellbuyBtn opens the sell form, whose name shows
		// brand and series.
		PriceActivity price = open(main, R.id.button, PriceActivity.class);
		CarSellActivity sell = open(price, R.id.sellbuyBtn, CarSellActivity.class);
		assertEquals("奥迪 奥迪A4L", text(sell, R.id.sell_car_name));
		return sell;
	}

	/** Opens a single-choice dialog of the search bar, picks the label and confirms. */
	private static void choose(Activity screen, int viewId, String label) {
		screen.findViewById(viewId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The label's index among the dialog's items is clicked, then the positive button
		// confirms. On a miss, the assert message lists what was offered.
		CharSequence[] items = shadowOf(dialog).getItems();
		int i = Arrays.asList(items).indexOf(label);
		assertTrue(label + " not offered in " + Arrays.toString(items), i >= 0);
		shadowOf(dialog).clickOnItem(i);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(50);
	}

	private static int headers(ListView list) {
		// Counted so that row indexes can be turned into ListView positions.
		return list.getHeaderViewsCount();
	}

	private static View rowView(ListView list, int index) {
		// With no view to reuse, the adapter builds a row for the index. Clicks on it go to the
		// listeners the adapter set.
		return rowsAdapter(list).getView(index, null, list);
	}

	/** The texts of each row of the list (headers left out). */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// rowsAdapter's count covers data rows only, so index i here matches rowText and rowView.
		for (int i = 0; i < rowsAdapter(list).getCount(); i++) {
			out.add(rowText(list, i));
		}
		return out;
	}

	/** The price of each row of a car list. */
	private static List<String> prices(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rowsAdapter(list).getCount(); i++) {
			// Reads the carSourcePrice text of each freshly built row.
			out.add(((TextView) rowView(list, i).findViewById(R.id.carSourcePrice)).getText().toString());
		}
		return out;
	}

	/** Taps the row and opens the screen it starts. */
	private static <T extends Activity> T openRow(ListView list, int index, Class<T> expected) {
		drain();
		// ListView positions count header views, so the index is shifted by the header count: with
		// one header, row 0 is sent as position 1.
		list.performItemClick(rowView(list, index), index + headers(list), 0);
		return AppDriver.launch(started(expected));
	}

	private static void tickRow(ListView list, int index) {
		// Same position shift as openRow, but no activity is expected; in edit mode this toggles
		// the row's tick.
		list.performItemClick(rowView(list, index), index + headers(list), 0);
	}

	private static void tickDealer(ListView list, int index) {
		// Passes the index as the position with no header shift, unlike tickRow.
		list.performItemClick(rowView(list, index), index, 0);
	}

	/** Scrolls the pull-to-refresh list to its last row, as a finger stopping there does. */
	private static void scrollToEnd(Activity a, int id) {
		PullToRefreshListView refresh = (PullToRefreshListView) a.findViewById(id);
		ListView list = refresh.getRefreshableView();
		// list.getAdapter() also counts header and footer views. First 0 plus a visible count
		// equal to the total marks the last item as visible.
		int count = list.getAdapter().getCount();
		refresh.onScroll(list, 0, count, count);
		// The end-of-list load is expected once scrolling stops at the end, so the idle state
		// follows onScroll.
		refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppDriver.settle(0);
	}

	/** Taps the row showing this text once it is listed. */
	private static void clickRow(ListView list, String text) {
		// Waits until the text appears among the rows, for lists that fill from a request, then
		// taps it.
		assertTrue(text + " not listed", AppDriver.waitFor(() -> row(list, text) >= 0));
		AppDriver.clickRow(list, text);
	}

	// ---- the app's own reads and writes, for what no screen shows ----

	private static void addSubscription(String brand, String model, String age, String price, String city) {
		// A one-element array lets the callback hand its result to the waiting test: an Integer id
		// on success, the error message on failure.
		final Object[] result = {null};
		new UserManager(app()).AddUserSub(brand, model, age, price, city, new UserManager.OnAddUserSubResponse() {
			@Override
			public void onAddSuccess(int id) {
				result[0] = id;
			}

			@Override
			public void onAddError(String errorMessage) {
				result[0] = errorMessage;
			}
		});
		assertTrue(AppDriver.waitFor(() -> result[0] != null));
		// Checking the type fails the test with the server's error text when the add was rejected.
		assertTrue(String.valueOf(result[0]), result[0] instanceof Integer);
	}

	private static JSONArray subscriptions(String page) {
		// Same pattern as addSubscription, but the error callback throws an AssertionError
		// carrying the message.
		final JSONArray[] result = {null};
		new UserManager(app()).GetUserSubList(page, new UserManager.OnGetUserSubListResponse() {
			@Override
			public void onGetListSuccess(int pageCount, JSONArray array) {
				result[0] = array;
			}

			@Override
			public void onGetListError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		assertTrue(AppDriver.waitFor(() -> result[0] != null));
		return result[0];
	}

	private static JSONArray collection() {
		final JSONArray[] result = {null};
		// Always reads page 1 of the favourites.
		new UserManager(app()).GetUserCollectionList("1", new UserManager.OnGetUserCollectionListResponse() {
			@Override
			public void onGetListSucess(int pageCount, JSONArray array) {
				result[0] = array;
			}

			@Override
			public void onGetListError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		assertTrue(AppDriver.waitFor(() -> result[0] != null));
		return result[0];
	}

	private static JSONArray recommendedCars() throws Exception {
		final JSONObject[] result = {null};
		// Reads page "1" with both filters null and false, and returns the reply's car_list.
		new UserManager(app()).GetDealerRecmdCarList("1", null, null, false, new UserManager.OnGetDealerRecmdCarListResponse() {
			@Override
			public void onGetListSuccess(JSONObject json) {
				result[0] = json;
			}

			@Override
			public void onGetListError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		assertTrue(AppDriver.waitFor(() -> result[0] != null));
		return result[0].getJSONArray("car_list");
	}
}
