/*
 * Checks the stop query screen, the nearby stops screen and the saved stops screen. stop() reads a
 * region 5 stop from RouteDatabase by name, and openUpdatedQuery launches StopQuery through
 * launchForStop, builds it from the intent that call started and waits for the first update
 * message. Tests cover estimate rows and sorting, the row menu, refresh failure, one refresh loop
 * across pause and resume, a query with no stops, the rating prompt, nearby stops around the
 * device or a stop, releasing the location listener, a refused permission, and adding, removing
 * and opening saved stops.
 */
package tw.valnolix.bus.activity;

import static app.Screens.click;
import static app.Screens.latestDialog;
import static app.Screens.rows;
import static app.Screens.text;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import model.RouteInfo;
import model.Stop;
import model.StopList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ScreenTest;
import app.bus.core.Preferences;
import app.bus.core.RouteDatabase;
import app.R;
import server.StandInServer;

/** The stop query, nearby stops and My stops. */
@RunWith(RobolectricTestRunner.class)
public class StopsTest extends ScreenTest {

	Stop stop(String name) {
		// Region 5 matches the REGION extra the other screen tests use, and the first stop with
		// the given name is taken.
		return new RouteDatabase(app).findStopsByName(5, name).getFirst();
	}

	/** the stop query for 科博館, opened as the app opens it, after its first update */
	StopQuery openUpdatedQuery() {
		// launchForStop starts the activity from app, so the intent is read from the application's
		// started list rather than an activity's.
		StopQuery.launchForStop(app, stop("科博館"));
		StopQuery query = Robolectric.buildActivity(StopQuery.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> query.statusText.getText().toString().equals("到站時間已更新"));
		return query;
	}

	@Test
	public void stopQueryShowsEachRoutesEstimateSortsAndOffersRouteAndMap() {
		StopQuery query = openUpdatedQuery();
		assertEquals("科博館", query.getTitle().toString());
		// Rows read route, direction and estimate; menu_sort swaps the two route 300 rows while
		// the route 301 rows keep their place.
		assertEquals("300|往  靜宜大學|將到站\n300|往  臺中車站|將到站\n301|往  東海別墅|3 分\n301|往  臺中車站|尚未發車\n", rows(query.stopListView));
		shadowOf(query).clickMenuItem(R.id.menu_sort);
		assertEquals("300|往  臺中車站|將到站\n300|往  靜宜大學|將到站\n301|往  東海別墅|3 分\n301|往  臺中車站|尚未發車\n", rows(query.stopListView));

		// Row 2 is route 301, so its route query carries routeId 5301; row 0 is a route 300 entry
		// whose map receives stopId 530054.
		query.stopListView.performItemClick(null, 2, 2);
		assertTrue(click(latestDialog(), "查詢路線"));
		Intent route = shadowOf(query).getNextStartedActivity();
		assertEquals(5301, ((RouteInfo) route.getSerializableExtra("QUERY_ROUTE")).routeId);
		query.stopListView.performItemClick(null, 0, 0);
		assertTrue(click(latestDialog(), "查看地圖"));
		Intent map = shadowOf(query).getNextStartedActivity();
		assertEquals(RouteMap.class.getName(), map.getComponent().getClassName());
		assertEquals(530054, ((Stop) map.getSerializableExtra("STOP")).stopId);

		// With the server stopped, a manual refresh after five idle seconds fails and the status
		// promises a retry.
		StandInServer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(query).clickMenuItem(R.id.menu_refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> query.statusText.getText().toString().equals("時間更新失敗，五秒後重試"));
	}

	@Test
	public void stopQueryKeepsOneRefreshLoopAcrossPauses() throws Exception {
		StopQuery.launchForStop(app, stop("科博館"));
		// Setup and pause run inside holdingAnswers, so the first update lands while the screen is
		// paused: rows fill and refreshPending is set, and the status message waits for the
		// resume.
		ActivityController<StopQuery> controller = StandInServer.holdingAnswers(() ->
				Robolectric.buildActivity(StopQuery.class, shadowOf(app).getNextStartedActivity()).setup().pause());
		StopQuery query = controller.get();
		waitFor(() -> query.refreshPending);
		assertTrue(rows(query.stopListView).contains("將到站"));
		controller.resume();
		waitFor(() -> query.statusText.getText().toString().equals("到站時間已更新"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// A pause and resume five seconds in must keep the same countdown, so one more second
		// shows 24.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("24秒後更新", query.statusText.getText().toString());
	}

	@Test
	public void stopQueryWithoutStopsSaysSoAndItsSortDoesNothing() {
		// An intent with STOP_NAME but no StopList leaves nothing to load; the toast reports it
		// and the sort below must not throw.
		StopQuery query = Robolectric.buildActivity(StopQuery.class, new Intent().putExtra("STOP_NAME", "科博館")).setup().get();
		assertEquals("載入站牌發生問題，請重新嘗試", ShadowToast.getTextOfLatestToast());
		shadowOf(query).clickMenuItem(R.id.menu_sort);
	}

	boolean rateAskedAfterAnUpdate() {
		openUpdatedQuery();
		// Fifteen idle seconds after an update give the rating dialog time to appear when it is
		// enabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		return latestDialog() != null && text(latestDialog()).contains("給我們評分");
	}

	@Test
	public void stopQueryAsksForARatingOnlyOnceTheSurveyTurnedThePromptOn() {
		assertFalse(rateAskedAfterAnUpdate());
		// The prompt stays off until ShouldPromptRate67 is true, then appears after the next
		// update.
		prefs.edit().putBoolean("ShouldPromptRate67", true).apply();
		assertTrue(rateAskedAfterAnUpdate());
	}

	@Test
	public void nearbyStopsAreFoundAroundTheDeviceOrAStop() {
		// The location is set before the screen opens; stops are listed nearest first, with their
		// routes and the distance in metres to one decimal.
		locate(24.1368, 120.6852);
		NearbyStop nearby = fromMain(R.id.button_nearby_stop, NearbyStop.class);
		ListView list = nearby.findViewById(R.id.stop_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("臺中車站|300 , 301 , 中12|30.1 公尺\n臺中轉運站|1619|203.2 公尺\n", rows(list));
		// The row's star saves the stop into myStops in the same format RouteQueryTest checks.
		list.getAdapter().getView(0, null, list).findViewById(R.id.action_button).performClick();
		assertEquals("5_,臺中車站_|", prefs.getString("myStops", ""));
		list.performItemClick(null, 0, 0);
		Intent query = shadowOf(nearby).getNextStartedActivity();
		// Tapping a nearby stop opens the stop query with a StopList of six entries.
		assertEquals(6, ((StopList) query.getSerializableExtra("STOP_LIST")).size());

		// Given SELECTED_STOP, the screen searches around that stop instead of the device and
		// names it in the title.
		NearbyStop atStop = Robolectric.buildActivity(NearbyStop.class, new Intent().putExtra("SELECTED_STOP", stop("科博館"))).setup().get();
		ListView around = atStop.findViewById(R.id.stop_list);
		waitFor(() -> around.getAdapter().getCount() == 1);
		assertEquals("科博館 附近的站牌", atStop.getTitle().toString());

		// A location far from every stop lists nothing and ends in a not-found toast.
		locate(25.5, 121.9);
		fromMain(R.id.button_nearby_stop, NearbyStop.class);
		waitFor(() -> "附近找不到站牌\n您真的在台中嗎?".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leavingBeforeAFixStopsListeningForTheLocation() {
		// The permission is granted first so the screen registers for updates; no location is set,
		// so no fix ever arrives.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<NearbyStop> nearby = Robolectric.buildActivity(NearbyStop.class, intentFromMain(R.id.button_nearby_stop)).setup();
		ShadowLooper.idleMainLooper();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
		// Pause, stop and destroy must remove the listener, or it would keep receiving locations
		// after the screen is gone.
		nearby.pause().stop().destroy();
		assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
	}

	@Test
	public void aRefusedLocationPermissionIsExplained() {
		NearbyStop nearby = fromMain(R.id.button_nearby_stop, NearbyStop.class);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(nearby).getLastRequestedPermission().requestedPermissions[0]);
		// The denied result is passed by hand with request code 0, and the screen answers with an
		// explaining dialog rather than a toast.
		nearby.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(text(latestDialog()).contains("請調整設定允許公車通取用您的位置資訊"));
	}

	@Test
	public void myStopsLoadsRemovesAndOpensSavedStops() {
		// With nothing saved, the screen only shows a toast.
		MyStop empty = fromMain(R.id.button_my_stops, MyStop.class);
		waitFor(() -> "您目前尚未加入任何常用站牌".equals(ShadowToast.getTextOfLatestToast()));

		Preferences.addFavoriteStop(app, stop("科博館"));
		Preferences.addFavoriteStop(app, stop("秋紅谷"));
		MyStop mine = fromMain(R.id.button_my_stops, MyStop.class);
		ListView list = mine.findViewById(R.id.my_stops_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("科博館|300 , 301\n秋紅谷|300 , 301\n", rows(list));
		// The row's action button removes the stop from the open list at once.
		list.getAdapter().getView(0, null, list).findViewById(R.id.action_button).performClick();
		assertEquals("秋紅谷|300 , 301\n", rows(list));

		// A new screen reads the one remaining stop back from storage, and tapping it passes the
		// stop name to the started query.
		MyStop again = fromMain(R.id.button_my_stops, MyStop.class);
		ListView reopened = again.findViewById(R.id.my_stops_list);
		waitFor(() -> reopened.getAdapter().getCount() == 1);
		reopened.performItemClick(null, 0, 0);
		assertEquals("秋紅谷", shadowOf(again).getNextStartedActivity().getStringExtra("STOP_NAME"));
	}
}
