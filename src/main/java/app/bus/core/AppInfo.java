/*
 * Reads the edition's settings from integer and string resources and installs the bundled route
 * database. Every getter is static and reads the resources again on each call, so nothing is
 * cached. prepareDatabase builds the file name from getDatabaseName plus ".db" in the app's
 * database directory. If a helper opens that name first, the file then exists and the copy is
 * skipped.
 */
package app.bus.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.R;

/**
 * The edition's values (region, modes, city and database names), read from resources.
 */
public class AppInfo {

	/** the edition's region code */
	public static int getRegion(Context context) {
		return context.getResources().getInteger(R.integer.edition_region);
	}

	/** in mode 0 the route screen's stop menu offers only the stop location */
	public static int getMode(Context context) {
		return context.getResources().getInteger(R.integer.edition_mode);
	}

	/** a nonzero search mode lists highway (region 10) routes beside the edition's own */
	public static int getSearchMode(Context context) {
		return context.getResources().getInteger(R.integer.edition_search_mode);
	}

	/** nonzero when a downloaded route database must also hold the Stops table */
	public static int getStopsFlag(Context context) {
		return context.getResources().getInteger(R.integer.edition_stops_flag);
	}

	public static String getCityName(Context context) {
		return context.getString(R.string.edition_city_name);
	}

	/** the route database's file name, without ".db" */
	public static String getDatabaseName(Context context) {
		return context.getString(R.string.edition_database_name);
	}

	public static String getAppName(Context context) {
		return context.getString(R.string.api_app_name);
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure, such as the package not being found, gives an empty string instead of
			// an exception.
			return "";
		}
	}

	/** copies the bundled route database into place when no database file is there yet */
	public static void prepareDatabase(Context context) throws Exception {
		File file = context.getDatabasePath(getDatabaseName(context) + ".db");
		// An existing file is never overwritten, so a database downloaded or copied earlier stays
		// as it is.
		if (file.exists()) {
			return;
		}
		// The database directory may not exist on a fresh install, and the output stream could not
		// create the file without it.
		file.getParentFile().mkdirs();
		InputStream in = context.getResources().openRawResource(R.raw.route_database);
		FileOutputStream out = new FileOutputStream(file);
		byte[] data = new byte[8192];
		int length;
		// read returns -1 at the end of the stream, and each pass writes only the bytes just read,
		// so a short final block is not padded.
		while ((length = in.read(data)) > 0) {
			out.write(data, 0, length);
		}
		in.close();
		out.close();
	}
}
