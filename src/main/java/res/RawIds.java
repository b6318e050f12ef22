package res;

import app.R;

/** Raw resource ids. */
public final class RawIds {
	/** the bundled route database, made by the build from src/main/sql */
	public static final int routeDatabase = R.raw.route_database;
}
