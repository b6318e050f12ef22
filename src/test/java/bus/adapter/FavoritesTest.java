/*
 * Checks that starring a route and saving or removing stops write preferences in the format that
 * RouteDatabase and Preferences read back. The star button on a StopFavoriteAdapter row marks the
 * route, and a new search returns it first. Saved stops are kept in "myStops" as entries that
 * split on "_|" and "_,".
 */
package bus.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import model.RouteInfo;
import model.StopList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bus.core.Preferences;
import app.bus.core.RouteDatabase;
import app.R;

/** Favourite routes and saved stops are written in the format their readers parse. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	Context context = RuntimeEnvironment.getApplication();
	RouteDatabase db = new RouteDatabase(context);

	@Test
	public void aRouteStarredInTheListIsPinnedFirst() {
		ArrayList<RouteInfo> routes = db.searchRoutes(5, "");
		// Before the star is set, 300 is second in region 5's full list.
		assertEquals("300", routes.get(1).name);
		StopFavoriteAdapter adapter = new StopFavoriteAdapter(context, routes, 5);
		View row = adapter.getView(1, null, new FrameLayout(context));
		row.findViewById(R.id.action_button).performClick();
		assertTrue(routes.get(1).favorite);

		// The new search reads the stored sticky routes, so 300 moves to position 0 with favorite
		// set.
		ArrayList<RouteInfo> again = db.searchRoutes(5, "");
		assertEquals("300", again.get(0).name);
		assertTrue(again.get(0).favorite);
	}

	@Test
	public void aSavedStopIsFoundByItsEntryAndRemovingAGroupKeepsTheFormat() {
		StopList museum = db.findStopsByName(5, "科博館");
		Preferences.addFavoriteStop(context, museum.getFirst());
		Preferences.addFavoriteStop(context, db.findStopsByName(5, "秋紅谷").getFirst());
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("myStops", "");
		// Each saved stop is written as "region_,name_|" and appended in the order saved.
		assertEquals("5_,科博館_|5_,秋紅谷_|", saved);
		String[] entry = saved.split("_\\|")[0].split("_,");
		// Splitting the first entry on "_|" and then "_," gives region 5 and the stop name, which
		// find the same four stops again.
		assertEquals(4, db.findStopsByName(Integer.parseInt(entry[0]), entry[1]).size());

		ArrayList<StopList> groups = new ArrayList<StopList>();
		groups.add(museum);
		groups.add(db.findStopsByName(5, "秋紅谷"));
		StopGroupAdapter adapter = new StopGroupAdapter(context, groups, StopGroupAdapter.ListMode.MyStops);
		// In MyStops mode a row's action button removes that group's entry, and the entries left
		// keep the same format.
		adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.action_button).performClick();
		assertEquals("5_,秋紅谷_|", PreferenceManager.getDefaultSharedPreferences(context).getString("myStops", ""));
	}
}
