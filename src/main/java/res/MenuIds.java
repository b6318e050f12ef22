package res;

import app.R;

/** Menu resource ids. */
public final class MenuIds {
	public static final int main = R.menu.main;
	public static final int menu_route_list = R.menu.menu_route_list;
	public static final int routeOptions = R.menu.route_options;
	public static final int routeQueryHw = R.menu.route_query_hw;
	public static final int stopQuery = R.menu.stop_query;
	public static final int routeMap = R.menu.route_map;
	public static final int carquery = R.menu.carquery;
}
