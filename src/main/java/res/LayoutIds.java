package res;

import app.R;

/** Layout resource ids. */
public final class LayoutIds {
	public static final int activityMain = R.layout.activity_main;
	public static final int THEME_PICKER = R.layout.theme_picker;
	public static final int route_list = R.layout.route_list;
	public static final int button_set_main = R.layout.button_set_main;
	public static final int button_set_taipei_main = R.layout.button_set_taipei_main;
	public static final int button_set_taipei_others = R.layout.button_set_taipei_others;
	public static final int button_set_type = R.layout.button_set_type;
	public static final int button_set_quick = R.layout.button_set_quick;
	public static final int button_set_hw = R.layout.button_set_hw;
	public static final int listview_district = R.layout.listview_district;
	public static final int button_search = R.layout.button_search;
	public static final int routeRow = R.layout.route_row;
	public static final int routeQuery = R.layout.route_query;
	public static final int listPage = R.layout.list_page;
	public static final int arrivalRow = R.layout.arrival_row;
	public static final int routeQueryHw = R.layout.route_query_hw;
	public static final int routePage = R.layout.route_page;
	public static final int stopQuery = R.layout.stop_query;
	public static final int directionRow = R.layout.direction_row;
	public static final int activityRouteMap = R.layout.activity_route_map;
	public static final int activityRouteMapHw = R.layout.activity_route_map_hw;
	public static final int onlineBusMap = R.layout.online_bus_map;
	public static final int publicBike = R.layout.public_bike;
	public static final int nearbyStop = R.layout.nearby_stop;
	public static final int activity_mystops = R.layout.activity_mystops;
	public static final int stopGroupRow = R.layout.stop_group_row;
	public static final int activity_carquery = R.layout.activity_carquery;
	public static final int stickedBusRow = R.layout.sticked_bus_row;
	public static final int hiddenRow = R.layout.hidden_row;
	public static final int busStopJsonRow = R.layout.bus_stop_json_row;
	public static final int fareRow = R.layout.fare_row;
}
