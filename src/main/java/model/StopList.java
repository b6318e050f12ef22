/*
 * A LinkedList of stops that sorts itself in place. After arrange, the first element is the
 * nearest stop, which Stop.listComparator uses to order whole groups.
 */
package model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * The stops of one physical stop (one group name), nearest first.
 */
public class StopList extends LinkedList<Stop> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** sorts by distance, then route name, then direction; keeps every stop */
	public void arrange() {
		Collections.sort(this, new Comparator<Stop>() {
			@Override
			public int compare(Stop a, Stop b) {
				// Stops at equal distances fall back to route name order and then direction order.
				int c = Double.compare(a.distance, b.distance);
				if (c == 0) {
					c = Stop.compareRouteNames(a.routeName, b.routeName);
				}
				return c != 0 ? c : Integer.compare(a.direction, b.direction);
			}
		});
	}
}
