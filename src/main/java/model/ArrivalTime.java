/*
 * Holds one bus's state as plain public fields, so it can be serialized and copied. The position
 * and status fields given by the server are refreshed in place through copyDynamicFrom. code,
 * alias, custom, label and stop belong to the entry and stay put.
 */
package model;

import java.io.Serializable;

/**
 * One bus: a live vehicle on a route, or a plate tracked in CarQuery.
 */
public class ArrivalTime implements Serializable {
	private static final long serialVersionUID = 1L;

	public int region;
	/** -1 offline, -50 not fetched yet */
	public int routeId;
	/** plate number */
	public String code;
	public int stopId;
	public int stopIdOld;
	public int direction;
	public int sequence;

	public int nextStopIndex;
	public int status;
	public int speed;
	public int load;
	public int distance;
	public int delay;
	public int bearing;
	public double latitude;
	public double longitude;

	public String alias;
	public boolean custom;
	public String label;
	public Stop stop;
	/** the operator, as RouteInfo.routeName and routeColor key it */
	public int operatorId;
	/** 0 arriving at the stop, 1 leaving it, 2 out of service */
	public int arrivalState;

	/**
	 * Only the region is set here, and every other number starts at 0. So routeId 0 counts as
	 * operating until a value is copied in.
	 */
	public ArrivalTime(int region) {
		this.region = region;
	}

	/** on line and in service */
	public boolean isOperating() {
		// The offline and not-fetched codes are both negative, so either one makes the bus not
		// operating, as does state 2.
		return routeId >= 0 && arrivalState < 2;
	}

	/** copies what the server tells of the bus, keeping the tracked entry's own fields */
	public void copyDynamicFrom(ArrivalTime src) {
		// The plate code is not copied: it identifies the tracked entry and keeps the value it was
		// given.
		region = src.region;
		routeId = src.routeId;
		stopId = src.stopId;
		stopIdOld = src.stopIdOld;
		direction = src.direction;
		sequence = src.sequence;
		nextStopIndex = src.nextStopIndex;
		status = src.status;
		speed = src.speed;
		load = src.load;
		distance = src.distance;
		delay = src.delay;
		bearing = src.bearing;
		latitude = src.latitude;
		longitude = src.longitude;
		operatorId = src.operatorId;
		arrivalState = src.arrivalState;
	}
}
