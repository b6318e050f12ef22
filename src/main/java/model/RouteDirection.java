/*
 * Keeps a direction's stops in the order they were added, along with the buses seen on it. Lookups
 * are linear scans. findStop returns the first stop with the id or null, while getStop indexes the
 * list and throws for a position out of range.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One path of a highway route, with its stops in order and its buses.
 */
public class RouteDirection implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public ArrayList<Stop> stops = new ArrayList<Stop>();
	public ArrayList<ArrivalTime> arrivals = new ArrayList<ArrivalTime>();

	public RouteDirection(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public void addStop(Stop s) {
		stops.add(s);
	}

	public Stop findStop(int stopId) {
		for (Stop s : stops) {
			if (s.stopId == stopId) {
				return s;
			}
		}
		return null;
	}

	public Stop getStop(int position) {
		return stops.get(position);
	}
}
