/*
 * Checks the highway route screen, reached by tapping the fourth row of the REGION 5 route list,
 * and its map screen. open() builds RouteQueryHW from the intent the list started and waits for a
 * dialog that either asks for a direction or reports no connection, so each test begins with that
 * dialog on top. page() reads the stop list of one pager page. Tests cover loading, the direction
 * picker, timed and manual refresh with its failure message, the stop menu, and markers and lines
 * per direction on the map.
 */
package tw.valnolix.bus.activity;

import static app.Screens.click;
import static app.Screens.latestDialog;
import static app.Screens.row;
import static app.Screens.text;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;

import model.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.ScreenTest;
import app.R;
import server.StandInServer;

/** A highway route, opened from the route list, and its map. */
@RunWith(RobolectricTestRunner.class)
public class RouteQueryHWTest extends ScreenTest {

	RouteQueryHW open() {
		RouteList list = Robolectric.buildActivity(RouteList.class, new Intent().putExtra("REGION", 5)).setup().get();
		((ListView) list.findViewById(R.id.lv_routes)).performItemClick(null, 3, 3);
		RouteQueryHW route = Robolectric.buildActivity(RouteQueryHW.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The picker appears only after the route data loads, so waiting for it also waits for the
		// load; the no-connection text ends the wait when the server is down.
		waitFor(() -> latestDialog() != null && (text(latestDialog()).contains("選擇行駛路線") || text(latestDialog()).contains("無法連線")));
		return route;
	}

	static ListView page(RouteQueryHW route, int index) {
		// pageViews holds one view per direction, in the same order as the pager's pages.
		return route.pageViews.get(index).findViewById(R.id.stop_list_view);
	}

	@Test
	public void loadsEachDirectionOnItsPageAndThePickerTurnsIt() {
		RouteQueryHW route = open();
		assertEquals("往 臺中轉運站", route.viewPager.getAdapter().getPageTitle(0));
		assertEquals("往 臺北轉運站", route.viewPager.getAdapter().getPageTitle(1));
		// Rows read stop name and estimate: the first stop has no departed bus yet and the third
		// is 3 minutes away.
		assertEquals("臺北轉運站|尚未發車", row(page(route, 0), 0));
		assertEquals("臺中轉運站|3 分", row(page(route, 0), 2));
		// Each stop keeps its arrivals with vehicle codes, the same code the map later uses as its
		// bus marker title.
		assertEquals("FAB-101", route.routeData.getDirectionAt(0).getStop(0).arrivals.getFirst().code);
		// Choosing a direction in the picker turns the pager and sets currentPage to the same
		// index.
		assertTrue(click(latestDialog(), "往 臺北轉運站"));
		assertEquals(1, route.viewPager.getCurrentItem());
		assertEquals(1, route.currentPage);
		route.findViewById(R.id.switch_route_button).performClick();
		assertTrue(text(latestDialog()).contains("選擇行駛路線"));
	}

	@Test
	public void refreshesTheEstimatesAndReportsFailures() {
		RouteQueryHW route = open();
		// Five simulated seconds of a 30 second countdown leave 25 seconds on the status line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("25秒後更新", route.statusText.getText().toString());
		// Moving FAB-101 by 2.0 changes the estimates; the extra second lets the manual refresh
		// run before polling for the done message.
		StandInServer.moveVehicle("FAB-101", 2.0);
		shadowOf(route).clickMenuItem(R.id.menu_refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> route.statusText.getText().toString().equals("到站時間已更新"));
		assertEquals("臺中轉運站|將到站", row(page(route, 0), 2));
		assertEquals("泰山收費站|進站中", row(page(route, 0), 1));

		// With the server stopped the refresh fails and the status promises a retry in five
		// seconds.
		StandInServer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(route).clickMenuItem(R.id.menu_refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> route.statusText.getText().toString().equals("時間更新失敗，五秒後重試"));

		// A second open() while the server is still stopped ends on the no-connection dialog
		// instead of the picker.
		open();
		assertTrue(text(latestDialog()).contains("無法連線，請檢查連線或稍後再嘗試"));
	}

	@Test
	public void theStopMenuAndTheMapMenuOpenTheMap() {
		RouteQueryHW route = open();
		click(latestDialog(), "往 臺中轉運站");
		// Tapping a stop row opens a menu dialog; each choice starts one activity, read back with
		// getNextStartedActivity.
		page(route, 0).performItemClick(null, 1, 1);
		assertTrue(click(latestDialog(), "附近站牌"));
		Intent nearby = shadowOf(route).getNextStartedActivity();
		assertEquals(NearbyStop.class.getName(), nearby.getComponent().getClassName());
		assertEquals("泰山收費站", ((Stop) nearby.getSerializableExtra("SELECTED_STOP")).name);
		page(route, 0).performItemClick(null, 1, 1);
		assertTrue(click(latestDialog(), "本站地圖"));
		Intent stopMap = shadowOf(route).getNextStartedActivity();
		assertEquals(RouteMapHW.class.getName(), stopMap.getComponent().getClassName());
		shadowOf(route).clickMenuItem(R.id.menu_route_map);
		// The route map from the options menu carries SHOW_PATH equal to the page picked above, 0.
		assertEquals(0, shadowOf(route).getNextStartedActivity().getIntExtra("SHOW_PATH", -1));

		RouteMapHW map = Robolectric.buildActivity(RouteMapHW.class, stopMap).setup().get();
		// Idling the looper lets the map add its markers and line before they are counted.
		ShadowLooper.idleMainLooper();
		GoogleMap googleMap = map.map;
		assertEquals("往 臺中轉運站", ((TextView) map.findViewById(R.id.direction_text)).getText().toString());
		// This direction has four markers, the bus first, and a three-point line, with the camera
		// centred at latitude 25.058.
		assertEquals(4, googleMap.getMarkers().size());
		assertEquals("FAB-101", googleMap.getMarkers().get(0).getTitle());
		assertEquals(3, googleMap.getPolylines().get(0).getPoints().size());
		assertEquals(25.058, googleMap.getCamera().target.latitude, 1e-6);

		map.findViewById(R.id.select_route_button).performClick();
		assertTrue(click(latestDialog(), "往 臺北轉運站"));
		assertEquals("往 臺北轉運站", ((TextView) map.findViewById(R.id.direction_text)).getText().toString());
		// Switching direction redraws the map with the other direction's three markers.
		assertEquals(3, googleMap.getMarkers().size());
		shadowOf(map).clickMenuItem(R.id.menu_stops_hide);
		assertTrue(!googleMap.getMarkers().get(0).isVisible());
	}
}
