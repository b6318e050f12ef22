package res;

import app.R;

/** Drawable resource ids. */
public final class DrawableIds {
	public static final int addIcon = R.drawable.add_icon;
	public static final int removeIcon = R.drawable.remove_icon;
	public static final int favoriteOn = R.drawable.favorite_on;
	public static final int favoriteOff = R.drawable.favorite_off;
	public static final int arrivalMarker = R.drawable.arrival_marker;
	public static final int light_down_button = R.drawable.light_down_button;
	public static final int mainRouteList = R.drawable.main_route_list;
	public static final int mainMyStops = R.drawable.main_my_stops;
	public static final int mainNearbyStop = R.drawable.main_nearby_stop;
	public static final int mainCarQuery = R.drawable.main_car_query;
	public static final int mainPublicBike = R.drawable.main_public_bike;
	public static final int mainBusPrice = R.drawable.main_bus_price;
}
