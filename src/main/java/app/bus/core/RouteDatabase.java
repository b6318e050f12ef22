/*
 * Reads bus routes, stops and fare rows from a local SQLite database and builds model objects from
 * them for lookups, name searches and nearby-stop queries. Every public query first calls
 * openDatabase, which opens a read-only connection on first use and keeps it in the shared
 * database field for later calls. Stop rows are read by fixed column position, and each stop is
 * then passed to the route found by findRoute so the route can fill in its labels. Each query
 * closes its cursor in a finally block and returns null when opening fails or an exception is
 * caught; searchRoutes also shows a dialog when it catches one.
 */
package app.bus.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v7.app.AlertDialog;

import model.ArrivalTime;
import model.RouteInfo;
import model.Stop;
import model.StopList;
import app.dialog.RouteDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class RouteDatabase {
	/**
	 * Stays null until openDatabase succeeds; from then on it is shared by every query until close
	 * is called.
	 */
	SQLiteDatabase database;
	/**
	 * Used to prepare and open the database, to read the search mode and sticky-route preferences,
	 * and to build the error dialogs.
	 */
	Context         context;

	public RouteDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Great-circle distance by the haversine formula on a sphere of radius 6371000 m; for example,
	 * a latitude change of 0.01 degrees gives about 0.0001745 rad, or roughly 1112 m.
	 */
	public static double distanceMeter(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000;	// meters
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLng/2) * Math.sin(dLng/2);
		// c is the central angle in radians, so multiplying it by the radius gives the arc length
		// in meters.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return (earthRadius * c);
	}

	/**
	 * Closes the connection only if openDatabase created one.
	 */
	public void close() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Looks up one stop by its region's own key: regions 1 and 2 share rows and match on routeId
	 * and stopId, region 5 also matches direction, and region 8 matches stopIdOld instead of
	 * stopId.
	 */
	public Stop findStop(ArrivalTime arrivalTime) {
		if (!openDatabase()) {
			return null;
		}

		Cursor cursor = null;
		try {
			String sql = "";
			if (arrivalTime.region == 1 || arrivalTime.region == 2) {
				sql = String.format(Locale.ENGLISH,
									"SELECT * FROM Stops WHERE routeId = '%d' AND stopId = '%d' AND " +
										"(region = '1' OR region = '2')",
									arrivalTime.routeId, arrivalTime.stopId);
			} else if (arrivalTime.region == 5) {
				sql = String.format(Locale.ENGLISH,
									"SELECT * FROM Stops WHERE routeId = '%d' AND goBack = '%d' AND " +
										"stopId = '%d' AND region = '5'",
									arrivalTime.routeId, arrivalTime.direction, arrivalTime.stopId);
			} else if (arrivalTime.region == 8) {
				sql = String.format(Locale.ENGLISH,
									"SELECT * FROM Stops WHERE routeId = '%d' AND goBack = '%d' AND " +
										"stopIdOld = '%d' AND region = '8'",
									arrivalTime.routeId, arrivalTime.direction, arrivalTime.stopIdOld);
			}

			cursor = database.rawQuery(sql, null);
			// Only the first matching row is used, and null is returned when no row matches.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				Stop stop = new Stop(cursor.getInt(14));
				stop.routeId      = cursor.getInt(1);
				stop.stopId       = cursor.getInt(2);
				stop.name         = cursor.getString(3);
				stop.returnName   = cursor.getString(4);
				stop.address      = cursor.getString(5);
				stop.groupName    = cursor.getString(8);
				stop.direction    = cursor.getInt(10);
				stop.longitude    = cursor.getDouble(11);
				stop.latitude     = cursor.getDouble(12);
				// The label shown to the user is the return name only when the row's direction
				// equals Stop.returnDirection.
				stop.displayName  = (stop.direction == Stop.returnDirection) ? stop.returnName : stop.name;
				setRouteLabels(stop);
				return stop;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Returns stops within 500 m of the location, grouped into one StopList per groupName; an
	 * empty list means nothing was near, and null means the open failed or the query threw.
	 */
	public ArrayList<StopList> findNearbyStops(Location location) {
		if (!openDatabase()) {
			return null;
		}
		Cursor cursor = null;
		try {
			ArrayList<StopList> stopLists = new ArrayList<StopList>();
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			// query
			String sql = String.format(Locale.ENGLISH,
					"SELECT * FROM Stops WHERE longitude between %f and %f;",
					lng - 0.02, lng + 0.02);

			// The SQL only narrows rows to a band of 0.02 degrees of longitude on each side; the
			// real cut is the distance test below.
			cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			HashMap<String, StopList> slMap = new HashMap<String, StopList>();
			for (int i = 0; i < cursor.getCount(); i++) {
				// compute distance
				double distance = distanceMeter(lat, lng, cursor.getDouble(12), cursor.getDouble(11));

				if (distance < 500) {
					Stop stop = new Stop(cursor.getInt(14));
					stop.routeId    = cursor.getInt(1);
					stop.stopId     = cursor.getInt(2);
					stop.name       = cursor.getString(3);
					stop.returnName = cursor.getString(4);
					stop.address    = cursor.getString(5);
					stop.seqNo      = cursor.getInt(6);
					stop.stopIdOld  = cursor.getInt(7);
					stop.groupName  = cursor.getString(8);
					stop.direction  = cursor.getInt(10);
					stop.latitude   = cursor.getDouble(12);
					stop.longitude  = cursor.getDouble(11);
					stop.eta        = -50;
					stop.distance   = distance;
					setRouteLabels(stop);

					// The map finds an existing group in constant time, while stopLists keeps the
					// groups in the order each was first seen.
					StopList sl = slMap.get(stop.groupName);
					if (sl == null) {
						sl = new StopList();
						slMap.put(stop.groupName, sl);
						stopLists.add(sl);
					}
					sl.add(stop);       // add a stop to the stopList
				}
				cursor.moveToNext();
			}

			// Each group is arranged only after all of its stops have been added.
			for (StopList sl : stopLists) {
				sl.arrange();
			}

			return stopLists;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// fills the stop's route name and termini from its route's row, as RouteInfo.addStop does
	void setRouteLabels(Stop stop) {
		RouteInfo route = findRoute(stop.region, stop.routeId);
		if (route != null) {
			route.addStop(stop);
		}
	}

	/**
	 * queryId is compared with the route's code column, not its routeId, and the row's routeId
	 * column is copied into the result.
	 */
	public RouteInfo findRoute(int region, int queryId) {
		if (!openDatabase()) {
			return null;
		}
		Cursor cursor = null;
		try {
			String sql = String.format(Locale.ENGLISH,
									   "SELECT * FROM Routes WHERE region = '%d' AND code = '%d';",
									   region, queryId);
			cursor = database.rawQuery(sql, null);
			int odColumnIndex = cursor.getColumnIndex("od");

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				RouteInfo route = new RouteInfo(cursor.getInt(7));
				route.routeId     = cursor.getInt(6);
				route.name        = cursor.getString(1);
				route.departure   = cursor.getString(4);
				route.destination = cursor.getString(5);
				if (odColumnIndex != -1) {
					route.description = cursor.getString(odColumnIndex);  // od
				}
				// Column 2 holds the main code and column 3 an optional comma list of extra codes;
				// for example, "300" and "301,302" give codes {300, 301, 302}. A non-numeric entry
				// throws, which is caught and makes the method return null.
				if (cursor.getString(3) == null) {
					route.codes = new int[] { cursor.getInt(2) };
				} else {
					String[] codeList = (cursor.getString(2) + "," + cursor.getString(3)).split(",");
					route.codes = new int[codeList.length];
					for (int i = 0; i < codeList.length; i++) {
						route.codes[i] = Integer.parseInt(codeList[i]);
					}
				}
				return route;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * A nonzero search mode adds region 10 rows to the search; region 1 always includes region 2.
	 */
	public ArrayList<RouteInfo> searchRoutes(int region, String name) {
		if (!openDatabase()) {
			return null;
		}
		Cursor cursor = null;
		try {
			ArrayList<RouteInfo> routeList      = new ArrayList<RouteInfo>();
			HashSet<String>      stickyFavList  = Preferences.getStickyRoutes(context);
			// A null name becomes an empty prefix, so the pattern "%" matches every route in the
			// chosen regions.
			String               routeName      = name != null ? name : "";
			String               sql;

			if (AppInfo.getSearchMode(context) != 0) {
				// query
				if (region == 1) {
					// The CASE puts regions 1 and 2 ahead of region 10, and names are sorted
					// within each group.
					sql = "SELECT * " +
						  "FROM Routes " +
						  "WHERE (region = '1' OR region = '2' OR region = '10') " +
						  "	AND (name LIKE ?) " +
						  "ORDER BY (CASE region WHEN 1 THEN 1 WHEN 2 THEN 1 WHEN 10 THEN 2 END), " +
						  "		  name ASC";
				} else {
					sql = String.format(Locale.ENGLISH, "SELECT * " +
									   	   				"FROM Routes " +
									   	   				"WHERE (region = '%d' OR region = '10') " +
									   	   				"	AND (name LIKE ?) " +
									   	   				"ORDER BY region ASC, " +
									   	   				"		  id ASC",
									   region);
				}
			} else {
				if (region == 1) {
					sql = "SELECT * " +
						  "FROM Routes " +
						  "WHERE (region = '1' OR region = '2') " +
						  "	AND (name LIKE ?) " +
						  "ORDER BY (CASE region WHEN 1 THEN 1 WHEN 2 THEN 1 WHEN 10 THEN 2 END), " +
						  "		  name ASC";
				} else {
					sql = String.format(Locale.ENGLISH, "SELECT * " +
									   	   				"FROM Routes " +
									   	   				"WHERE (region = '%d') " +
									   	   				"	AND (name LIKE ?) " +
									   	   				"ORDER BY region ASC, " +
									   	   				"		  id ASC",
									   region);
				}
			}
			// the search text is bound as a prefix pattern
			cursor = database.rawQuery(sql, new String[] { routeName + "%" });
			cursor.moveToFirst();
			int stickyStart = 0;

			// These columns may be missing from the table, so each is looked up by name and read
			// only when present.
			int odColumnIndex = cursor.getColumnIndex("od");
			int uidColumnIndex = cursor.getColumnIndex("uid");
			int cityColumnIndex = cursor.getColumnIndex("city");

			for (int i = 0; i < cursor.getCount(); i++) {
				RouteInfo route = new RouteInfo(cursor.getInt(7));
				// A null route id becomes -1, so the sticky check against region and routeId
				// cannot match on that id.
				if (!cursor.isNull(6)) {
					route.routeId = cursor.getInt(6);
				} else {
					route.routeId = -1;
				}
				route.name        = cursor.getString(1);
				route.departure   = cursor.getString(4);
				route.destination = cursor.getString(5);
				if (odColumnIndex != -1) {
					route.description = cursor.getString(odColumnIndex);  // od
				}
				if ((uidColumnIndex != -1) && (!cursor.isNull(uidColumnIndex))) {
					route.uid = cursor.getString(uidColumnIndex);
				}
				if ((cityColumnIndex != -1) && (!cursor.isNull(cityColumnIndex))) {
					route.district = cursor.getString(cityColumnIndex);
				}

				// Unlike findRoute, an empty string in column 3 is also treated as having no extra
				// codes.
				if (cursor.getString(3) == null || cursor.getString(3).equals("")) {
					route.codes = new int[] { cursor.getInt(2) };
				} else {
					String[] codeList = (cursor.getString(2) + "," + cursor.getString(3)).split(",");
					route.codes = new int[codeList.length];
					for (int j = 0; j < codeList.length; j++) {
						route.codes[j] = Integer.parseInt(codeList[j]);
					}
				}

				// move the sticky favorite route to the head
				if (stickyFavList.contains(Integer.toString(route.region) + "," + Integer.toString(route.routeId))) {
					routeList.add(stickyStart, route);
					route.favorite = true;
					stickyStart++;
				}
				else if (stickyFavList.contains(Integer.toString(route.region) + "," + route.uid)){
					routeList.add(stickyStart, route);
					route.favorite = true;
					stickyStart++;
				} else {
					routeList.add(route);
				}
				cursor.moveToNext();
			}

			return routeList;
		} catch (Exception ex) {
			ex.printStackTrace();
			// The user sees a dialog with the exception message, and the method still returns
			// null.
			AlertDialog.Builder dlgBox = new AlertDialog.Builder(context);
			dlgBox.setCancelable(false);
			dlgBox.setTitle("請將本畫面截圖，傳至公車通粉絲團");
			dlgBox.setMessage(ex.getMessage());
			dlgBox.setPositiveButton("關閉", null);
			dlgBox.show();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Matches the stop name exactly; a null name is bound as the text "null" by String.valueOf.
	 */
	public StopList findStopsByName(int region, String name) {
		if (!openDatabase()) {
			return null;
		}

		Cursor cursor = null;
		try {
			StopList stopList = new StopList();

			// query
			String sql = "";
			if (region == 1 || region == 2) {
				sql = "SELECT * FROM Stops WHERE (region = '1' OR region = '2') AND name = ?";
			} else {
				sql = String.format(Locale.ENGLISH,  "SELECT * FROM Stops WHERE region = '%d' AND name = ?",
									region);
			}

			cursor = database.rawQuery(sql, new String[] { String.valueOf(name) });
			// Returns null rather than an empty list when no stop has that name.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					Stop stop = new Stop(cursor.getInt(14));
					stop.routeId    = cursor.getInt(1);
					stop.stopId     = cursor.getInt(2);
					stop.name       = cursor.getString(3);
					stop.returnName = cursor.getString(4);
					stop.address    = cursor.getString(5);
					stop.seqNo      = cursor.getInt(6);
					stop.stopIdOld  = cursor.getInt(7);
					stop.groupName  = cursor.getString(8);
					stop.direction  = cursor.getInt(10);
					stop.latitude   = cursor.getDouble(12);
					stop.longitude  = cursor.getDouble(11);
					stop.eta        = -50;
					setRouteLabels(stop);

					stopList.add(stop);       // add a stop to the stopList
					cursor.moveToNext();
				}
				stopList.arrange();

				return stopList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Returns one map per fare row, keyed RouteName and PriceCode and ordered by id, or null when
	 * the table is empty.
	 */
	public ArrayList<HashMap<String, String>> getPriceList() {
		if (!openDatabase()) {
			return null;
		}
		Cursor cursor = null;
		try {
			// query
			String sql = "SELECT * FROM TaichungPrice ORDER BY id ASC";
			cursor = database.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ArrayList<HashMap<String, String>> priceList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < cursor.getCount(); i++) {
					HashMap<String, String> price = new HashMap<String, String>();
					price.put("RouteName", cursor.getString(1));
					price.put("PriceCode", cursor.getString(2));
					priceList.add(price);
					cursor.moveToNext();
				}
				return priceList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Once a connection exists, returns true at once. Otherwise it prepares the database file,
	 * then opens the file named by AppInfo plus ".db" through RouteDbHelper at version 1.
	 */
	boolean openDatabase() {
		if (database != null) {
			return true;
		}
		try {
			// Must run before the helper opens the file so that the helper finds it.
			AppInfo.prepareDatabase(context);
			String dbName = AppInfo.getDatabaseName(context) + ".db";
			RouteDbHelper dbHelper = new RouteDbHelper(context, dbName, null, 1);
			database = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder dlgBox = new AlertDialog.Builder(context);
			dlgBox.setCancelable(false);
			dlgBox.setTitle("請將本畫面截圖，傳至公車通粉絲團");
			dlgBox.setMessage(e.getMessage());
			dlgBox.setPositiveButton("關閉", null);
			dlgBox.show();
			// The database field stays null after a failure, so the next query tries to open it
			// again.
			return false;
		}
		return true;
	}

	/**
	 * Adds every stop of the route to it in seqNo order, so addStop receives them in route
	 * sequence; returns false when the route has no stop rows or a read fails.
	 */
	public boolean loadStops(RouteInfo route) {
		if (!openDatabase()) {
			return false;
		}
		Cursor cursor = null;
		try {
			// load stops of the route from database
			String sql = String.format(Locale.ENGLISH,
									   "SELECT * FROM Stops WHERE region = '%d' AND routeId = '%d' ORDER BY seqNo ASC;",
									   route.region, route.routeId);
			cursor = database.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// collect information of every stop
				for (int i = 0; i < cursor.getCount(); i++) {
					// Unlike the other stop queries, this one does not call setRouteLabels, since
					// the stops are added straight to the given route.
					Stop   stop = new Stop(cursor.getInt(14));
					stop.routeId     = cursor.getInt(1);
					stop.stopId      = cursor.getInt(2);
					stop.name        = cursor.getString(3);
					stop.returnName  = cursor.getString(4);
					stop.address     = cursor.getString(5);
					stop.seqNo       = cursor.getInt(6);
					stop.stopIdOld   = cursor.getInt(7);
					stop.groupName   = cursor.getString(8);
					stop.direction   = cursor.getInt(10);
					stop.longitude   = cursor.getDouble(11);
					stop.latitude    = cursor.getDouble(12);
					stop.displayName = (stop.direction == Stop.returnDirection) ? stop.returnName : stop.name;

					route.addStop(stop);       // add the stop to the route
					cursor.moveToNext();
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
}
