/*
 * Subclasses SQLiteOpenHelper only to pass the name, factory and version through. Both callbacks
 * are empty, so a schema that does not match the version is left untouched and a missing file
 * opens as an empty database.
 */
package app.dialog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a route database that is built elsewhere (bundled or downloaded), so it creates and
 * upgrades nothing.
 */
public class RouteDbHelper extends SQLiteOpenHelper {

	public RouteDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
