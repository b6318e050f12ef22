/*
 * Drives CarQuery, the tracked-bus list opened from the main screen, and OnlineBusMap reached from
 * its menu. Tracked buses live in the "stickedBuses" preference as "plate,alias_|" entries. open
 * seeds that string and, unless it holds only the empty entry, waits until the first fetch ends
 * either updated or counting down to a retry. The refresh runs on a timer driven by the main
 * looper, so tests move time forward with idleFor, and holdingAnswers delays server replies to
 * check that only one refresh loop runs.
 */
package tw.valnolix.bus.activity;

import static app.Screens.click;
import static app.Screens.find;
import static app.Screens.latestDialog;
import static app.Screens.rows;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;

import model.RouteInfo;
import model.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ScreenTest;
import app.R;
import server.StandInServer;

/** Bus tracking, opened from the main screen, and the online bus map. */
@RunWith(RobolectricTestRunner.class)
public class CarQueryTest extends ScreenTest {

	CarQuery open(String saved) {
		prefs.edit().putString("stickedBuses", saved).apply();
		CarQuery query = fromMain(R.id.button_car_query, CarQuery.class);
		if (!saved.equals("_|")) {
			waitFor(() -> query.statusText.getText().toString().endsWith("秒後重試") || query.statusText.getText().toString().equals("車輛資訊已更新"));
		}
		return query;
	}

	@Test
	public void addsOnlyFullPlatesAndFetchesThemAtOnce() {
		CarQuery query = open("_|");
		EditText plate = query.findViewById(R.id.car_query_plate);
		// A plate without "-" is refused with a toast and nothing is stored; the accepted one is
		// upper-cased, stored with an empty alias and fetched at once.
		plate.setText("kka001");
		query.findViewById(R.id.car_query_add).performClick();
		assertEquals("請輸入完整車號，包含「-」符號，如123-AB", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(query.findViewById(R.id.car_query_buses)));
		plate.setText("kka-001");
		query.findViewById(R.id.car_query_add).performClick();
		assertEquals("KKA-001,_|", prefs.getString("stickedBuses", ""));
		waitFor(() -> query.statusText.getText().toString().equals("車輛資訊已更新"));
		// A row gives the plate, the company text, the route's two ends, and the current stop with
		// its state.
		assertEquals("KKA-001|中客|臺中車站  往  靜宜大學|仁愛醫院  進站\n", rows(query.findViewById(R.id.car_query_buses)));
	}

	@Test
	public void showsEachBusesLiveStateAndRefreshesIt() throws Exception {
		StandInServer.stop();
		CarQuery loading = open("KKA-001,_|");
		// With the server stopped, the row shows the loading text.
		assertEquals("KKA-001|動態取得中\n", rows(loading.findViewById(R.id.car_query_buses)));

		StandInServer.start();
		CarQuery query = open("KKA-002,_|KKA-004,_|XYZ-999,_|");
		// A plate the server does not know shows the offline text instead of route details.
		assertEquals("KKA-002|統聯|臺中車站  往  靜宜大學|秋紅谷  離站\nKKA-004|中客|明德高中  往  中國醫藥大學|中國醫藥大學  非營運狀態\nXYZ-999|車輛離線\n", rows(query.findViewById(R.id.car_query_buses)));
		StandInServer.moveVehicle("KKA-002", 4.0);
		// 31 s on the main looper is just past one 30 s refresh period, after which KKA-002 shows
		// the stop it was moved to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(() -> rows(query.findViewById(R.id.car_query_buses)).startsWith("KKA-002|統聯|臺中車站  往  靜宜大學|科博館  進站"));
	}

	@Test
	public void oneRefreshLoopRunsAfterReturningOrAddingABus() {
		prefs.edit().putString("stickedBuses", "KKA-001,_|").apply();
		Intent intent = intentFromMain(R.id.button_car_query);
		// The activity is built and paused while answers are held, so its first fetch completes
		// only after the pause; resume then starts the refresh loop.
		ActivityController<CarQuery> controller = StandInServer.holdingAnswers(() ->
				Robolectric.buildActivity(CarQuery.class, intent).setup().pause());
		CarQuery query = controller.get();
		waitFor(() -> query.loaded);
		assertTrue(rows(query.findViewById(R.id.car_query_buses)).startsWith("KKA-001|中客|"));
		controller.resume();
		waitFor(() -> query.statusText.getText().toString().equals("車輛資訊已更新"));

		// Five seconds pass, then adding a bus fetches at once; six seconds after that the status
		// counts 24 s, so the countdown restarted from 30 and a single loop is running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		((EditText) query.findViewById(R.id.car_query_plate)).setText("kka-002");
		query.findViewById(R.id.car_query_add).performClick();
		waitFor(() -> query.statusText.getText().toString().equals("車輛資訊已更新"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("24秒後更新", query.statusText.getText().toString());
	}

	@Test
	public void renamesRemovesAndHidesTrackedBuses() {
		CarQuery query = open("KKA-001,_|XYZ-999,_|");
		ListView list = query.findViewById(R.id.car_query_buses);
		list.performItemClick(null, 0, 0);
		assertTrue(click(latestDialog(), "更改別名"));
		AlertDialog rename = (AlertDialog) latestDialog();
		find(rename.getWindow().getDecorView(), EditText.class).setText("上學");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The alias replaces the plate in the row, which then shows as alias followed by the plate
		// in parentheses, and it is stored after the comma.
		assertTrue(rows(query.findViewById(R.id.car_query_buses)).startsWith("上學 (KKA-001)|"));
		assertEquals("KKA-001,上學_|XYZ-999,_|", prefs.getString("stickedBuses", ""));

		((CheckBox) query.findViewById(R.id.car_query_sort_available)).setChecked(true);
		// With the available-only box checked, the offline bus's row is tagged hidden rather than
		// left out.
		assertEquals("hidden", list.getAdapter().getView(1, null, list).getTag());
		((CheckBox) query.findViewById(R.id.car_query_sort_available)).setChecked(false);
		// Removing row 1 drops only XYZ-999's entry and keeps KKA-001's alias.
		list.getAdapter().getView(1, null, list).findViewById(R.id.action_button).performClick();
		assertEquals("KKA-001,上學_|", prefs.getString("stickedBuses", ""));

		CarQuery reopened = open(prefs.getString("stickedBuses", ""));
		assertTrue(rows(reopened.findViewById(R.id.car_query_buses)).startsWith("上學 (KKA-001)|中客|"));
	}

	/**
	 * Opens the first bus's menu, picks the given action and returns the intent it started.
	 */
	Intent busMenu(CarQuery query, String action) {
		((ListView) query.findViewById(R.id.car_query_buses)).performItemClick(null, 0, 0);
		assertTrue(click(latestDialog(), action));
		return shadowOf(query).getNextStartedActivity();
	}

	@Test
	public void theBusMenuOpensItsRouteStopAndNearbyStops() {
		CarQuery query = open("KKA-001,_|");
		// The route action sends the bus's RouteInfo, the stop action its current stop name, and
		// the nearby action the Stop record it is at.
		RouteInfo route = (RouteInfo) busMenu(query, "查詢路線").getSerializableExtra("QUERY_ROUTE");
		assertEquals(5, route.region);
		assertEquals("300", route.name);
		assertEquals("仁愛醫院", busMenu(query, "查詢站牌").getStringExtra("STOP_NAME"));
		assertEquals(530002, ((Stop) busMenu(query, "附近站牌").getSerializableExtra("SELECTED_STOP")).stopId);
	}

	@Test
	public void theMapShowsEachBusOnLine() {
		CarQuery query = open("KKA-002,_|XYZ-999,_|");
		shadowOf(query).clickMenuItem(R.id.menu_car_query_map);
		OnlineBusMap map = Robolectric.buildActivity(OnlineBusMap.class, shadowOf(query).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		GoogleMap googleMap = map.googleMap;
		// Only the bus that is online gets a marker, titled with its route and direction, with its
		// current stop as the snippet and the camera centred on it.
		assertEquals(1, googleMap.getMarkers().size());
		assertEquals("300 往 臺中車站", googleMap.getMarkers().get(0).getTitle());
		assertEquals("秋紅谷", googleMap.getMarkers().get(0).getSnippet());
		assertEquals(24.1625, googleMap.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(24.1625, googleMap.getCamera().target.latitude, 1e-6);

		CarQuery offline = open("XYZ-999,_|");
		shadowOf(offline).clickMenuItem(R.id.menu_car_query_map);
		Robolectric.buildActivity(OnlineBusMap.class, shadowOf(offline).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		// With no bus online, the map shows a toast instead of markers.
		assertEquals("無線上車輛", ShadowToast.getTextOfLatestToast());
	}
}
