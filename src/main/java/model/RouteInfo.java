/*
 * Collects a route's stops as they are read. addStop files each stop by comparing its direction
 * with currentDirection and fills any null route name or destination labels from the route. Labels
 * are copied when a stop is added, so name, departure and destination must be set before stops are
 * added, and stops added earlier keep null labels. The three lookups scan the lists in order and
 * return the first match or null.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One route with its stops in both directions and the buses running on it.
 */
public class RouteInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int region;
	/** -1 when the database row has none; uid is the key then */
	public int routeId;
	public String uid;
	public int[] codes;

	public String name;
	/** origin of the route, the terminus of the return direction */
	public String departure;
	/** terminus of the forward direction */
	public String destination;
	public String description;
	public String district;
	public boolean favorite;

	/** the forward direction code */
	public int currentDirection;
	public ArrayList<ArrivalTime> arrivals = new ArrayList<ArrivalTime>();
	public ArrayList<Stop> allStops = new ArrayList<Stop>();
	public ArrayList<Stop> firstStops = new ArrayList<Stop>();
	public ArrayList<Stop> secondStops = new ArrayList<Stop>();

	public RouteInfo(int region) {
		this.region = region;
		// Starts at the forward code, so stops with direction 0 go to firstStops and any other
		// code goes to secondStops.
		currentDirection = Stop.forwardDirection;
	}

	/** adds the stop to its direction's list and fills the route labels it lacks */
	public void addStop(Stop s) {
		allStops.add(s);
		boolean forward = s.direction == currentDirection;
		(forward ? firstStops : secondStops).add(s);
		if (s.routeName == null) {
			s.routeName = name;
		}
		if (s.baseDestination == null) {
			s.baseDestination = destination;
		}
		if (s.returnDestination == null) {
			s.returnDestination = departure;
		}
		if (s.destination == null) {
			// For example, a return stop on a route from A to B gets destination A, the departure,
			// because it heads back there.
			s.destination = forward ? destination : departure;
		}
	}

	public Stop getStop(boolean forward, int stopId) {
		for (Stop s : forward ? firstStops : secondStops) {
			if (s.stopId == stopId) {
				return s;
			}
		}
		return null;
	}

	public Stop getStopBySequence(boolean forward, int seq) {
		for (Stop s : forward ? firstStops : secondStops) {
			if (s.seqNo == seq) {
				return s;
			}
		}
		return null;
	}

	/** by stop id, or by sequence when the id is 0 */
	public Stop getStop(int stopId, int sequence) {
		for (Stop s : allStops) {
			// A stop id of 0 switches the key to the sequence, so a stop whose real id is 0 can be
			// found only by its sequence.
			if (stopId != 0 ? s.stopId == stopId : s.seqNo == sequence) {
				return s;
			}
		}
		return null;
	}
}
