/*
 * Drives the valuation screens end to end under Robolectric: Home's quick valuation, the older
 * MainActivity and its menu, the category, year, month and city pickers, the price reports and the
 * history. The helpers chain the pickers the way a user would. pickModel, pickDate and pickCity
 * launch each picker from the intent that clickStarts returns, click rows, and hand the picker's
 * result back with receiveResult, because Robolectric does not deliver it. Assertions read the
 * server's recorded state (valuations, users, sessions) as well as what the screens show. Two
 * tests count Volley dispatcher threads before a report screen starts and after it is destroyed.
 */
package com.vallerio.gongpingjia;

import static com.vallerio.gongpingjia.AppDriver.app;
import static com.vallerio.gongpingjia.AppDriver.clickItem;
import static com.vallerio.gongpingjia.AppDriver.clickRow;
import static com.vallerio.gongpingjia.AppDriver.clickStarts;
import static com.vallerio.gongpingjia.AppDriver.login;
import static com.vallerio.gongpingjia.AppDriver.row;
import static com.vallerio.gongpingjia.AppDriver.rowText;
import static com.vallerio.gongpingjia.AppDriver.started;
import static com.vallerio.gongpingjia.AppDriver.text;
import static com.vallerio.gongpingjia.AppDriver.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.category.QuickSelectActivity;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.CarSellActivity;
import com.vallerio.gongpingjia.activity.detail.DealerListActivity;
import com.vallerio.gongpingjia.activity.driverassistant.DetailAssessmentResultActivity;
import com.vallerio.gongpingjia.activity.main.HistoryActivity;
import com.vallerio.gongpingjia.activity.main.MainActivity;
import com.vallerio.gongpingjia.activity.main.MyCarActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarActivity;
import com.vallerio.gongpingjia.activity.main.UserFavActivity;
import com.vallerio.gongpingjia.activity.main.UserFragment;
import com.vallerio.gongpingjia.activity.main.UserSubActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.activity.price.PriceActivity;
import com.vallerio.gongpingjia.activity.search.CityActivity;
import com.vallerio.gongpingjia.activity.search.CityListActivity;
import com.vallerio.gongpingjia.activity.search.CitySearchActivity;
import com.vallerio.gongpingjia.activity.search.SearchActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.utility.SideBarAToZView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The valuation, city and older-main-screen jobs (J14-J20), run from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ValuationJobsTest {

	/**
	 * Each test gets its own server, started here and stopped after it.
	 */
	@Before
	public void startServer() {
		AppDriver.startServer();
	}

	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	/** J14: brand, model and detail model are picked from the lists, hot brands and the search. */
	@Test
	public void categoryPicksTheModelFromListsHotBrandsAndSearch() {
		MainActivity main = valuationMenu();
		// The request is kept so the category's answer can be handed back to main at the end.
		Intent request = clickStarts(main, R.id.txt_model, CategoryActivity.class);
		CategoryActivity category = AppDriver.launch(request);
		ListView list = (ListView) category.findViewById(R.id.category_list);
		// hot brands head the list, then every brand under its first letter
		assertEquals("热门品牌", rowText(list, 0));
		assertEquals("大众", rowText(list, 1));
		assertEquals("丰田", rowText(list, 2));
		assertEquals("A", rowText(list, 3));
		assertEquals("奥迪", rowText(list, 4));
		// Picking a brand reuses the same list view for its models and sets the title. Back
		// returns the title to brand choice.
		clickRow(list, "大众");
		assertEquals("大众", text(category, R.id.title_txt));
		category.findViewById(R.id.backImg).performClick();
		assertEquals("选择品牌", text(category, R.id.title_txt));

		// the text search finds the model (and none of its detail models) and goes on to them
		Intent searching = clickStarts(category, R.id.search_button, SearchActivity.class);
		SearchActivity search = AppDriver.launch(searching);
		((TextView) search.findViewById(R.id.searchTxt)).setText("yage");
		ListView results = (ListView) search.findViewById(android.R.id.list);
		// Exactly one hit means the query matched the model and none of its detail models.
		assertEquals(1, results.getAdapter().getCount());
		clickRow(results, "雅阁");
		// Handed the search's result, the category lists that model's detail models in the same
		// list view, under a brand-and-model header row.
		shadowOf(category).receiveResult(searching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals("本田 雅阁", rowText(list, 0));
		clickRow(list, "2014款 2.0L EX 豪华版");

		// The extras on the category's result intent are what the valuation forms read: the slugs,
		// the names, the year and the thumbnail path.
		Intent picked = shadowOf(category).getResultIntent();
		assertEquals("bentian", picked.getStringExtra("brandSlug"));
		assertEquals("本田", picked.getStringExtra("brandName"));
		assertEquals("yage", picked.getStringExtra("modelSlug"));
		assertEquals("yage-2014-20ex", picked.getStringExtra("modelDetailSlug"));
		assertEquals("2014", picked.getStringExtra("modelDetailYear"));
		assertEquals("model/yage.png", picked.getStringExtra("modelThumbnail"));
		// Given the pick, main shows model and detail name together and offers years starting at
		// the detail model's own year.
		shadowOf(main).receiveResult(request, shadowOf(category).getResultCode(), picked);
		assertEquals("雅阁 2014款 2.0L EX 豪华版", text(main, R.id.txt_model));
		openYears(main);
		assertEquals("2014 年", items().get(0));
	}

	/** J15: the years offered are the detail model's; this year offers the months up to now. */
	@Test
	public void registrationYearsComeFromTheModelAndMonthsStopAtNow() {
		MainActivity main = valuationMenu();
		pickModel(main, "奥迪", "奥迪A4L", "2015款 35 TFSI 自动标准型");
		openYears(main);
		// The years offered run from the detail model's year to the last year it has, which here
		// is two years.
		assertEquals("[2015 年, 2016 年]", items().toString());
		clickItem("2016 年");
		// A past year offers all twelve months.
		assertEquals(12, items().size());
		clickItem("11 月");
		assertEquals("2016年11月", text(main, R.id.txt_year));

		// a model still sold: its years run to this year, whose months end with this month
		Calendar now = Calendar.getInstance();
		pickModel(main, "奥迪", "奥迪A4L", "2020款 40 TFSI 时尚动感型");
		// Picking another model clears the date chosen for the previous one.
		assertEquals("", text(main, R.id.txt_year));
		openYears(main);
		List<String> years = items();
		assertEquals("2020 年", years.get(0));
		assertEquals(now.get(Calendar.YEAR) + " 年", years.get(years.size() - 1));
		clickItem(now.get(Calendar.YEAR) + " 年");
		// For the current year the months stop at the current one. Calendar.MONTH counts from
		// zero, so in March (2) three months are offered.
		assertEquals(now.get(Calendar.MONTH) + 1, items().size());
	}

	/** J16: Home's quick valuation: model, date, mileage, city, then the price line, and share. */
	@Test
	public void quickValuationShowsThePriceLineAndShares() throws Exception {
		QuickSelectActivity quick = quickValuation();
		pickModel(quick, "奥迪", "奥迪A4L", "2015款 35 TFSI 自动标准型");
		pickDate(quick, "2015 年", "6 月");
		// another year whose month is cancelled keeps the date shown, and that date is valued
		openYears(quick);
		clickItem("2016 年");
		cancelDialog();
		assertEquals("2015年6月", text(quick, R.id.txt_year));
		((TextView) quick.findViewById(R.id.editText)).setText("2.5");
		// The city row's request intent goes into pickCity, which answers the form with the chosen
		// city.
		pickCity(clickStarts(quick, R.id.city_txt, CityListActivity.class), quick, "苏州");
		assertEquals("苏州", text(quick, R.id.city_txt));

		// The button sends the valuation and starts the result screen. The server's last recorded
		// valuation shows what was sent.
		Intent shown = clickStarts(quick, R.id.button, DetailAssessmentResultActivity.class);
		JSONObject valued = last(AppDriver.server.state().valuations);
		assertEquals("苏州", valued.getString("city"));
		// The quick form takes mileage in 10,000 km, so the typed 2.5 is sent as 25000.
		assertEquals(25000, valued.getInt("mileage"));
		assertEquals("sell", valued.getString("intent"));
		assertEquals(2015, valued.getInt("year"));
		// The dispatcher count is taken before the result screen is built, so the loader threads
		// that screen starts can be told apart.
		int threads = volleyThreads();
		ActivityController<DetailAssessmentResultActivity> screen = Robolectric
				.buildActivity(DetailAssessmentResultActivity.class, shown).setup();
		DetailAssessmentResultActivity result = screen.get();
		// jsonData holds the server's price data. The expected texts are built from it rather than
		// from fixed numbers.
		JSONObject price = new JSONObject(shown.getStringExtra("jsonData"));
		String texts = AppDriver.texts(result);
		assertTrue(texts, texts.contains("奥迪A4L2015款 35 TFSI 自动标准型 | 上牌时间 : 2015年6月 | 行驶里程 : 2.50万公里"));
		assertTrue(texts, texts.contains("￥" + price.getString("bad_price") + "万 | ￥" + price.getString("fair_price")
				+ "万 | ￥" + price.getString("good_price") + "万 | ￥" + price.getString("excellent_price") + "万"));
		// the server's condition (good) picks the tab; the share quotes its price range
		String range = price.getString("fair_price") + "万-" + price.getString("good_price") + "万";

		// The share button starts a chooser, and its EXTRA_INTENT holds the send intent checked
		// next.
		Intent chooser = clickStarts(result, R.id.share, null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("2015年上牌 奥迪A4L 二手车源", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("我刚刚通过公平价评估了一辆2015年的 奥迪A4L,只要" + range + "元。 "
				+ price.getString("eval_report_url"), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// leaving the result screen stops its image loader's threads
		screen.pause().stop().destroy();
		// Destroying the screen must stop its dispatchers, so the count falls back to at most the
		// earlier value.
		assertTrue(AppDriver.waitFor(() -> volleyThreads() <= threads));
	}

	/** J17: the older report from the valuation menu entry, with its sliders, chart and buttons. */
	@Test
	public void olderReportRepricesWithTheSlidersAndSharesSellsAndBuys() throws Exception {
		// Logging in comes before main opens, so the report's sell path has a user.
		login();
		MainActivity main = valuationMenu();
		// This older form takes mileage in km, unlike the quick form.
		Intent report = valuate(main, "60000");
		JSONObject price = new JSONObject(report.getStringExtra("jsonData"));
		PriceActivity screen = AppDriver.launch(report);
		String texts = AppDriver.texts(screen);
		// The header's price is trade_in_price, formatted by wan.
		assertTrue(texts, texts.contains("奥迪A4L 2015款 35 TFSI 自动标准型  北京 | 2015年6月 | 60000公里 | 公平价估值： | "
				+ wan(price.getInt("trade_in_price"))));
		// the market chart: low, average and high market prices
		assertEquals(wan(price.getInt("market_low_price")), text(screen, R.id.price_low));
		assertEquals(wan(price.getInt("market_price")), text(screen, R.id.price_mid));
		assertEquals(wan(price.getInt("market_high_price")), text(screen, R.id.price_high));

		// more mileage lowers the price; a better condition raises it
		int start = yuan(text(screen, R.id.priceTextView));
		((SeekBar) screen.findViewById(R.id.seekBar_mile)).setProgress(50);
		// Progress 50 on the mileage bar stands for 150000 km.
		assertEquals("您车的里程数：150000公里", text(screen, R.id.control_mile));
		int farther = yuan(text(screen, R.id.priceTextView));
		assertTrue(farther < start);
		SeekBar condition = (SeekBar) screen.findViewById(R.id.seekBar_condition);
		condition.setProgress(90);
		// The condition bar is handled when tracking stops. The listener's onStopTrackingTouch is
		// therefore called by hand after setProgress.
		shadowOf(condition).getOnSeekBarChangeListener().onStopTrackingTouch(condition);
		assertEquals("您车的车况：优秀", text(screen, R.id.control_condition));
		assertTrue(yuan(text(screen, R.id.priceTextView)) > farther);
		// The price view and the previous-price view must agree after repricing.
		assertEquals(text(screen, R.id.priceTextView), text(screen, R.id.pre_price));

		Intent chooser = clickStarts(screen, R.id.share_txt, null);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(price.getString("eval_report_url")));
		assertEquals("2015年上牌 奥迪A4L 估值报告", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// sell: the sell form shows the valued car
		CarSellActivity sell = AppDriver.launch(clickStarts(screen, R.id.sellbuyBtn, CarSellActivity.class));
		assertEquals("奥迪 奥迪A4L", text(sell, R.id.sell_car_name));
		assertEquals("行驶里程：60000公里", text(sell, R.id.sell_car_mile));
		assertEquals("车况：优秀", text(sell, R.id.sell_car_condition));
		// The price is private_party_price in 10,000 yuan with two decimals. For example, 65432 /
		// 100.0 = 654.32, which rounds to 654, and 654 / 100f gives 6.54.
		assertEquals("估价：" + Math.round(price.getInt("private_party_price") / 100.0) / 100f + "万元",
				text(sell, R.id.sell_car_price));
		((TextView) sell.findViewById(R.id.sell_contact)).setText("王先生");
		((TextView) sell.findViewById(R.id.sell_phone)).setText("13912345678");
		// Submitting the filled sell form opens the dealer list for the valued car's city.
		DealerListActivity dealers = AppDriver.launch(clickStarts(sell, R.id.submitButton, DealerListActivity.class));
		// the dealers near the car (北京) are offered
		assertTrue(AppDriver.texts(dealers), AppDriver.texts(dealers).contains("北京鑫源车行"));
		assertTrue(!AppDriver.texts(dealers).contains("南京宁远汽车贸易有限公司"));

		// buy: the same car valued for buying opens the cars for sale of that model; another year
		// whose month is cancelled keeps the date shown, and that date is valued
		openYears(main);
		clickItem("2016 年");
		cancelDialog();
		assertEquals("2015年6月", text(main, R.id.txt_year));
		// tap finds the buy option on main by its text. The next click then values with the buy
		// intent.
		assertTrue(AppDriver.tap(main, "我要买车"));
		Intent buyReport = clickStarts(main, R.id.button, PriceActivity.class);
		assertEquals("buy", last(AppDriver.server.state().valuations).getString("intent"));
		assertEquals(2015, last(AppDriver.server.state().valuations).getInt("year"));
		int threads = volleyThreads();
		// The buy report is built by hand so it can be destroyed after its buy button is clicked.
		ActivityController<PriceActivity> buyController = Robolectric.buildActivity(PriceActivity.class, buyReport).setup();
		Intent buy = clickStarts(buyController.get(), R.id.sellbuyBtn, CarBuyActivity.class);
		// leaving the report stops its image loader's threads
		buyController.pause().stop().destroy();
		assertTrue(AppDriver.waitFor(() -> volleyThreads() <= threads));
		// The buy intent carries the valued car's brand and model slugs, which then list that
		// model's cars for sale.
		assertEquals("aodi", buy.getStringExtra("brandSlug"));
		assertEquals("aodi-a4l", buy.getStringExtra("modelSlug"));
		Activity cars = AppDriver.launch(buy);
		assertTrue(AppDriver.texts(cars).contains("奥迪A4L"));
	}

	/** J18: the A-Z list, the city search and the province tree; the chosen city is valued. */
	@Test
	public void chosenCityIsTheOneValued() throws Exception {
		QuickSelectActivity quick = quickValuation();
		Intent request = clickStarts(quick, R.id.city_txt, CityListActivity.class);
		CityListActivity cities = AppDriver.launch(request);
		ListView list = (ListView) cities.findViewById(R.id.city_listview);
		// Row 0 is the location header, and row 1 is the current located city.
		assertEquals("定位", rowText(list, 0));
		assertEquals("当前定位城市： | 北京", rowText(list, 1));
		// each letter's cities in pinyin order, 重庆 (chongqing) among the C's
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(rowText(list, i));
		}
		// each city once, however often the app has loaded the city data; no "全国"
		assertEquals(Arrays.asList("常州", "成都", "重庆"), rows.subList(rows.indexOf("C") + 1, rows.indexOf("D")));
		assertFalse(rows.contains("全国"));
		// the side bar jumps to a letter
		SideBarAToZView bar = (SideBarAToZView) cities.findViewById(R.id.sidebar_view);
		// The touch lands at 18.5/26 of the bar's height. That is the middle of the 19th of 26
		// letter slots, index 18 counting A as 0, which is S.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 18.5f / 26, 0));
		assertEquals("S", text(cities, R.id.citytag_item));

		// the search: a province's name is refused; a piece of a name (of 贵州's too) finds its cities
		Intent searching = clickStarts(cities, R.id.search_button, CitySearchActivity.class);
		CitySearchActivity search = AppDriver.launch(searching);
		((TextView) search.findViewById(R.id.searchTxt)).setText("江苏");
		// A province's name gets a tip instead of results.
		assertEquals("请输入城市名称", tip());
		((TextView) search.findViewById(R.id.searchTxt)).setText("州");
		ListView found = (ListView) search.findViewById(android.R.id.list);
		// row gives a city's index, or a negative number when the city is not listed.
		assertTrue(row(found, "苏州") >= 0 && row(found, "杭州") >= 0);
		((TextView) search.findViewById(R.id.searchTxt)).setText("西安");
		assertEquals("未找到相应数据", tip());
		((TextView) search.findViewById(R.id.searchTxt)).setText("杭");
		clickRow((ListView) search.findViewById(android.R.id.list), "杭州");
		// Picking from the search answers the city list, which passes the city and its province on
		// as its own result.
		shadowOf(cities).receiveResult(searching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals("浙江", shadowOf(cities).getResultIntent().getStringExtra("prov"));
		shadowOf(quick).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("杭州", text(quick, R.id.city_txt));

		// the older screen's action bar opens the province tree; its city is what is valued
		MainActivity main = valuationMenu();
		// The action bar shows the current city, and tapping it opens the province tree.
		assertTrue(AppDriver.tap(main, "北京"));
		Intent tree = started(CityActivity.class);
		CityActivity provinces = AppDriver.launch(tree);
		ExpandableListView groups = (ExpandableListView) provinces.findViewById(R.id.expandedList);
		// the hidden group 0 is 全国, so 北京 shows as a city
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals("全国", adapter.getGroup(0));
		// Group 0 is hidden, so group 1's first child, the municipality, must still be visible as
		// a city.
		assertEquals(View.VISIBLE, adapter.getChildView(1, 0, true, null, groups).getVisibility());
		assertEquals("江苏", adapter.getGroup(5));
		groups.expandGroup(5);
		// After expanding the group, getFlatListPosition turns the packed position (group 5, child
		// 2) into the row index that performItemClick expects.
		int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 2));
		groups.performItemClick(null, flat, 0);
		assertEquals("苏州", shadowOf(provinces).getResultIntent().getStringExtra("city"));
		shadowOf(main).receiveResult(tree, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
		// Settling lets main redraw its action bar with the new city before it is tapped.
		AppDriver.settle(50);
		// the action bar now shows (and offers to change) the chosen city
		assertTrue(AppDriver.tap(main, "苏州"));
		started(CityActivity.class);
		// Valuing again after the tree pick must send the city chosen there.
		valuate(main, "60000");
		assertEquals("苏州", last(AppDriver.server.state().valuations).getString("city"));
	}

	/** J19: each report is logged; the menu's history lists it and reopens it. */
	@Test
	public void historyListsAndReopensTheReport() throws Exception {
		// opened before the start-up data is read (the screen the system brings back first), it
		// lists nothing, and its edit and delete buttons work
		HistoryActivity early = AppDriver.launch(new Intent(app(), HistoryActivity.class));
		// Launched before the start-up data is read, the history lists nothing.
		assertEquals(0, ((ListView) early.findViewById(R.id.carHistoryListView)).getAdapter().getCount());
		// Edit and then delete on an empty list must not throw.
		early.findViewById(R.id.btnEdit).performClick();
		early.findViewById(R.id.edit_delete).performClick();

		MainActivity main = valuationMenu();
		Intent report = valuate(main, "60000");
		// The report's price is kept so the reopened report can be compared with it.
		String price = text(AppDriver.launch(report), R.id.priceTextView);

		HistoryActivity history = AppDriver.launch(clickStarts(main, R.id.menu_history, HistoryActivity.class));
		ListView list = (ListView) history.findViewById(R.id.carHistoryListView);
		assertEquals(1, list.getAdapter().getCount());
		JSONObject valued = last(AppDriver.server.state().valuations);
		// The history row begins with the model, the server's price, the registration year and the
		// mileage.
		assertTrue(rowText(list, 0).startsWith("奥迪A4L 2015款 35 TFSI 自动标准型 | " + valued.getInt("price")
				+ " | 2015上牌 | 60000公里"));
		list.performItemClick(null, 0, 0);
		PriceActivity reopened = AppDriver.launch(started(PriceActivity.class));
		// Reopening from history must show the same price and date as the first report.
		assertEquals(price, text(reopened, R.id.priceTextView));
		assertEquals("2015年6月", text(reopened, R.id.dateTextView));
	}

	/** J20: the older main screen's menu switches home, valuation, user centre and settings. */
	@Test
	public void olderMainScreenMenuSwitchesItsScreens() {
		login();
		MainActivity main = main();
		// home's valuation tile switches to the valuation form
		main.findViewById(R.id.home_price_btn).performClick();
		AppDriver.settle(100);
		assertTrue(AppDriver.texts(main).contains("开始估价"));
		assertEquals("估值", main.getSupportActionBar().getTitle());

		main.findViewById(R.id.menu_person).performClick();
		AppDriver.settle(100);
		assertEquals("个人中心", main.getSupportActionBar().getTitle());
		// The user centre lives as a fragment in main_content, and its view is read directly.
		UserFragment user = (UserFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		View view = user.getView();
		// an appraiser sees the dealer's name and the dealer functions with their counts
		assertEquals("南京宁远汽车贸易有限公司", ((TextView) view.findViewById(R.id.phoneTextView)).getText().toString());
		stubserver.User seeded = AppDriver.server.state().users.get("13800000000");
		// The expected counts come from the server's state for the seeded user, so they follow
		// whatever the server holds.
		String cars = String.valueOf(AppDriver.server.state().count("cars_amount", seeded));
		String recommended = String.valueOf(AppDriver.server.state().count("new_re_cars_amount", seeded));
		// The counts load after the fragment shows, so the test waits for them.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main)
				.contains(cars + " | 我的车源 | " + recommended + " | 推荐车源")));
		clickStarts(main, R.id.favImageView, UserFavActivity.class);
		clickStarts(main, R.id.rssImageView, UserSubActivity.class);
		clickStarts(main, R.id.mycarsImageView, MyCarActivity.class);
		clickStarts(main, R.id.recmdcarsImageView, RecmdCarActivity.class);

		main.findViewById(R.id.menu_setting).performClick();
		AppDriver.settle(100);
		assertTrue(AppDriver.texts(main).contains("清除缓存 | 意见反馈 | 检查更新 | 关于我们"));

		main.findViewById(R.id.menu_home).performClick();
		AppDriver.settle(100);
		clickStarts(main, R.id.home_favorite_btn, UserFavActivity.class);
		main.findViewById(R.id.home_sell_btn).performClick();
		// The sell tile asks first, and the positive button leads to the valuation form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		assertTrue(AppDriver.texts(main).contains("开始估价"));

		// J8 in this screen: the user centre's logout ends the session and forgets the stored user
		main.findViewById(R.id.menu_person).performClick();
		AppDriver.settle(100);
		main.findViewById(R.id.logoutButton).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main).contains("未登录")));
		// Logout must end the session on the server and also clear the stored user on the device.
		assertTrue(AppDriver.server.state().sessions.isEmpty());
		assertEquals(null, new UserManager(main).LoadUserInfo());
	}

	/** J20: the older screen offers 1.10 over an installed 1.9, at its start and in the settings' check. */
	@Test
	public void olderScreenOffersATwoDigitVersionPart() throws Exception {
		// The meta record's extra_data holds the version and the notes, split by '|'. The
		// installed version is set lower than it.
		AppDriver.server.state().array("meta").getJSONObject(0).put("extra_data", "1.10|新版本说明");
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		MainActivity main = main();
		main.findViewById(R.id.menu_setting).performClick();
		AppDriver.settle(100);
		main.findViewById(R.id.checkUpdateButton).performClick();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		// 1.10 is offered over 1.9 only when the version parts compare as numbers, 10 against 9.
		assertEquals("发现新版本 1.10", shadowOf(update).getTitle().toString());
	}

	/** Both valuation forms check model, date and mileage, in that order, before asking the server. */
	@Test
	public void valuationFormsCheckTheirInputFirst() {
		QuickSelectActivity quick = quickValuation();
		// With nothing picked, the model tip comes first.
		quick.findViewById(R.id.button).performClick();
		assertEquals("请选择车型", tip());
		pickModel(quick, "大众", "朗逸", "2018款 1.5L 自动舒适版");
		quick.findViewById(R.id.button).performClick();
		assertEquals("请选择上牌时间", tip());
		pickDate(quick, "2019 年", "3 月");
		// Each pair is the typed mileage and the tip it gets. 30.5 is above the limit of 30
		// (10,000 km).
		String[][] mileages = { { "", "请输入行驶里程" }, { "0", "请输入正确的行驶里程（0-30万公里）" },
				{ ".", "请输入正确的行驶里程（0-30万公里）" }, { "30.5", "请填写正确的行驶里程（0-30万公里）" } };
		for (String[] mileage : mileages) {
			((TextView) quick.findViewById(R.id.editText)).setText(mileage[0]);
			quick.findViewById(R.id.button).performClick();
			assertEquals(mileage[1], tip());
		}
		// another model clears the date picked for the one before
		pickModel(quick, "丰田", "卡罗拉", "2014款 1.6L 自动GL-i");
		((TextView) quick.findViewById(R.id.editText)).setText("3");
		quick.findViewById(R.id.button).performClick();
		assertEquals("请选择上牌时间", tip());
		// a year whose month is cancelled is no date: nothing is sent
		openYears(quick);
		clickItem("2015 年");
		cancelDialog();
		// reset clears the earlier tips, so the next assert reads only what this click gives.
		ShadowToast.reset();
		quick.findViewById(R.id.button).performClick();
		assertEquals("请选择上牌时间", tip());
		// No dialog is left showing, so no request was started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		MainActivity main = valuationMenu();
		main.findViewById(R.id.button).performClick();
		assertEquals("请选择车型名称", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.txt_year).performClick();
		assertEquals("请选择品牌车型", ShadowToast.getTextOfLatestToast());
		pickModel(main, "大众", "朗逸", "2018款 1.5L 自动舒适版");
		main.findViewById(R.id.button).performClick();
		assertEquals("请选择上牌年代", ShadowToast.getTextOfLatestToast());
		pickDate(main, "2019 年", "3 月");
		main.findViewById(R.id.button).performClick();
		assertEquals("请填写行驶里程", ShadowToast.getTextOfLatestToast());
		((TextView) main.findViewById(R.id.editText)).setText("300001");
		main.findViewById(R.id.button).performClick();
		// 300001 km is one over the 300000 km limit of the older form.
		assertEquals("请填写正确的行驶里程（0-30万公里）", ShadowToast.getTextOfLatestToast());
		AppDriver.settle(200);
		// After the short wait the server must have recorded no valuation from either form.
		assertTrue(AppDriver.server.state().valuations.isEmpty());
	}

	/** A valuation reply without its price data ends the wait with a tip, on both forms. */
	@Test
	public void valuationReplyWithoutPriceDataEndsTheWait() {
		// The price-data route answers with success but without the price data.
		AppDriver.server.get("/mobile/evaluate/price-data/", r -> ApiServer.ok());
		QuickSelectActivity quick = quickValuation();
		pickModel(quick, "奥迪", "奥迪A4L", "2015款 35 TFSI 自动标准型");
		pickDate(quick, "2015 年", "6 月");
		((TextView) quick.findViewById(R.id.editText)).setText("2.5");
		quick.findViewById(R.id.button).performClick();
		AppDriver.waitTip("数据异常，请稍后重试。");
		// The tip must end the wait, which means the progress dialog is gone.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		MainActivity main = valuationMenu();
		pickModel(main, "奥迪", "奥迪A4L", "2015款 35 TFSI 自动标准型");
		pickDate(main, "2015 年", "6 月");
		((TextView) main.findViewById(R.id.editText)).setText("60000");
		ShadowToast.reset();
		main.findViewById(R.id.button).performClick();
		AppDriver.waitTip("数据异常，请稍后重试。");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The server's valuation (as the quick form asks it) follows the detail model's new price, the
	 * registration date, the mileage, the city and the intent; a model or date it can't value is
	 * refused with its message.
	 */
	@Test
	public void valuationFollowsTheCarAndItsInputs() throws Exception {
		String car = "brand=aodi&model=aodi-a4l&d_model=aodi-a4l-2015-35tfsi&month=6";
		// base is the sell price of the reference car in one city at 60000 km. Each line below
		// changes one input and checks which way the price moves.
		double base = good(car + "&year=2015&city=南京&intent=sell&mileage=60000.0");
		assertTrue(good("brand=aodi&model=aodi-a4l&d_model=aodi-a4l-2020-40tfsi&month=6"
				+ "&year=2020&city=南京&intent=sell&mileage=60000.0") > base);
		assertTrue(good(car + "&year=2016&city=南京&intent=sell&mileage=60000.0") > base);
		assertTrue(good(car + "&year=2015&city=南京&intent=sell&mileage=160000.0") < base);
		assertTrue(good(car + "&year=2015&city=上海&intent=sell&mileage=60000.0") > base);
		assertTrue(good(car + "&year=2015&city=南京&intent=buy&mileage=60000.0") > base);

		assertEquals("未找到该车型，请重新选择车型",
				ask("/mobile/evaluate/price-data/?brand=aodi&model=null&d_model=null&year=2015&month=6"));
		int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// Next year's registration lies in the future, so the server refuses it.
		assertEquals("上牌时间不能晚于当前时间", ask("/mobile/evaluate/price-data/?" + car + "&year=" + next));
	}

	// ---- helpers ----

	/** The older main screen from its launcher entry, started once the start-up data is in. */
	private static MainActivity main() {
		// MainActivity is started only after the application reports its start-up data ready.
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		// The launcher intent opens main the way the system's launcher does.
		MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)
				.setClassName(app(), MainActivity.class.getName()));
		// the start offers the newer version the meta data names; the user puts it off
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		// The negative button puts the update off, so later dialogs are not confused with it.
		update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle(50);
		return main;
	}

	/** MainActivity switched to its valuation form through the menu. */
	private static MainActivity valuationMenu() {
		MainActivity main = main();
		// menu_kbb switches main to its valuation form.
		main.findViewById(R.id.menu_kbb).performClick();
		AppDriver.settle(100);
		return main;
	}

	/** Home's quick valuation, after logging in. */
	private static QuickSelectActivity quickValuation() {
		login();
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		// Home is opened with the phone extra, as the login screen passes it.
		HomeActivity home = AppDriver.launch(new Intent(app(), HomeActivity.class).putExtra("phone", "13800000000"));
		return AppDriver.launch(clickStarts(home, R.id.guzhi_layout, QuickSelectActivity.class));
	}

	/** Values the 2015 Audi A4L registered 6/2015 on the older form; the report screen it opens. */
	private static Intent valuate(MainActivity main, String mileage) {
		pickModel(main, "奥迪", "奥迪A4L", "2015款 35 TFSI 自动标准型");
		pickDate(main, "2015 年", "6 月");
		((TextView) main.findViewById(R.id.editText)).setText(mileage);
		return clickStarts(main, R.id.button, PriceActivity.class);
	}

	/** Opens the category screen from the model row, picks brand, model and detail model, hands them back. */
	private static void pickModel(Activity screen, String brand, String model, String detail) {
		Intent request = clickStarts(screen, R.id.txt_model, CategoryActivity.class);
		CategoryActivity category = AppDriver.launch(request);
		ListView list = (ListView) category.findViewById(R.id.category_list);
		clickRow(list, brand);
		clickRow(list, model);
		clickRow(list, detail);
		// Picking a detail model must finish the category screen, which leaves a result to hand
		// back.
		assertTrue(category.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
	}

	/** Picks a city on the A-Z list and hands it back. */
	private static void pickCity(Intent request, Activity screen, String name) {
		CityListActivity cities = AppDriver.launch(request);
		clickRow((ListView) cities.findViewById(R.id.city_listview), name);
		assertTrue(cities.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
	}

	/** Taps the date row, then the year and the month in the dialogs it opens. */
	private static void pickDate(Activity screen, String year, String month) {
		openYears(screen);
		clickItem(year);
		clickItem(month);
	}

	/** Taps the date row until the year list (loaded for the model) shows. */
	private static void openYears(Activity screen) {
		// Each poll clicks the date row again, because the year list only opens once the model's
		// years have loaded. The wait ends when a dialog with a list shows.
		assertTrue("no year list", AppDriver.waitFor(() -> {
			screen.findViewById(R.id.txt_year).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getListView() != null;
		}));
	}

	/** Taps the 取消 button of the dialog showing. */
	private static void cancelDialog() {
		// Cancelling the open dialog is how tests leave a year without a month.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle(50);
	}

	/** The live dispatcher threads of the image loaders' request queues. */
	private static int volleyThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only live Volley dispatcher threads are counted, whichever queue they belong to.
			if (t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)) {
				n++;
			}
		}
		return n;
	}

	/** The items of the dialog showing. */
	private static List<String> items() {
		List<String> out = new ArrayList<String>();
		// The items are read through the shadow of the newest dialog.
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
			out.add(item.toString());
		}
		return out;
	}

	private static JSONObject last(List<JSONObject> list) {
		// Valuations are recorded in order, so the last entry is the most recent request.
		return list.get(list.size() - 1);
	}

	/** A price in yuan as the report shows it, in 10,000 yuan. */
	private static String wan(int yuan) {
		// Divides by 10000 and keeps two decimals, so 65700 gives ￥6.57万元.
		return "￥" + new DecimalFormat("0.00").format((float) yuan / 10000) + "万元";
	}

	/** The yuan of a shown price like ￥6.57万元 (to the 100 yuan shown). */
	private static int yuan(String shown) {
		// Reverses wan: ￥6.57万元 gives 6.57 × 10000 = 65700. Rounding removes the floating-point
		// error.
		return (int) Math.round(Double.parseDouble(shown.replace("￥", "").replace("万元", "")) * 10000);
	}

	/** The good-condition price (10,000 yuan) the server gives for these valuation parameters. */
	private static double good(String params) throws Exception {
		String reply = ask("/mobile/evaluate/price-data/?" + params);
		// Reads good_price from the price_data object in the server's reply.
		return new JSONObject(reply).getJSONObject("price_data").getDouble("good_price");
	}

	/** Asks the server through the app's own transport: the reply, or the error message. */
	private static String ask(String url) {
		// A one-element array lets the anonymous listener hand its answer back. null means no
		// answer yet.
		final String[] out = {null};
		new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
			@Override
			public void onDataJsonUpdate(JSONObject json) {
				out[0] = json.toString();
			}

			@Override
			public void onDataJsonError(String message) {
				// An error message is returned in place of a reply, so callers compare it
				// directly.
				out[0] = message;
			}
		}).requestData(url, "get");
		// The answer comes on the app's network path, so the test waits until one of the two
		// callbacks has run.
		assertTrue(AppDriver.waitFor(() -> out[0] != null));
		return out[0];
	}
}
