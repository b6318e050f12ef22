/*
 * Checks RouteDatabase against the database the app bundles: route search, loading a route's two
 * directions, finding stops by name, by location and for a bus, and the fare list. Each test gets
 * a fresh RouteDatabase on the Robolectric application. One test wraps the other lookups in a
 * StrictMode policy that counts leaked SQLite objects, and the last edits the copied database file
 * directly to see what lookups give when a table is empty or gone.
 */
package app.bus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.StrictMode;
import android.os.strictmode.SqliteObjectLeakedViolation;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import model.ArrivalTime;
import model.RouteInfo;
import model.StopList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled route database, opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {
	Context context = RuntimeEnvironment.getApplication();
	RouteDatabase db = new RouteDatabase(context);

	static ArrayList<String> names(ArrayList<RouteInfo> routes) {
		ArrayList<String> names = new ArrayList<String>();
		for (RouteInfo r : routes) {
			names.add(r.name);
		}
		return names;
	}

	@Test
	public void searchesRoutesByPrefixWithFavouritesFirstAndHighwayRoutesLast() {
		assertEquals("[300, 301]", names(db.searchRoutes(5, "30")).toString());
		// Sticky routes are stored as "region,routeId|" entries, so marking 5012 pulls 中12 to the
		// front with favorite set, while highway route 1619 of region 10 stays last even in a
		// region 5 search.
		Preferences.setStickyRoutes(context, "5,5012|");
		ArrayList<RouteInfo> all = db.searchRoutes(5, "");
		assertEquals("[中12, 300, 301, 1619]", names(all).toString());
		assertTrue(all.get(0).favorite);
		assertEquals(10, all.get(3).region);
	}

	@Test
	public void loadsARouteWithBothDirections() {
		RouteInfo route = db.findRoute(5, 5300);
		assertEquals("300", route.name);
		assertEquals("靜宜大學", route.destination);
		assertTrue(db.loadStops(route));
		assertEquals(6, route.firstStops.size());
		assertEquals(6, route.secondStops.size());
		assertEquals("臺中車站", route.firstStops.get(0).name);
		assertEquals("靜宜大學", route.secondStops.get(0).name);
		// The second direction starts where the first one ends, and its destination is the first
		// direction's start.
		assertEquals("往 臺中車站", "往 " + route.secondStops.get(0).destination);
	}

	@Test
	public void findsStopsByNameNearbyAndForABus() {
		StopList byName = db.findStopsByName(5, "科博館");
		// Four stop records share this name.
		assertEquals(4, byName.size());

		Location here = new Location("test");
		here.setLatitude(24.1368);
		here.setLongitude(120.6852);
		// Two name groups come back, nearest first, and the loop below checks that each group's
		// nearest stop is under 500 m away.
		ArrayList<StopList> nearby = db.findNearbyStops(here);
		assertEquals(2, nearby.size());
		assertEquals("臺中車站", nearby.get(0).getFirst().groupName);
		assertEquals("臺中轉運站", nearby.get(1).getFirst().groupName);
		assertTrue(nearby.get(0).getFirst().distance < nearby.get(1).getFirst().distance);
		for (StopList group : nearby) {
			assertTrue(group.getFirst().distance < 500);
		}

		ArrivalTime bus = new ArrivalTime(5);
		bus.routeId = 5300;
		bus.direction = 1;
		bus.stopId = 530054;
		// A bus's routeId, direction and stopId are enough to find the stop it is at.
		assertEquals("科博館", db.findStop(bus).name);
		assertEquals(3, db.getPriceList().size());
	}

	@Test
	public void everyLookupClosesItsCursor() {
		AtomicInteger leaked = new AtomicInteger();
		// Counts only SQLite leak violations; Runnable::run delivers each one on the thread that
		// reports it.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, violation -> {
					if (violation instanceof SqliteObjectLeakedViolation) {
						leaked.incrementAndGet();
					}
				}).build());
		try {
			findsStopsByNameNearbyAndForABus();
			loadsARouteWithBothDirections();
			db.searchRoutes(5, "3");
			db.close();
			// A cursor that was never closed is reported only when it is collected, so several gc
			// and finalization rounds run before the count is read.
			for (int i = 0; i < 3; i++) {
				System.gc();
				System.runFinalization();
			}
			assertEquals(0, leaked.get());
		} finally {
			// Puts back the lax policy so the leak listener does not carry into other tests.
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
	}

	@Test
	public void emptyOrMissingTablesAndUnknownNamesGiveNull() throws Exception {
		// An unknown name gives null, not an empty list.
		assertNull(db.findStopsByName(5, "沒有這站"));
		// The database is closed before its file is edited directly, then reopened through a new
		// RouteDatabase.
		db.close();
		SQLiteDatabase file = SQLiteDatabase.openDatabase(
				context.getDatabasePath(AppInfo.getDatabaseName(context) + ".db").getPath(), null, 0);
		file.execSQL("DELETE FROM TaichungPrice");
		file.execSQL("DROP TABLE Stops");
		file.close();
		db = new RouteDatabase(context);
		// An emptied fare table gives null, and with Stops dropped the name lookup gives null and
		// loadStops false, while findRoute still returns the route.
		assertNull(db.getPriceList());
		assertNull(db.findStopsByName(5, "科博館"));
		assertEquals(false, db.loadStops(db.findRoute(5, 5300)));
	}
}
