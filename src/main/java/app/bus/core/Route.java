/*
 * Stores one route's id and name plus its directions, indexed two ways: by direction id in a map
 * and by insertion position in a list.
 */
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

	public HashMap<Integer, RouteDirection> directionsById;
	public LinkedList<RouteDirection> directions;

	public Route(int ri, String rn) {
		routeId = ri;
		routeName = rn;
		directionsById = new HashMap<Integer, RouteDirection>();
		directions = new LinkedList<RouteDirection>();
	}

	/**
	 * Writing to both collections keeps them in step; a repeated id replaces the map entry but
	 * adds a second list entry.
	 */
	public void addDirection(RouteDirection rd) {
		directionsById.put(rd.id, rd);
		directions.add(rd);
	}

	public RouteDirection getDirection(int i) {
		return directionsById.get(i);
	}

	public RouteDirection getDirectionAt(int n) {
		return directions.get(n);
	}
}
