/*
 * Runs the dealer's auction scenarios end to end. Each test starts a new ApiServer, logs in and
 * opens Home through the helpers at the bottom, then drives the recommended, followed and bid-on
 * car lists and their detail and bid screens by clicks. It checks what the rows, buttons and tips
 * show. Countdowns are checked by moving the main looper's clock with AppDriver.runFor and reading
 * a row's HH:MM:SS through secondsLeft. Results between screens are handed back by hand with
 * receiveResult, since each screen is built on its own.
 */
package com.vallerio.gongpingjia;

import static com.vallerio.gongpingjia.AppDriver.app;
import static com.vallerio.gongpingjia.AppDriver.list;
import static com.vallerio.gongpingjia.AppDriver.rowText;
import static com.vallerio.gongpingjia.AppDriver.text;
import static com.vallerio.gongpingjia.AppDriver.type;
import static com.vallerio.gongpingjia.AppDriver.waitTip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.detail.CarPriceBottomDialogActivity;
import com.vallerio.gongpingjia.activity.detail.ImageGallery;
import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.activity.driverassistant.InsuranceActivity;
import com.vallerio.gongpingjia.activity.driverassistant.LicenceResultActivity;
import com.vallerio.gongpingjia.activity.main.CarFilterActivity;
import com.vallerio.gongpingjia.activity.main.MainActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarCollectActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarHasActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.activity.price.PriceActivity;
import com.vallerio.gongpingjia.activity.search.CityActivity;
import com.vallerio.gongpingjia.data.LicenceRecordData;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The dealer's auction jobs (J21-J26), run from Home against the stand-in server. The seeded
 * appraiser sees twelve recommended cars: 1 and 2 under way, 3, 12 and 4 soon, 5 and 6 later, 7 to
 * 11 over; his bid on 7 was accepted, on 8 beaten, on 9 dealt, and 12 has his entrusted bid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AuctionJobsTest {
	/**
	 * Car titles as the rows show them; row matching and detailOf compare them with the start of a
	 * row's text.
	 */
	private static final String LANGYI = "朗逸 2013款 1.6L 手动舒适版";
	private static final String KALUOLA = "卡罗拉 2014款 1.6L 自动GL-i";
	private static final String BAOMA = "宝马3系 2014款 320Li 时尚型";
	private static final String KAIMEIRUI = "凯美瑞 2015款 2.0G 豪华版";
	private static final String PASATE = "帕萨特 2016款 1.8TSI DSG 尊荣版";
	private static final String SIYU = "思域 2016款 1.5T 自动豪华版";

	/**
	 * Each test gets its own server, which is stopped after it.
	 */
	@Before
	public void startServer() {
		AppDriver.startServer();
	}

	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	/** J21: the list counts down, keeps counting after a car's detail, pages and refreshes. */
	@Test
	public void recommendedCarsCountDownPageAndRefresh() {
		// The first page holds 10 of the 12 cars, so 10 rows means page 1 has been shown.
		Intent open = clickStarts(home(), R.id.recommend_layout, RecmdCarActivity.class);
		// Built through a controller rather than AppDriver.launch, so the test can pause, stop and
		// restart the screen below.
		ActivityController<RecmdCarActivity> screen = Robolectric.buildActivity(RecmdCarActivity.class, open).setup();
		RecmdCarActivity list = screen.get();
		assertTrue(until(() -> rows(list) == 10));
		// running auctions first, each counting down to its end; coming ones show their start
		assertTrue(row(list, 0).startsWith(KALUOLA + " | 2015年3月上牌 | 7.2 万公里 | 00:"));
		assertTrue(row(list, 1).startsWith(LANGYI));
		assertTrue(row(list, 2).matches(BAOMA + " .* \\d\\d时\\d\\d分 开始"));
		AppDriver.runFor(1000);
		// secondsLeft reads "00:39:05" as 0*3600 + 39*60 + 5 = 2345.
		long left = secondsLeft(list, 1);
		// a running auction counts down to its end, at most the 40 minutes it had left at the server's start
		assertTrue("left " + left, left > 0 && left <= 40 * 60);
		AppDriver.runFor(3000);
		// Three seconds of looper time must take three seconds off, give or take one for a tick
		// boundary.
		assertTrue(Math.abs(left - 3 - secondsLeft(list, 1)) <= 1);

		// to the car's detail and back: the countdown goes on, less the time away (60 s, then a
		// tick at the return and one a second later)
		clickRow(list, 1);
		Intent detail = AppDriver.nextStarted(1000);
		assertEquals(RecmdCarDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("car_id"));
		long before = secondsLeft(list, 1);
		// The screen is stopped while the detail would be in front; its ticks must resume after
		// the restart.
		screen.pause().stop();
		AppDriver.runFor(60000);
		screen.restart().start().resume();
		AppDriver.runFor(1500);
		long back = secondsLeft(list, 1);
		// For example, 2000 s shown before leaves 1938 ± 1 after the return.
		assertTrue(back + " after " + before, Math.abs(before - 62 - back) <= 1);
		AppDriver.runFor(3000);
		assertTrue(Math.abs(back - 3 - secondsLeft(list, 1)) <= 1);

		// the end of the list loads page 2, and a refresh starts again from page 1
		scrollToEnd(list);
		assertTrue(until(() -> rows(list) == 12));
		// Tapping rec_layout reloads from page 1, as the drop back to 10 rows shows. The list's
		// own count must match its adapter's.
		list.findViewById(R.id.rec_layout).performClick();
		ListView shown = list(list, R.id.list);
		assertEquals(shown.getAdapter().getCount(), shown.getCount());
		assertTrue(until(() -> rows(list) == 10));
		scrollToEnd(list);
		assertTrue(until(() -> rows(list) == 12));
		scrollToEnd(list);
		// An end reached after all 12 rows goes past the last page and shows this tip.
		waitTip("没有更多了");
	}

	/** J21: a first page that comes after the first tick still counts down. */
	@Test
	public void lateFirstPageCountsDown() {
		Intent open = clickStarts(home(), R.id.recommend_layout, RecmdCarActivity.class);
		RecmdCarActivity list;
		synchronized (AppDriver.server.state()) {
			// the server holds the reply until the list's first tick has passed
			list = Robolectric.buildActivity(RecmdCarActivity.class, open).setup().get();
			// 3000 ms of app time runs the list's first ticks with no rows; the reply only lands
			// once the lock is released.
			AppDriver.runFor(3000);
		}
		assertTrue(until(() -> rows(list) == 10));
		// Ticks after the late page must still move the rows' countdowns.
		AppDriver.runFor(2000);
		long left = secondsLeft(list, 1);
		AppDriver.runFor(3000);
		assertTrue(left + " then " + secondsLeft(list, 1), Math.abs(left - 3 - secondsLeft(list, 1)) <= 1);
	}

	/** J21, J23, J26: an auction six hours off counts down past the two-hour line to its bidding. */
	@Test
	public void comingAuctionCountsDownToItsBidding() {
		HomeActivity home = home();
		RecmdCarActivity list = open(home, R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));
		RecmdCarDetailActivity siyu = detailOf(list, SIYU);
		// The 思域 has not started, so its button offers an entrusted bid.
		assertEquals("委托出价", text(siyu, R.id.do_price_btn));
		// The follow icon shows once the detail has loaded.
		assertTrue(until(() -> siyu.findViewById(R.id.atten_iv).getVisibility() == View.VISIBLE));
		siyu.findViewById(R.id.atten_iv).performClick();
		waitTip("关注成功");
		RecmdCarCollectActivity followed = open(home, R.id.collect_layout, RecmdCarCollectActivity.class);
		assertTrue(until(() -> all(followed).contains(SIYU)));

		// 6 h 20 min, 22,800,000 ms of app time, carries the six-hour wait past the start while
		// both lists and the detail stay open.
		AppDriver.runFor(6 * 3600 * 1000L + 20 * 60 * 1000L);
		// (?s) lets .* span rows; the 思域's row must end in a countdown under one hour.
		String bidding = "(?s).*" + SIYU + "[^\\n]* \\| 00:\\d\\d:\\d\\d\\n.*";
		assertTrue(all(list), all(list).matches(bidding));
		assertTrue(all(followed), all(followed).matches(bidding));
		assertEquals("我要出价", text(siyu, R.id.do_price_btn));
	}

	/** J21: the older main screen's push opens the list without extras, and it loads. */
	@Test
	public void listOpenedWithoutExtrasLoads() {
		home();
		// The push's customContent JSON names new_car_source, which makes MainActivity start the
		// list without the extras Home adds.
		MainActivity main = AppDriver.launch(new Intent(app(), MainActivity.class)
				.putExtra("customContent", "{\"activity\":\"new_car_source\"}"));
		RecmdCarActivity list = AppDriver.launch(started(RecmdCarActivity.class));
		assertNotNull(main);
		assertTrue(until(() -> rows(list) == 10));
	}

	/** J22: brand, date and unread filters reach the server and narrow the list. */
	@Test
	public void filtersNarrowTheList() {
		RecmdCarActivity list = open(home(), R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));

		// brand: 大众 has the two 朗逸 and the 帕萨特
		Intent pick = clickStarts(list, R.id.car_fliter_brand, CategoryActivity.class);
		// isNotNeedModel asks CategoryActivity for a brand only.
		assertTrue(pick.getBooleanExtra("isNotNeedModel", false));
		CategoryActivity category = AppDriver.launch(pick);
		AppDriver.clickRow((ListView) category.findViewById(R.id.category_list), "大众");
		// The pick is handed back by hand with the category screen's result code and intent, as
		// the system would when it finished.
		shadowOf(list).receiveResult(pick, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertTrue(until(() -> rows(list) == 3));
		assertEquals("大众", ((TextView) list.findViewById(R.id.car_fliter_brand)).getText().toString());
		assertTrue(all(list).contains(LANGYI) && all(list).contains(PASATE) && all(list).contains("朗逸 2018款"));

		// unread: the opened 朗逸 2018款 (car 10) goes
		((CheckBox) list.findViewById(R.id.car_fliter_unread)).setChecked(true);
		// Changing the box reloads the list, so the wait covers the new reply.
		assertTrue(until(() -> rows(list) == 2));
		assertFalse(all(list).contains("朗逸 2018款"));

		// date: the auctions of the day the 朗逸 (started 20 minutes ago) started; the 帕萨特 starts a day later
		Calendar day = Calendar.getInstance();
		// Now, cut to the minute, less 20 minutes. At 00:10:42 that is 23:50 the day before, so
		// the date follows the 朗逸's start even near midnight.
		day.setTimeInMillis(System.currentTimeMillis() / 60000 * 60000 - 20 * 60000);
		list.findViewById(R.id.car_fliter_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, as updateDate expects.
		date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> rows(list) == 1));
		assertTrue(all(list).contains(LANGYI));
		// The button shows the chosen day as month-day without leading zeros, e.g. 3-5.
		assertEquals(new SimpleDateFormat("M-d").format(day.getTime()),
				((TextView) list.findViewById(R.id.car_fliter_date)).getText().toString());
	}

	/** J22: buy-car conditions are set, listed and cancelled. */
	@Test
	public void buyCarConditionsAreKept() {
		RecmdCarActivity list = open(home(), R.id.recommend_layout, RecmdCarActivity.class);
		CarFilterActivity filter = open(list, R.id.filterButton, CarFilterActivity.class);
		ListView kept = (ListView) filter.findViewById(R.id.conditionListView);
		assertTrue(until(() -> kept.getAdapter().getCount() > 0));
		// Whatever conditions the server already lists are counted, and the new ones are then
		// checked at indexes before and before + 1.
		int before = kept.getAdapter().getCount();

		// without a place the app asks for one
		filter.findViewById(R.id.filterLocation).performClick();
		// The first tap on the place button starts no screen; the later tap at clickStarts opens
		// the city picker.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		filter.findViewById(R.id.filterAdd).performClick();
		waitTip("请选择区域");

		Intent where = clickStarts(filter, R.id.filterLocation, CityActivity.class);
		CityActivity cities = AppDriver.launch(where);
		ExpandableListView groups = (ExpandableListView) cities.findViewById(R.id.expandedList);
		// Picks the sixth group's second city, which the condition text below shows as 江苏 南京.
		groups.expandGroup(5);
		groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 1)), 0);
		shadowOf(filter).receiveResult(where, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		filter.findViewById(R.id.filterYear).performClick();
		PopupWindow years = shadowOf(app()).getLatestPopupWindow();
		// Confirming the year picker untouched keeps its preset range, shown as 2011-2014年.
		years.getContentView().findViewById(R.id.complete).performClick();
		filter.findViewById(R.id.filterAdd).performClick();
		assertTrue(until(() -> kept.getAdapter().getCount() == before + 1));
		assertEquals("江苏 南京 不限品牌 2011-2014年", condition(kept, before));
		waitTip("添加成功");
		// the next condition, with only a place, doesn't carry the years
		shadowOf(filter).receiveResult(where, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		filter.findViewById(R.id.filterAdd).performClick();
		assertTrue(until(() -> kept.getAdapter().getCount() == before + 2));
		assertEquals("江苏 南京 不限品牌", condition(kept, before + 1));
		// after an add, one tap opens a picker again
		filter.findViewById(R.id.filterYear).performClick();
		assertTrue(years.isShowing());
		years.dismiss();
		// The place button too must open its picker again after an add.
		clickStarts(filter, R.id.filterLocation, CityActivity.class);

		// the list read again holds them; a delete cancels one on the server
		CarFilterActivity again = open(list, R.id.filterButton, CarFilterActivity.class);
		ListView reread = (ListView) again.findViewById(R.id.conditionListView);
		assertTrue(until(() -> reread.getAdapter().getCount() == before + 2));
		assertEquals("江苏 南京 不限品牌 2011-2014年", condition(reread, before));
		// The delete button on the first added row sends the cancel.
		reread.getAdapter().getView(before, null, reread).findViewById(R.id.deleteButton).performClick();
		waitTip("已取消");
		CarFilterActivity third = open(list, R.id.filterButton, CarFilterActivity.class);
		ListView last = (ListView) third.findViewById(R.id.conditionListView);
		// A third read shows one condition fewer.
		assertTrue(until(() -> last.getAdapter().getCount() == before + 1));
	}

	/** J23: follow a car from its detail, see it among the followed cars, unfollow it there. */
	@Test
	public void followListAndUnfollow() throws Exception {
		HomeActivity home = home();
		RecmdCarActivity list = open(home, R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));
		clickRow(list, 0);
		RecmdCarDetailActivity detail = AppDriver.launch(started(RecmdCarDetailActivity.class));
		assertTrue(until(() -> detail.findViewById(R.id.atten_iv).getVisibility() == View.VISIBLE));
		detail.findViewById(R.id.atten_iv).performClick();
		waitTip("关注成功");

		RecmdCarCollectActivity followed = open(home, R.id.collect_layout, RecmdCarCollectActivity.class);
		// Five followed rows, including the 卡罗拉 just followed.
		assertTrue(until(() -> rows(followed) == 5));
		assertTrue(row(followed, 0).startsWith(KALUOLA));
		// A running car ends its row with an HH:MM:SS countdown under an hour.
		assertTrue(row(followed, 0).matches(".* \\| 00:\\d\\d:\\d\\d"));
		// A car whose bid was accepted shows the owner's number in place of a countdown.
		assertTrue(all(followed).contains(KAIMEIRUI + " | 2015年8月上牌 | 9.1 万公里 | 13912340007"));
		AppDriver.runFor(3000);
		long left = secondsLeft(followed, 0);
		AppDriver.runFor(30000);

		// the favourites' reader of the same list gets the same rows
		final int[] pages = {0};
		final JSONArray[] got = {null};
		new UserManager(app()).GetUserCollectionList("1", new UserManager.OnGetUserCollectionListResponse() {
			@Override
			public void onGetListSucess(int page_count, JSONArray array) {
				pages[0] = page_count;
				got[0] = array;
			}

			@Override
			public void onGetListError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		assertTrue(AppDriver.waitFor(() -> got[0] != null));
		// One page of five rows, with the 卡罗拉 (car 2) first, as the screen shows.
		assertEquals(1, pages[0]);
		assertEquals(5, got[0].length());
		assertEquals(2, got[0].getJSONObject(0).getInt("car_id"));

		// edit, delete the first row, confirm
		followed.findViewById(R.id.edit_list_txt).performClick();
		// Edit mode shows each row's delete_layout, so the rows are drawn again.
		assertTrue(until(() -> rowView(followed, 0).findViewById(R.id.delete_layout).getVisibility() == View.VISIBLE));
		// the rows drawn again keep counting down
		AppDriver.runFor(1000);
		// left was read after 3 s; then 30 s and 1 s passed, so it must be 31 less, ± 1.
		assertTrue(left + " then " + secondsLeft(followed, 0), Math.abs(left - 31 - secondsLeft(followed, 0)) <= 1);
		rowView(followed, 0).findViewById(R.id.delete_layout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定取消关注吗？", ((TextView) confirm.findViewById(R.id.tips_txt)).getText().toString());
		// Confirming unfollows on the server: the open list and a fresh read both drop to 4 rows.
		confirm.findViewById(R.id.yes_btn).performClick();
		assertTrue(until(() -> rows(followed) == 4));
		assertFalse(all(followed).contains(KALUOLA));
		RecmdCarCollectActivity reread = open(home, R.id.collect_layout, RecmdCarCollectActivity.class);
		assertTrue(until(() -> rows(reread) == 4));
		assertFalse(all(reread).contains(KALUOLA));
	}

	/** J24: a bid with a note, an entrusted bid, and the deal price of an accepted bid. */
	@Test
	public void bidNoteEntrustedBidAndDealPrice() {
		HomeActivity home = home();
		RecmdCarActivity list = open(home, R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));

		// bid on the running 朗逸 (car 1), then leave a note
		RecmdCarDetailActivity langyi = detailOf(list, LANGYI);
		assertEquals("我要出价", text(langyi, R.id.do_price_btn));
		Intent ask = clickStarts(langyi, R.id.do_price_btn, CarPriceBottomDialogActivity.class);
		// isEntrust is false because the auction is running, so the bid goes straight to the
		// owner.
		assertFalse(ask.getBooleanExtra("isEntrust", true));
		CarPriceBottomDialogActivity bid = AppDriver.launch(ask);
		assertEquals("出价过低车主可能不会和你联系哦", text(bid, R.id.title_txt));
		// Prices are in 万, so 6.8 shows as ￥6.8万.
		type(bid, R.id.price_txt, "6.8");
		bid.findViewById(R.id.price_btn).performClick();
		assertTrue(until(() -> "出价成功！".equals(text(bid, R.id.title_txt))));
		type(bid, R.id.desc_txt, "明天上午来看车");
		bid.findViewById(R.id.desc_btn).performClick();
		waitTip("留言成功，请耐心等待车主回复。");
		// Sending the note closes the bid window; its result is then handed back to the detail by
		// hand.
		assertTrue(bid.isFinishing());
		shadowOf(langyi).receiveResult(ask, shadowOf(bid).getResultCode(), shadowOf(bid).getResultIntent());
		assertEquals("已出价", text(langyi, R.id.bottom_layout_1_txt_2));
		assertEquals("￥6.8万", text(langyi, R.id.bottom_layout_2_txt_2));
		RecmdCarDetailActivity reopened = detailOf(list, LANGYI);
		// A detail opened again reads the bid from the server and shows two decimals.
		assertEquals("￥6.80万", text(reopened, R.id.bottom_layout_2_txt_2));

		// the 宝马 (car 3) has not started: the bid is an entrusted one
		RecmdCarDetailActivity baoma = detailOf(list, BAOMA);
		assertEquals("委托出价", text(baoma, R.id.do_price_btn));
		Intent entrust = clickStarts(baoma, R.id.do_price_btn, CarPriceBottomDialogActivity.class);
		assertTrue(entrust.getBooleanExtra("isEntrust", false));
		CarPriceBottomDialogActivity early = AppDriver.launch(entrust);
		assertEquals("您的出价将在竞拍开始时发送给车主", text(early, R.id.title_txt));
		type(early, R.id.price_txt, "21");
		early.findViewById(R.id.price_btn).performClick();
		assertTrue(until(() -> "出价成功！".equals(text(early, R.id.title_txt))));
		// Closing the window after an entrusted bid still returns a result that updates the
		// detail.
		early.findViewById(R.id.close_iv).performClick();
		shadowOf(baoma).receiveResult(entrust, shadowOf(early).getResultCode(), shadowOf(early).getResultIntent());
		assertEquals("￥21万", text(baoma, R.id.bottom_layout_2_txt_2));

		// the accepted 凯美瑞 (car 7): submit the deal price
		RecmdCarDetailActivity kaimeirui = detailOf(list, KAIMEIRUI);
		assertEquals("提交成交价", text(kaimeirui, R.id.bottom_layout_1_txt_2));
		// With an accepted bid, the first bottom button opens the deal-price dialog.
		kaimeirui.findViewById(R.id.bottom_layout_1).performClick();
		Dialog deal = ShadowDialog.getLatestDialog();
		((TextView) deal.findViewById(R.id.price_txt)).setText("4.5");
		deal.findViewById(R.id.yes_btn).performClick();
		// Waits for a second, newer dialog with a tips_txt: the confirmation shown once the deal
		// price is sent.
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != deal && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tips_txt) != null));
		Dialog sent = ShadowDialog.getLatestDialog();
		assertEquals("成交价已提交，待车主确认。", ((TextView) sent.findViewById(R.id.tips_txt)).getText().toString());
		sent.findViewById(R.id.yes_btn).performClick();
		AppDriver.settle(50);
		// Closing the confirmation marks the deal ended and shows the price; a fresh detail shows
		// it with two decimals.
		assertEquals("交易结束", text(kaimeirui, R.id.bottom_layout_1_txt_2));
		assertEquals("￥4.5万", text(kaimeirui, R.id.bottom_layout_3_txt_2));
		RecmdCarDetailActivity dealt = detailOf(list, KAIMEIRUI);
		assertEquals("￥4.50万", text(dealt, R.id.bottom_layout_3_txt_2));
	}

	/** J24: the bid window's and the deal dialog's own checks show their tips. */
	@Test
	public void priceAndNoteChecksShowTheirTips() {
		RecmdCarActivity list = open(home(), R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));
		RecmdCarDetailActivity langyi = detailOf(list, LANGYI);
		CarPriceBottomDialogActivity bid = AppDriver.launch(
				clickStarts(langyi, R.id.do_price_btn, CarPriceBottomDialogActivity.class));
		// The price button starts disabled while the field is empty.
		assertFalse(bid.findViewById(R.id.price_btn).isEnabled());
		type(bid, R.id.price_txt, "  ");
		bid.findViewById(R.id.price_btn).performClick();
		waitTip("价格不能为空");
		type(bid, R.id.price_txt, "0.00");
		bid.findViewById(R.id.price_btn).performClick();
		waitTip("价格必须大于0");
		type(bid, R.id.price_txt, ".");
		bid.findViewById(R.id.price_btn).performClick();
		waitTip("价格格式不正确");
		type(bid, R.id.price_txt, "5");
		bid.findViewById(R.id.price_btn).performClick();
		// 5 passes every check and is accepted.
		assertTrue(until(() -> "出价成功！".equals(text(bid, R.id.title_txt))));
		type(bid, R.id.desc_txt, " ");
		bid.findViewById(R.id.desc_btn).performClick();
		waitTip("留言不能为空");
		// A blank note keeps the window open.
		assertFalse(bid.isFinishing());

		// an ended auction takes no bid; the deal dialog checks its price too
		RecmdCarDetailActivity kaimeirui = detailOf(list, KAIMEIRUI);
		kaimeirui.findViewById(R.id.bottom_layout_1).performClick();
		Dialog deal = ShadowDialog.getLatestDialog();
		deal.findViewById(R.id.yes_btn).performClick();
		// The deal dialog's three price checks are read straight from ShadowToast.
		assertEquals("价格不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) deal.findViewById(R.id.price_txt)).setText("0");
		deal.findViewById(R.id.yes_btn).performClick();
		assertEquals("价格必须大于0", ShadowToast.getTextOfLatestToast());
		((TextView) deal.findViewById(R.id.price_txt)).setText(".");
		deal.findViewById(R.id.yes_btn).performClick();
		assertEquals("价格格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(deal.isShowing());
		RecmdCarDetailActivity expired = detailOf(list, "朗逸 2018款 1.5L 自动舒适版");
		// An expired car's button reads 已过期 and opens no bid window.
		assertEquals("已过期", text(expired, R.id.do_price_btn));
		expired.findViewById(R.id.do_price_btn).performClick();
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	/** J23, J26: a followed list or a car's detail, once closed, counts down no more. */
	@Test
	public void closedScreensStopCountingDown() {
		HomeActivity home = home();
		ActivityController<RecmdCarCollectActivity> followed = Robolectric.buildActivity(RecmdCarCollectActivity.class,
				clickStarts(home, R.id.collect_layout, RecmdCarCollectActivity.class)).setup();
		// Four followed cars here, since this test follows nothing.
		assertTrue(until(() -> rows(followed.get()) == 4));
		AppDriver.runFor(3000);
		View row = rowView(followed.get(), 0);
		String shown = rowText(row);
		// The 朗逸 is the first followed row and is counting down.
		assertTrue(shown, shown.matches(LANGYI + " .* \\| 00:\\d\\d:\\d\\d"));
		// Once destroyed, the screen must stop ticking: the same row view keeps the same text
		// after 3 s.
		followed.pause().stop().destroy();
		AppDriver.runFor(3000);
		assertEquals(shown, rowText(row));

		RecmdCarActivity list = open(home, R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));
		clickRow(list, 1);
		ActivityController<RecmdCarDetailActivity> detail = Robolectric.buildActivity(RecmdCarDetailActivity.class,
				started(RecmdCarDetailActivity.class)).setup();
		// scroll_view shows once the detail has loaded.
		assertTrue(until(() -> detail.get().findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
		AppDriver.runFor(2000);
		String left = text(detail.get(), R.id.time_txt);
		assertTrue(left, left.matches("00:\\d\\d:\\d\\d"));
		detail.pause().stop().destroy();
		AppDriver.runFor(3000);
		// time_txt keeps its value after the detail is destroyed.
		assertEquals(left, text(detail.get(), R.id.time_txt));
	}

	/** J25: the cars bid on, accepted ones on the first tab and the others on the second. */
	@Test
	public void bidCarsTabs() {
		// Home asks for the unread ones: the accepted 凯美瑞, not opened since; the tab itself shows all
		RecmdCarHasActivity has = open(home(), R.id.rec_price_layout, RecmdCarHasActivity.class);
		assertTrue(until(() -> rows(has) == 1));
		// The accepted car's row ends with the owner's number.
		assertEquals(KAIMEIRUI + " | 2015年8月上牌 | 9.1 万公里 | 13912340007", row(has, 0));
		// rec_layout switches to the tab that shows all accepted cars: 2 rows.
		has.findViewById(R.id.rec_layout).performClick();
		ListView shown = list(has, R.id.list);
		assertEquals(shown.getAdapter().getCount(), shown.getCount());
		assertTrue(until(() -> rows(has) == 2));
		assertEquals(KAIMEIRUI + " | 2015年8月上牌 | 9.1 万公里 | 13912340007", row(has, 0));
		// An ended deal shows its deal price in place of the number.
		assertEquals("英朗 2015款 GT 1.6L 自动进取型 | 2016年6月上牌 | 7 万公里 | 成交价3.00 万", row(has, 1));

		// the second tab asks for unread cars only, and both were opened; unticking 只看未读 shows them
		has.findViewById(R.id.do_rec_layout).performClick();
		assertTrue(until(() -> has.findViewById(R.id.no_message).getVisibility() == View.VISIBLE));
		CheckBox unread = (CheckBox) has.findViewById(R.id.car_fliter_unread);
		unread.setChecked(true);
		PullToRefreshListView refresh = (PullToRefreshListView) has.findViewById(R.id.list);
		// Waits for the reload that the tick started to finish before unticking, so the rows read
		// come from the second reload.
		assertTrue(until(() -> !refresh.isRefreshing()));
		unread.setChecked(false);
		assertTrue(until(() -> all(has).contains("奥迪A4L 2020款")));
		assertEquals(2, rows(has));
		// The number on this tab is shown masked.
		assertEquals("奥迪A4L 2020款 40 TFSI 时尚动感型 | 2021年3月上牌 | 3.1 万公里 | 139****0012", row(has, 0));
		assertEquals("奥迪A4L 2015款 35 TFSI 自动标准型 | 2016年4月上牌 | 8.3 万公里 | 成交价7.50 万", row(has, 1));

		// the date: the day of the 2015款's auction, 25 hours ago, then 不限日期
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MINUTE, -1500);
		has.findViewById(R.id.car_fliter_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> rows(has) == 1));
		assertTrue(row(has, 0).startsWith("奥迪A4L 2015款"));
		has.findViewById(R.id.car_fliter_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(until(() -> rows(has) == 2));

		// the brand filter reaches this list too
		Intent pick = clickStarts(has, R.id.car_fliter_brand, CategoryActivity.class);
		CategoryActivity category = AppDriver.launch(pick);
		AppDriver.clickRow((ListView) category.findViewById(R.id.category_list), "丰田");
		shadowOf(has).receiveResult(pick, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		// 丰田 matches neither Audi on this tab. Switching tabs keeps the brand and leaves only the
		// 凯美瑞.
		assertTrue(until(() -> rows(has) == 0));
		has.findViewById(R.id.rec_layout).performClick();
		assertTrue(until(() -> rows(has) == 1));
		assertTrue(row(has, 0).startsWith(KAIMEIRUI));
	}

	/**
	 * J21, J23, J25: the end of a list whose first page failed shows no loading row; each list
	 * shows the rows before a broken one and pages on past a failed, a broken and an empty page.
	 */
	@Test
	public void dealerListsPagePastFailedBrokenAndEmptyPages() throws Exception {
		home();
		// Page 1 of the recommended list, used as row material for every list's pages.
		JSONObject real = AppDriver.reply("/appraiserapi/re-car/?page=1");
		String[] paths = {"/appraiserapi/re-car/", "/appraiserapi/user/collection/", "/appraiserapi/user/re-cars/"};
		Class<?>[] screens = {RecmdCarActivity.class, RecmdCarCollectActivity.class, RecmdCarHasActivity.class};
		// The same page sequence is played on all three lists.
		for (int s = 0; s < 3; s++) {
			Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
			pages.put("1", null);
			List<String> asked = AppDriver.serve(paths[s], "car_list", pages);
			// unread false makes each screen ask for all cars.
			Activity a = AppDriver.launch(new Intent(app(), screens[s]).putExtra("unread", false));
			View loading = a.findViewById(R.id.loadingLayout);
			// page 1 fails: the end of the list asks nothing and shows no loading row
			waitTip("服务器繁忙");
			scrollToEnd(a);
			assertFalse(screens[s].getSimpleName(), loading.getVisibility() == View.VISIBLE);
			// a pull brings a broken page 1: its first 3 rows, and paging goes on
			pages.put("1", AppDriver.page(real, "car_list", 4, "condition"));
			AppDriver.pull(a, R.id.list);
			assertTrue(until(() -> rows(a) == 3));
			// a failed page 2 is asked again; after a broken page 3 comes page 4, empty and asked again
			pages.put("2", null);
			scrollToEnd(a);
			// The third ask is the failed page 2; after it, the loading row goes away.
			assertTrue(until(() -> asked.size() == 3 && loading.getVisibility() != View.VISIBLE));
			pages.put("2", AppDriver.page(real, "car_list", 2, null));
			scrollToEnd(a);
			// Page 2 now gives 2 good rows: 3 + 2 = 5.
			assertTrue(until(() -> rows(a) == 5));
			pages.put("3", AppDriver.page(real, "car_list", 2, "condition"));
			scrollToEnd(a);
			// Page 3's second row lacks condition, so only one row is added: 6.
			assertTrue(until(() -> rows(a) == 6));
			scrollToEnd(a);
			assertTrue(until(() -> asked.size() == 6 && loading.getVisibility() != View.VISIBLE));
			scrollToEnd(a);
			assertTrue(until(() -> asked.size() == 7 && loading.getVisibility() != View.VISIBLE));
			// Page 4 is missing from the map and served empty, and each end asks for it again, so
			// the asks run 1, 1, 2, 2, 3, 4, 4.
			assertEquals(Arrays.asList("1", "1", "2", "2", "3", "4", "4"), asked);
		}
	}

	/** J26: photos, valuation report, violation and insurance checks, and calling the owner. */
	@Test
	public void detailPhotosReportChecksAndCall() throws Exception {
		RecmdCarActivity list = open(home(), R.id.recommend_layout, RecmdCarActivity.class);
		assertTrue(until(() -> rows(list) == 10));
		RecmdCarDetailActivity langyi = detailOf(list, LANGYI);
		// 8.6万公里 is 86,000 km, the figure the report gets below.
		assertEquals("8.6万公里", text(langyi, R.id.mile));
		// Three dots in the pager guide, one per photo; the gallery receives all three URLs.
		assertEquals(3, ((ViewGroup) langyi.findViewById(R.id.flyPagerGuidLayout)).getChildCount());
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) langyi.findViewById(R.id.guidePages);
		pages.getChildAt(0).performClick();
		Intent gallery = started(ImageGallery.class);
		assertEquals(3, gallery.getStringArrayExtra("imgurls").length);

		// the valuation report is worked out for the car's own 86,000 km
		langyi.findViewById(R.id.look_guzhi_layout).performClick();
		Intent report = started(PriceActivity.class);
		assertEquals("86000", new JSONObject(report.getStringExtra("jsonData")).getString("mileage"));
		// The report intent carries the mileage twice: in km inside jsonData and in 万 as mile.
		assertEquals("8.6", report.getStringExtra("mile"));

		// violations of the car's own plate; insurance by its VIN and engine number
		langyi.findViewById(R.id.goLicence_btn).performClick();
		Intent violations = started(LicenceResultActivity.class);
		LicenceRecordData record = (LicenceRecordData) violations.getSerializableExtra("LicenceRecordData");
		assertEquals("苏A12345", record.getPlateNumber());
		assertTrue(record.getCount() > 0);
		langyi.findViewById(R.id.goInsurance_btn).performClick();
		Intent insurance = started(InsuranceActivity.class);
		assertEquals("104721", insurance.getStringExtra("vin"));
		assertEquals("183921", insurance.getStringExtra("engine"));

		// before a bid is accepted the owner cannot be called; after, his number is dialled
		langyi.findViewById(R.id.bottom_layout_3).performClick();
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		RecmdCarDetailActivity kaimeirui = detailOf(list, KAIMEIRUI);
		assertEquals("13912340007", text(kaimeirui, R.id.bottom_layout_3_txt_2));
		kaimeirui.findViewById(R.id.bottom_layout_3).performClick();
		Intent call = shadowOf(app()).getNextStartedActivity();
		// ACTION_DIAL opens the dialler with the number filled in; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13912340007", call.getDataString());

		// a car with neither plate nor VIN offers no checks
		RecmdCarDetailActivity kaluola = detailOf(list, KALUOLA);
		assertEquals(View.GONE, kaluola.findViewById(R.id.insurance_layout).getVisibility());
	}

	// ---- helpers ----

	/** Logs in through the app's own account code and opens Home as the login screen does. */
	private static HomeActivity home() {
		HomeActivity home = AppDriver.home();
		// the brands the filters pick from come with the start-up data
		assertTrue(AppDriver.waitFor(() -> ((GPJApplication) app()).getReady()));
		return home;
	}

	/** Clicks the view; the screen it opens must be of the expected class. */
	private static Intent clickStarts(Activity from, int id, Class<?> expected) {
		from.findViewById(id).performClick();
		return started(expected);
	}

	private static Intent started(Class<?> expected) {
		Intent next = AppDriver.nextStarted(3000);
		assertNotNull("no screen opened, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
		return AppDriver.launch(clickStarts(from, id, expected));
	}

	/** Opens the detail of the listed car with this title and waits for it to load. */
	private static RecmdCarDetailActivity detailOf(Activity list, String title) {
		// Finds the row whose text starts with the title, clicks it and launches the detail, then
		// runs 600 ms of app time so the loaded content settles.
		for (int i = 0; i < rows(list); i++) {
			if (row(list, i).startsWith(title)) {
				clickRow(list, i);
				RecmdCarDetailActivity detail = AppDriver.launch(started(RecmdCarDetailActivity.class));
				assertTrue(until(() -> detail.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
				AppDriver.runFor(600);
				return detail;
			}
		}
		throw new AssertionError(title + " not listed: " + all(list));
	}

	/** The rows a screen's pull-to-refresh list holds. */
	private static int rows(Activity a) {
		// Casts to HeaderViewListAdapter, so the list must have a header or footer view.
		return ((HeaderViewListAdapter) list(a, R.id.list).getAdapter()).getWrappedAdapter().getCount();
	}

	/** The shown view of a list row (the list is tall enough to show them all). */
	private static View rowView(Activity a, int index) {
		ListView list = list(a, R.id.list);
		// Child views are indexed from the first visible position, headers included; the h2000dp
		// screen keeps every row laid out.
		return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** The texts a shown list row shows, joined by " | ". */
	private static String row(Activity a, int index) {
		return rowText(rowView(a, index));
	}

	private static String all(Activity a) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows(a); i++) {
			out.append(row(a, i)).append('\n');
		}
		return out.toString();
	}

	private static void clickRow(Activity a, int index) {
		ListView list = list(a, R.id.list);
		// As in AppDriver.clickRow, the position counts the headers; unlike it, the row view on
		// screen is the one clicked.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(rowView(a, index), position, 0);
	}

	/** The seconds a list row's countdown shows as left. */
	private static long secondsLeft(Activity a, int index) {
		// Expects HH:MM:SS; any other time text fails in parseLong or in indexing the parts.
		String[] hms = ((TextView) rowView(a, index).findViewById(R.id.time_txt)).getText().toString().split(":");
		return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
	}

	/** Scrolls the list to its last row and lets go there, as a finger does. */
	private static void scrollToEnd(Activity a) {
		PullToRefreshListView refresh = (PullToRefreshListView) a.findViewById(R.id.list);
		ListView list = refresh.getRefreshableView();
		int count = list.getCount();
		// Reports every row as visible from position 0, so the last row is in view, then reports
		// the scroll as idle, the point where a finger would have let go.
		refresh.onScroll(list, 0, count, count);
		refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String condition(ListView list, int index) {
		return ((TextView) list.getAdapter().getView(index, null, list).findViewById(R.id.condition)).getText()
				.toString();
	}

	/** Lets app time pass (animations, ticks) and replies land until the condition holds; false after 10 s. */
	private static boolean until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		// Each round moves app time 50 ms, then gives 10 ms of real time for replies; the 10 s
		// limit counts real time.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			AppDriver.runFor(50);
			AppDriver.settle(10);
		}
		return true;
	}
}
