package res;

import app.R;

/** String resource ids. */
public final class StringIds {
	public static final int app_name = R.string.app_name;
	/** the transit API client id and path segment */
	public static final int appName = R.string.api_app_name;
	public static final int routeDatabaseVersion = R.string.route_database_version;
	public static final int meta_version = R.string.meta_version;
	public static final int meta_appID = R.string.meta_app_id;
	public static final int app_interstitial_ad_unit_id = R.string.app_interstitial_ad_unit_id;
	public static final int adUnitId = R.string.ad_unit_id;
	public static final int adUnitRouteQuery = R.string.ad_unit_route_query;
	public static final int adUnitStopQuery = R.string.ad_unit_stop_query;
	public static final int carQuery_adUnitID = R.string.car_query_ad_unit_id;
	public static final int myStops_adUnitID = R.string.my_stops_ad_unit_id;
	public static final int nearbyStopBannerId = R.string.nearby_stop_banner_id;
	public static final int publicBikeBannerId = R.string.public_bike_banner_id;
}
