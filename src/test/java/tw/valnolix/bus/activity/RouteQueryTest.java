/*
 * Checks the city route screen, reached by tapping route 300 in the REGION 5 route list, and its
 * map. open() builds RouteQuery from the intent the list started and waits until the first
 * direction's adapter exists or a no-connection dialog shows, so a test can tell a load from a
 * failure. Tests cover both directions' estimates, timed and manual refresh, the countdown across
 * pause and resume, bus plates per stop, the stop menu and its saved favourite, the options menu,
 * and the map's lines and markers per direction. stopMenu joins the row tap, the dialog choice and
 * the started intent.
 */
package tw.valnolix.bus.activity;

import static app.Screens.click;
import static app.Screens.find;
import static app.Screens.latestDialog;
import static app.Screens.row;
import static app.Screens.text;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import model.StopList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.ScreenTest;
import app.R;
import server.StandInServer;

/** A route's arrivals, opened from the route list, and its map. */
@RunWith(RobolectricTestRunner.class)
public class RouteQueryTest extends ScreenTest {

	/** opens route 300 from the route list, and waits for it to load */
	RouteQuery open() {
		RouteList list = Robolectric.buildActivity(RouteList.class, new Intent().putExtra("REGION", 5)).setup().get();
		((ListView) list.findViewById(R.id.lv_routes)).performItemClick(null, 1, 1);
		RouteQuery route = Robolectric.buildActivity(RouteQuery.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// firstAdapter stays null when the load fails, which the unreachable case relies on.
		waitFor(() -> route.firstAdapter != null || (latestDialog() != null && text(latestDialog()).contains("無法連線")));
		return route;
	}

	@Test
	public void loadsBothDirectionsWithTheirEstimates() {
		RouteQuery route = open();
		// Page titles put two spaces after the direction word, while the map's direction text has
		// one.
		assertEquals("往  靜宜大學", route.pager.getAdapter().getPageTitle(0));
		assertEquals("往  臺中車站", route.pager.getAdapter().getPageTitle(1));
		// firstList and secondList hold the two directions, and a row index is the stop's order
		// along that direction.
		assertEquals("仁愛醫院|進站中", row(route.firstList, 1));
		assertEquals("秋紅谷|4 分", row(route.firstList, 3));
		assertEquals("靜宜大學|尚未發車", row(route.secondList, 0));
		assertEquals("科博館|將到站", row(route.secondList, 3));
	}

	@Test
	public void refreshesInPlaceAndReportsFailures() {
		RouteQuery route = open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("25秒後更新", route.statusText.getText().toString());
		// Moving KKA-001 by 3.0 shifts the estimates: after the refresh the bus is entering the
		// third stop and about to reach the fourth.
		StandInServer.moveVehicle("KKA-001", 3.0);
		shadowOf(route).clickMenuItem(R.id.refresh_action);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> route.statusText.getText().toString().equals("到站時間已更新"));
		assertEquals("秋紅谷|將到站", row(route.firstList, 3));
		assertEquals("科博館|進站中", row(route.firstList, 2));

		StandInServer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(route).clickMenuItem(R.id.refresh_action);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> route.statusText.getText().toString().equals("時間更新失敗，五秒後重試"));

		// Opening again while the server is stopped shows the no-connection dialog and never
		// creates the adapter.
		RouteQuery unreachable = open();
		assertTrue(text(latestDialog()).contains("無法連線，請檢查連線或稍後再嘗試"));
		assertTrue(unreachable.firstAdapter == null);
	}

	@Test
	public void aShortPauseKeepsOneRefreshCountdown() {
		RouteQuery route = open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("25秒後更新", route.statusText.getText().toString());
		// A pause and resume within the countdown must keep the one running countdown; one more
		// second must show 24, not a restarted count.
		route.onPause();
		route.onResume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("24秒後更新", route.statusText.getText().toString());
	}

	@Test
	public void showsThePlatesOfTheBusesAtEachStop() {
		RouteQuery route = open();
		// Plates stay hidden until show_cars_check is ticked, and each getView reads the current
		// setting, so the row is built again after the change.
		View before = route.firstList.getAdapter().getView(1, null, route.firstList);
		assertEquals(View.GONE, before.findViewById(R.id.cars_id_view).getVisibility());
		((CheckBox) route.findViewById(R.id.show_cars_check)).setChecked(true);
		View at = route.firstList.getAdapter().getView(1, null, route.firstList);
		// Row 1 of the first direction shows KKA-001, the bus entering that stop; KKA-002 shows at
		// row 2 of the second direction.
		assertEquals("KKA-001", ((TextView) at.findViewById(R.id.cars_id_view)).getText().toString());
		assertEquals(View.VISIBLE, at.findViewById(R.id.cars_id_view).getVisibility());
		assertEquals("KKA-002", ((TextView) route.secondList.getAdapter().getView(2, null, route.secondList)
				.findViewById(R.id.cars_id_view)).getText().toString());
	}

	Intent stopMenu(RouteQuery route, int position, String action) {
		// click fails the test when the dialog lacks the action, and the returned intent is null
		// when the action starts nothing.
		route.firstList.performItemClick(null, position, position);
		assertTrue(click(latestDialog(), action));
		return shadowOf(route).getNextStartedActivity();
	}

	@Test
	public void theStopMenuOpensTheStopsScreensAndSavesIt() {
		RouteQuery route = open();
		Intent stopQuery = stopMenu(route, 2, "行經路線");
		assertEquals(StopQuery.class.getName(), stopQuery.getComponent().getClassName());
		assertEquals("科博館", stopQuery.getStringExtra("STOP_NAME"));
		// The stop query receives the stop name and a StopList of four entries.
		assertEquals(4, ((StopList) stopQuery.getSerializableExtra("STOP_LIST")).size());
		assertEquals(null, stopMenu(route, 2, "加入常用"));
		// Adding a favourite starts nothing and writes myStops as region, stop name, each closed
		// by '_', and the entry closed by '|': 5_,科博館_|.
		assertEquals("5_,科博館_|", prefs.getString("myStops", ""));
		assertEquals(NearbyStop.class.getName(), stopMenu(route, 2, "附近站牌").getComponent().getClassName());
		Intent stopMap = stopMenu(route, 2, "站牌位置");
		assertEquals(RouteMap.class.getName(), stopMap.getComponent().getClassName());

		shadowOf(route).clickMenuItem(R.id.map_action);
		Intent routeMap = shadowOf(route).getNextStartedActivity();
		// The route map opened from the options menu carries FORWARD true.
		assertTrue(routeMap.getBooleanExtra("FORWARD", false));
		shadowOf(route).clickMenuItem(R.id.info_action);
		// The info dialog hosts a WebView whose last loaded address carries region 5, routeId 5300
		// and a theme value.
		assertEquals("https://app.transit.example/api/routeInfo.php?region=5&routeId=5300&theme=4",
				shadowOf(find(latestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

		RouteMap map = Robolectric.buildActivity(RouteMap.class, stopMap).setup().get();
		ShadowLooper.idleMainLooper();
		GoogleMap googleMap = map.map;
		// Two lines, one per direction; only the first is visible, with 6 points.
		assertEquals(2, googleMap.getPolylines().size());
		assertEquals(6, googleMap.getPolylines().get(0).getPoints().size());
		assertTrue(googleMap.getPolylines().get(0).isVisible());
		assertFalse(googleMap.getPolylines().get(1).isVisible());
		assertEquals("往 靜宜大學", ((TextView) map.findViewById(R.id.direction_text)).getText().toString());
		// Fourteen markers cover buses and stops of both directions, only the current direction's
		// shown; marker 0 is bus KKA-001 and marker 1 shows only for the backward direction.
		assertEquals(14, googleMap.getMarkers().size());
		Marker bus = googleMap.getMarkers().get(0);
		assertEquals("KKA-001", bus.getTitle());
		assertTrue(bus.isVisible());
		assertFalse(googleMap.getMarkers().get(1).isVisible());
		// The camera centres on the chosen stop at latitude 24.157 and zoom 16.
		assertEquals(24.157, googleMap.getCamera().target.latitude, 1e-6);
		assertEquals(16, googleMap.getCamera().zoom, 0);

		// Checking radio_backward swaps the visible set: marker 1 appears, marker 2 hides and stop
		// marker 10 shows.
		map.directionGroup.check(R.id.radio_backward);
		assertEquals("往 臺中車站", ((TextView) map.findViewById(R.id.direction_text)).getText().toString());
		assertTrue(googleMap.getMarkers().get(1).isVisible());
		assertFalse(googleMap.getMarkers().get(2).isVisible());
		assertTrue(googleMap.getMarkers().get(10).isVisible());
		// menu_marker_hide hides only bus markers; stop markers follow menu_stops_hide and
		// menu_stops_show.
		shadowOf(map).clickMenuItem(R.id.menu_marker_hide);
		assertFalse(googleMap.getMarkers().get(1).isVisible());
		shadowOf(map).clickMenuItem(R.id.menu_stops_hide);
		assertFalse(googleMap.getMarkers().get(10).isVisible());
		shadowOf(map).clickMenuItem(R.id.menu_stops_show);
		assertTrue(googleMap.getMarkers().get(10).isVisible());
		// A stop marker click is consumed and returns true, while a bus marker click returns false
		// and falls to the default handling.
		assertTrue(googleMap.clickMarker(googleMap.getMarkers().get(10)));
		assertFalse(googleMap.clickMarker(bus));
	}
}
