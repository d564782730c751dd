/*
 * Drives the driver-tools screens end to end under Robolectric, starting from the Home that
 * AppDriver logs into and opens. Each test walks from the tools hub into the violation, insurance
 * or city-access screen, types input, clicks, and then checks three things: what the screen shows,
 * which activity it starts, and what was stored. Robolectric does not hand a finished activity's
 * result back by itself, so pickCity launches the city list from the request intent, clicks a row,
 * and passes the list's result code and intent to the calling screen by hand. Every test gets a
 * server started before it and stopped after it.
 */
package com.vallerio.gongpingjia;

import static com.vallerio.gongpingjia.AppDriver.app;
import static com.vallerio.gongpingjia.AppDriver.clickStarts;
import static com.vallerio.gongpingjia.AppDriver.open;
import static com.vallerio.gongpingjia.AppDriver.rowText;
import static com.vallerio.gongpingjia.AppDriver.started;
import static com.vallerio.gongpingjia.AppDriver.text;
import static com.vallerio.gongpingjia.AppDriver.waitTip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vallerio.gongpingjia.activity.driverassistant.AccessToCityActivity;
import com.vallerio.gongpingjia.activity.driverassistant.InsuranceActivity;
import com.vallerio.gongpingjia.activity.driverassistant.InsuranceRecordDetailActivity;
import com.vallerio.gongpingjia.activity.driverassistant.LicenceActivity;
import com.vallerio.gongpingjia.activity.driverassistant.LicenceResultActivity;
import com.vallerio.gongpingjia.activity.driverassistant.RisksCoverDetailActivity;
import com.vallerio.gongpingjia.activity.driverassistant.ToolsActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.activity.newmain.SettingActivity;
import com.vallerio.gongpingjia.activity.search.CityListActivity;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.data.DataHelper;
import com.vallerio.gongpingjia.data.LicenceQueryHistoryData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The driver tools (J33-J36), each run from Home's tools tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

	/**
	 * Runs before each test, so the screens opened below have a server to answer their requests
	 * from the first click.
	 */
	@Before
	public void startServer() {
		AppDriver.startServer();
	}

	/**
	 * JUnit runs this after each test even when the test fails, so the next test never finds the
	 * old server still running.
	 */
	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	/** J33: Home's tools tile and Settings' tools entry open the hub, whose tiles open the tools. */
	@Test
	public void toolsHubOpensTheThreeTools() {
		// The home helper waits for the city data before returning, so every later city pick can
		// find its row.
		HomeActivity home = home();
		ToolsActivity hub = open(home, R.id.tools_layout, ToolsActivity.class);
		assertTrue(AppDriver.texts(hub).contains("违章查询 | 按车牌查违章 >"));
		// clickStarts only checks which activity each tile starts, and the hub itself stays open.
		// That is why the three tiles can be clicked in turn on the same hub.
		clickStarts(hub, R.id.license, LicenceActivity.class);
		clickStarts(hub, R.id.insurance, InsuranceActivity.class);
		clickStarts(hub, R.id.access_to_city, AccessToCityActivity.class);
		// The back arrow finishes the hub instead of starting anything, which isFinishing then
		// confirms.
		hub.findViewById(R.id.backImg).performClick();
		assertTrue(hub.isFinishing());

		// Settings reaches the same hub from the same Home, which makes it a second path to check.
		SettingActivity settings = open(home, R.id.setting_layout, SettingActivity.class);
		clickStarts(settings, R.id.tools_btn, ToolsActivity.class);
	}

	/**
	 * J34: the records of the plate queried (in the chosen city) are listed; the next visit fills
	 * the form from the saved query and sends that query again, not the default city.
	 */
	@Test
	public void violationQueryListsThePlatesRecordsAndIsSavedForNextTime() throws Exception {
		ToolsActivity hub = tools();
		LicenceActivity form = open(hub, R.id.license, LicenceActivity.class);
		// Choosing the city must fill both the city row and the plate's province prefix, and the
		// next two asserts check each of them.
		pickCity(form, "北京");
		assertEquals("北京", text(form, R.id.choose_city));
		assertEquals("京", text(form, R.id.prov_for_short));
		// The plate and the engine number are typed in lower case. The result header and the
		// refilled form show them in upper case.
		AppDriver.type(form, R.id.edit_plat, "n8k261");
		AppDriver.type(form, R.id.edit_engine, "g4fc5b127845");
		LicenceResultActivity result = open(form, R.id.button_submit, LicenceResultActivity.class);
		assertEquals("京N8K261", text(result, R.id.plate_number));
		// The four count views are joined in one string, in the order shown, so a mismatch reports
		// all four values at once.
		assertEquals("3 2 11 500", text(result, R.id.record_count) + " " + text(result, R.id.undelt_count)
				+ " " + text(result, R.id.fen_view) + " " + text(result, R.id.forfeit_view));
		ListView records = (ListView) result.findViewById(R.id.list_record);
		// The adapter's row count must match the record count shown in the header.
		assertEquals(3, records.getAdapter().getCount());
		assertEquals("不按所需行进方向驶入导向车道 | 东三环北路国贸桥北向南 | 2014-04-02 07:58 | 扣分： | 2 | 罚款： | 100",
				rowText(records, 0));

		// Opening the form again from the same hub is the next visit. Its fields must come from
		// the saved query rather than from the default city.
		LicenceActivity again = open(hub, R.id.license, LicenceActivity.class);
		assertEquals("北京 京 N8K261 G4FC5B127845", text(again, R.id.choose_city) + " "
				+ text(again, R.id.prov_for_short) + " " + text(again, R.id.edit_plat) + " "
				+ text(again, R.id.edit_engine));
		// Submitting the refilled form must send the saved plate again, so the same records come
		// back.
		LicenceResultActivity second = open(again, R.id.button_submit, LicenceResultActivity.class);
		assertEquals("京N8K261", text(second, R.id.plate_number));
		assertEquals("3", text(second, R.id.record_count));
		// The saved queries are read straight from the ORMLite DAO. The helper is released right
		// after, which lowers OpenHelperManager's reference count again.
		List<LicenceQueryHistoryData> saved = OpenHelperManager.getHelper(app(), DataHelper.class)
				.getLicenceQueryDao().queryForAll();
		OpenHelperManager.releaseHelper();
		// The last row that queryForAll returns is taken as the latest query, and it must hold the
		// plate, city and prefix used above.
		LicenceQueryHistoryData last = saved.get(saved.size() - 1);
		assertEquals("N8K261 北京 京", last.getPlateNumber() + " " + last.getCity() + " "
				+ last.getProvNameForShort());
	}

	/** J34's rules: blank fields get a tip and send nothing; the server's no-records and errors show. */
	@Test
	public void violationQueryChecksItsInputAndShowsTheAnswer() {
		LicenceActivity form = open(tools(), R.id.license, LicenceActivity.class);
		pickCity(form, "南京");
		// A single space counts as blank. The plate check fires even though the engine number is
		// filled in.
		AppDriver.type(form, R.id.edit_plat, " ");
		AppDriver.type(form, R.id.edit_engine, "183921");
		form.findViewById(R.id.button_submit).performClick();
		waitTip("请输入车牌号");
		AppDriver.type(form, R.id.edit_plat, "A12345");
		// With the plate filled in, a blank engine number gets its own tip.
		AppDriver.type(form, R.id.edit_engine, " ");
		form.findViewById(R.id.button_submit).performClick();
		waitTip("请输入发动机号");
		// A filled but mismatching engine number is sent to the server, and the server's refusal
		// shows as the tip.
		AppDriver.type(form, R.id.edit_engine, "000000");
		form.findViewById(R.id.button_submit).performClick();
		waitTip("发动机号与车牌号不符，请核对发动机号（可填后6位）");

		// Picking another city on an already filled form must change the province prefix as well.
		pickCity(form, "杭州");
		assertEquals("浙", text(form, R.id.prov_for_short));
		AppDriver.type(form, R.id.edit_plat, "A7Q093");
		AppDriver.type(form, R.id.edit_engine, "H15B04529");
		form.findViewById(R.id.button_submit).performClick();
		// A plate with no records gets a tip and not a result screen.
		waitTip("恭喜，您没有任何违章记录");
		// getNextStartedActivity is null, so the no-records answer started nothing.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	/** J35: a VIN and engine number give the claims and the cover periods, each with its details. */
	@Test
	public void insuranceQueryShowsClaimsAndCoverPeriodsWithDetails() {
		// submit_2 below is this form's query button.
		InsuranceActivity form = open(tools(), R.id.insurance, InsuranceActivity.class);
		AppDriver.type(form, R.id.vin, "083165");
		AppDriver.type(form, R.id.edit_engine, "127845");
		form.findViewById(R.id.submit_2).performClick();
		final ListView claims = (ListView) form.findViewById(R.id.insurance_record);
		// The claim list gets its adapter only once the answer has arrived, so the test waits
		// before reading rows.
		assertTrue(AppDriver.waitFor(() -> claims.getAdapter() != null));
		assertEquals(1, claims.getAdapter().getCount());
		assertEquals("第三者责任保险  陈静 | 未结案 | 2014-04-11", rowText(claims, 0));
		// Clicking row 0 starts the claim detail. started() fetches that intent and launch()
		// brings the detail screen up with it.
		claims.performItemClick(null, 0, 0);
		Activity claim = AppDriver.launch(started(InsuranceRecordDetailActivity.class));
		assertEquals("京N8K261 90500031100014004217 未结案 9600 次责", text(claim, R.id.license_no) + " "
				+ text(claim, R.id.claim_query_no) + " " + text(claim, R.id.claim_status) + " "
				+ text(claim, R.id.estimated_loss) + " " + text(claim, R.id.IndemnityDuty));

		// The cover tab must make the cover-period list visible, holding both periods.
		form.findViewById(R.id.risk_layout).performClick();
		ListView covers = (ListView) form.findViewById(R.id.risk_cover);
		assertEquals(View.VISIBLE, covers.getVisibility());
		assertEquals(2, covers.getAdapter().getCount());
		assertEquals("第三者责任保险 | 2014-01-10 至 2015-01-09", rowText(covers, 1));
		// Clicking row 1 opens the detail of that cover, which must carry its policy number, type
		// and end date.
		covers.performItemClick(null, 1, 0);
		Activity cover = AppDriver.launch(started(RisksCoverDetailActivity.class));
		assertEquals("10500031100014000866 第三者责任保险 2015-01-09", text(cover, R.id.policy_no) + " "
				+ text(cover, R.id.risk_type) + " " + text(cover, R.id.end_date));
	}

	/** J35's rules: blank fields get a tip; an unknown VIN shows the server's message. */
	@Test
	public void insuranceQueryChecksItsInputAndShowsTheServersMessage() {
		InsuranceActivity form = open(tools(), R.id.insurance, InsuranceActivity.class);
		// The VIN is left empty here, and its tip comes before the engine number is looked at.
		AppDriver.type(form, R.id.edit_engine, "127845");
		form.findViewById(R.id.submit_2).performClick();
		waitTip("请输入车架号");
		AppDriver.type(form, R.id.vin, "083165");
		AppDriver.type(form, R.id.edit_engine, " ");
		form.findViewById(R.id.submit_2).performClick();
		waitTip("请输入发动机号");
		// A VIN the server does not know gets the server's message, naming that VIN.
		AppDriver.type(form, R.id.vin, "999999");
		AppDriver.type(form, R.id.edit_engine, "127845");
		form.findViewById(R.id.submit_2).performClick();
		waitTip("未查到车架号为999999的车辆，请核对车架号");
		// A refused query never sets the claim list's adapter.
		assertEquals(null, ((ListView) form.findViewById(R.id.insurance_record)).getAdapter());
	}

	/** J36: the screen opens on the current city's standard; a chosen city's shows on query. */
	@Test
	public void cityAccessShowsTheStandardTheChosenCityRequires() {
		final AccessToCityActivity screen = open(tools(), R.id.access_to_city, AccessToCityActivity.class);
		// The current city's standard loads on its own when the screen opens. The result panel
		// becomes visible only once that answer is in.
		assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE));
		// Before any query, the picked-city row and the result's city name the same city.
		assertEquals(text(screen, R.id.city_pick), text(screen, R.id.city));

		pickCity(screen, "北京");
		screen.findViewById(R.id.query).performClick();
		// The answer arrives asynchronously, so the test waits for the shown city to change before
		// reading the standard.
		assertTrue(AppDriver.waitFor(() -> "北京".equals(text(screen, R.id.city))));
		assertEquals("国五 北京市公安局公安交通管理局车辆管理所", text(screen, R.id.emisson_standard) + " "
				+ text(screen, R.id.dvm));

		pickCity(screen, "大连");
		screen.findViewById(R.id.query).performClick();
		// A city without a standard gets a tip, and the earlier result stays on screen.
		waitTip("暂无大连的迁入标准");
		assertEquals("北京", text(screen, R.id.city));
	}

	/** Logs in through the app's own account code and opens Home as the login screen does. */
	private static HomeActivity home() {
		HomeActivity home = AppDriver.home();
		// the city list the tools pick from comes with the app's start-up data
		assertTrue(AppDriver.waitFor(() -> !CityInfo.getCityHashMap().isEmpty()));
		return home;
	}

	/** Home's tools tile opens the tools hub. */
	private static ToolsActivity tools() {
		return open(home(), R.id.tools_layout, ToolsActivity.class);
	}

	/** Picks a city on the city list the screen opens from its city row, and hands it back. */
	private static void pickCity(Activity screen, String name) {
		// clickStarts returns the request intent, and receiveResult needs that intent below to
		// match the answer to this request.
		Intent request = clickStarts(screen, R.id.city_layout, CityListActivity.class);
		CityListActivity list = AppDriver.launch(request);
		ListView view = (ListView) list.findViewById(R.id.city_listview);
		// -1 means not found yet. The loop stops at the first row whose text equals the name.
		int position = -1;
		for (int i = 0; i < view.getAdapter().getCount() && position < 0; i++) {
			if (rowText(view, i).equals(name)) {
				position = i;
			}
		}
		// The test fails with the city's name rather than clicking row -1.
		assertTrue(name + " not listed", position >= 0);
		view.performItemClick(null, position, 0);
		// Clicking a city must finish the list, otherwise there would be no result to hand back.
		assertTrue(list.isFinishing());
		// The list's result code and intent are delivered by hand, as Robolectric would not bring
		// them back to the calling screen.
		shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
	}
}
