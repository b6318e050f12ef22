/*
 * Checks the route list screen: its rows, the search buttons that filter it and set the title,
 * hiding the search bar on scroll, starring a route, which screen a tap opens, and recovery from a
 * corrupt route database. open() reaches the list from the main screen, while some tests build
 * RouteList directly with a REGION extra. Rows are compared as text through Screens.rows, one line
 * per row with fields joined by '|'.
 */
package tw.valnolix.bus.activity;

import static app.Screens.rows;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileOutputStream;

import model.RouteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ScreenTest;
import app.bus.core.AppInfo;
import app.busprice.LauncherActivity;
import app.R;

/** The route list, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest extends ScreenTest {

	RouteList open() {
		return fromMain(R.id.button_route_list, RouteList.class);
	}

	@Test
	public void listsTheEditionsRoutesWithTheirLabels() {
		// Four routes in this order; the last carries a different label and is the one that opens
		// the highway screen in tappingARouteOpensItsScreen.
		assertEquals("中12|明德高中 - 中國醫藥大學|台中\n300|台灣大道幹線|台中\n301|臺中車站 - 東海別墅|台中\n1619|國道客運|客運\n", rows(open().findViewById(R.id.lv_routes)));
	}

	@Test
	public void searchButtonsNarrowTheListAndScrollingHidesThem() {
		RouteList list = open();
		list.findViewById(R.id.button_search_mid).performClick();
		assertEquals("搜尋：中", list.getTitle().toString());
		// A search button narrows the list to routes matching its text and shows that text in the
		// title; button_filter then clears the search, restoring all four rows and the plain
		// title.
		assertEquals("中12|明德高中 - 中國醫藥大學|台中\n", rows(list.findViewById(R.id.lv_routes)));
		list.findViewById(R.id.button_filter).performClick();
		assertEquals("公車通", list.getTitle().toString());
		assertEquals(4, ((ListView) list.findViewById(R.id.lv_routes)).getAdapter().getCount());
		list.findViewById(R.id.button_taiwan_benelux).performClick();
		assertEquals("搜尋：台灣大道專用道", list.getTitle().toString());
		// A search with no matching route empties the list rather than leaving the previous rows.
		assertEquals("", rows(list.findViewById(R.id.lv_routes)));

		// The scroll listener is called directly because the list is not really scrolled here; a
		// touch scroll hides the search buttons until button_show brings them back.
		list.scrollListener.onScrollStateChanged(list.findViewById(R.id.lv_routes), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertEquals(View.GONE, list.findViewById(R.id.layout_search_buttons).getVisibility());
		list.findViewById(R.id.button_show).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_search_buttons).getVisibility());
	}

	@Test
	public void aDirectionAfterTheTrunkLineButtonStartsANewSearch() {
		RouteList main = Robolectric.buildActivity(RouteList.class, new Intent().putExtra("REGION", 1)).setup().get();
		main.findViewById(R.id.button_f).performClick();
		main.findViewById(R.id.button_odd).performClick();
		// A direction pressed after the trunk line and odd buttons must replace the earlier query,
		// so the title shows only the direction.
		main.findViewById(R.id.button_search_n).performClick();
		assertEquals("搜尋：北", main.getTitle().toString());
	}

	@Test
	public void theStarPinsARouteFirst() {
		RouteList list = open();
		ListView view = list.findViewById(R.id.lv_routes);
		// getView builds the row for position 2, route 301, without laying out the list.
		View row = view.getAdapter().getView(2, null, view);
		row.findViewById(R.id.action_button).performClick();
		// The row is rebuilt after the click, so the star shows the saved state rather than a
		// change local to the clicked view.
		ImageView star = view.getAdapter().getView(2, null, view).findViewById(R.id.action_button);
		assertEquals(R.drawable.favorite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		// A newly opened list puts the starred route first, so the pin outlives the screen it was
		// set on.
		assertTrue(rows(open().findViewById(R.id.lv_routes)).startsWith("301|"));
	}

	@Test
	public void tappingARouteOpensItsScreen() {
		RouteList list = open();
		ListView view = list.findViewById(R.id.lv_routes);
		// performItemClick needs only position and id here; position 1 is route 300 with routeId
		// 5300, and position 3 is the route sent to RouteQueryHW.
		view.performItemClick(null, 1, 1);
		Intent route = shadowOf(list).getNextStartedActivity();
		assertEquals(RouteQuery.class.getName(), route.getComponent().getClassName());
		assertEquals(5300, ((RouteInfo) route.getSerializableExtra("QUERY_ROUTE")).routeId);
		view.performItemClick(null, 3, 3);
		Intent highway = shadowOf(list).getNextStartedActivity();
		assertEquals(RouteQueryHW.class.getName(), highway.getComponent().getClassName());
		assertEquals("1619", ((RouteInfo) highway.getSerializableExtra("QUERY_ROUTE")).name);
	}

	@Test
	public void anUnreadableDatabaseIsReset() throws Exception {
		LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher is set up first, then the route database file at its path is overwritten
		// with bytes that are not a database.
		FileOutputStream out = new FileOutputStream(main.getDatabasePath(AppInfo.getDatabaseName(main) + ".db"));
		out.write("not a database".getBytes());
		out.close();
		Robolectric.buildActivity(RouteList.class, new Intent().putExtra("REGION", 5)).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("無法取得路線列表"));
		// After the failure toast currentRouteDB is expected to read 0; the default of -1 would
		// show the key was never written.
		assertEquals(0, prefs.getInt("currentRouteDB", -1));
	}
}
