package app.bus.core;

import model.RouteDirection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Route 單條路線
 */
public class Route implements Serializable {
	public int routeId;
	public String routeName;

	public HashMap<Integer, RouteDirection> stopsById;
	public LinkedList<RouteDirection> stopsInOrder;

	public Route(int ri, String rn) {
		routeId = ri;
		routeName = rn;
		stopsById = new HashMap<Integer, RouteDirection>();
		stopsInOrder = new LinkedList<RouteDirection>();
	}

	/**
	 * A repeated id replaces the map entry, but the list keeps both copies.
	 */
	public void addStop(RouteDirection rd) {
		stopsById.put(rd.id, rd);
		stopsInOrder.add(rd);
	}

	public RouteDirection getStopById(int i) {
		return stopsById.get(i);
	}

	/**
	 * Throws for n outside the list. LinkedList.get walks the list, so indexing costs grow with n.
	 */
	public RouteDirection getStopAt(int n) {
		return stopsInOrder.get(n);
	}
}
