/*
 * Holds one stop of one route and direction, with its live estimate and the buses attached to it.
 * Its identity is region, route, stop id and direction, so the same stop on two routes or in both
 * directions counts as two stops. One comparator orders stops by estimate, and the other orders
 * StopList groups by their nearest stop. Both fall back to a route name order that compares
 * leading numbers as numbers.
 */
package model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * One stop of a route in one direction, with the live estimate the server gave for it.
 */
public class Stop implements Serializable {
	private static final long serialVersionUID = 1L;

	/** direction code of the forward (outbound) direction */
	public static final int forwardDirection = 0;
	/** direction code of the return direction */
	public static final int returnDirection = 1;

	public int region;
	public int routeId;
	public int stopId;
	public int stopIdOld;

	public String name;
	public String returnName;
	public String displayName;
	public String address;
	public String groupName;
	public String routeName;
	/** the terminus this stop's direction heads to, shown as "往 X" */
	public String destination;
	public String baseDestination;
	public String returnDestination;

	public int direction;
	/** slot of the stop in the caller's array, carried through ApiClient.syncEntries */
	public int index;
	public int seqNo;
	public double latitude;
	public double longitude;
	public double distance;

	/** estimate in seconds, or a code: -50 loading, -99 no data */
	public int eta;
	public String note;
	public int platform;
	public LinkedList<ArrivalTime> arrivals;

	public Stop(int region) {
		this.region = region;
		// A new stop shows the loading code until a refresh sets its estimate.
		eta = -50;
	}

	public void setArrivalTime(ArrivalTime a) {
		if (arrivals == null) {
			// The list is created on first use, so a stop with no buses keeps arrivals null and
			// readers must check for null.
			arrivals = new LinkedList<ArrivalTime>();
		}
		arrivals.add(a);
	}

	/** called after a refresh copied the new estimate in; the buses are attached again after it */
	public void refresh() {
		arrivals = null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Stop)) {
			return false;
		}
		Stop s = (Stop) o;
		return region == s.region && routeId == s.routeId && stopId == s.stopId && direction == s.direction;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields as equals, so equal stops always get the same hash.
		return ((region * 31 + routeId) * 31 + stopId) * 31 + direction;
	}

	/** compares route names by their leading number first, so "12" comes before "300" */
	static int compareRouteNames(String a, String b) {
		if (a == null || b == null) {
			// A null name sorts after any non-null one, and two nulls compare equal.
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		int na = leadingNumber(a), nb = leadingNumber(b);
		// Names with the same leading number, or with none, fall back to plain string order, so
		// "12" comes before "12A".
		return na != nb ? Integer.compare(na, nb) : a.compareTo(b);
	}

	static int leadingNumber(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		// A name with no leading digits sorts after all numbered names. More than nine digits are
		// treated the same way, so parseInt never sees a number beyond int range.
		return i == 0 || i > 9 ? Integer.MAX_VALUE : Integer.parseInt(s.substring(0, i));
	}

	/** soonest estimate first, stops without an estimate last; then by route and direction */
	public static final Comparator<Stop> SORT_ORDER = new Comparator<Stop>() {
		@Override
		public int compare(Stop a, Stop b) {
			// Any negative code, loading or no data alike, counts as having no estimate and goes
			// last.
			if ((a.eta < 0) != (b.eta < 0)) {
				return a.eta < 0 ? 1 : -1;
			}
			// Two stops without an estimate are not ordered by their codes; they fall through to
			// route and direction.
			if (a.eta >= 0 && a.eta != b.eta) {
				return Integer.compare(a.eta, b.eta);
			}
			int c = compareRouteNames(a.routeName, b.routeName);
			return c != 0 ? c : Integer.compare(a.direction, b.direction);
		}
	};

	/** nearest group first; groups are arranged so that their first stop is the nearest */
	public static final Comparator<StopList> listComparator = new Comparator<StopList>() {
		@Override
		public int compare(StopList a, StopList b) {
			if (a.isEmpty() || b.isEmpty()) {
				// An empty group has no first stop, so empty groups sort after non-empty ones,
				// because Boolean.compare puts false first.
				return Boolean.compare(a.isEmpty(), b.isEmpty());
			}
			// Only the first stop's distance is read, so each group must have been arranged
			// beforehand.
			return Double.compare(a.getFirst().distance, b.getFirst().distance);
		}
	};
}
