/*
 * Exercises ApiClient, built from the app context and a region number, against StandInServer,
 * checking that a route record from RouteDatabase comes back filled with stops, arrival estimates
 * and buses. Every call builds its own client, and route300 looks the route up again each time, so
 * no call reads a record an earlier call has already filled. The last test uses
 * StandInServer.failHosts to choose which hosts refuse, so its first check passes only if the
 * client moves on to another host after a failure.
 */
package app.bus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import model.ArrivalTime;
import model.RouteDirection;
import model.RouteInfo;
import model.StationRecord;
import model.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ScreenTest;
import server.StandInServer;

/** ApiClient as the app creates it, against the stand-in transit server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends ScreenTest {
	RouteInfo route300() {
		return new RouteDatabase(app).findRoute(5, 5300);
	}

	@Test
	public void loadsARouteWithEstimatesInSecondsAndItsBuses() {
		// refreshRecord fills both directions, six stops each way here, gives estimates in seconds
		// (120 for the museum stop, not 2 minutes), and adds the route's buses to arrivals.
		RouteInfo full = new ApiClient(app, 5).refreshRecord(route300());
		assertEquals(6, full.firstStops.size());
		assertEquals(6, full.secondStops.size());
		Stop museum = full.getStop(true, 530003);
		assertEquals("科博館", museum.name);
		assertEquals(120, museum.eta);
		assertEquals("靜宜大學", museum.destination);
		assertEquals("臺中車站", full.getStop(false, 530054).destination);
		assertEquals(2, full.arrivals.size());
		// The second bus runs in direction 1, the direction held in secondStops, and is reported
		// at stop 530053.
		assertEquals(1, full.arrivals.get(1).direction);
		assertEquals(530053, full.arrivals.get(1).stopId);

		// refreshRecordBasic still gives estimates, and -1 marks a stop with none, as at the first
		// stop of the forward direction.
		RouteInfo basic = new ApiClient(app, 5).refreshRecordBasic(route300());
		assertEquals(60, basic.getStop(false, 530054).eta);
		assertEquals(-1, basic.getStop(true, 530001).eta);
	}

	@Test
	public void loadsAHighwayRouteByDirection() {
		// Region 10 routes come back per direction: fetchGroups returns both directions, looked up
		// by direction id, each with its own stop estimates and bus list.
		Route groups = new ApiClient(app, 10).fetchGroups(1619);
		assertEquals(2, groups.directions.size());
		RouteDirection north = groups.getDirection(16190);
		assertEquals("往 臺中轉運站", north.name);
		assertEquals(180, north.findStop(161903).eta);
		assertEquals("FAB-101", north.arrivals.get(0).code);
		assertEquals(161901, north.arrivals.get(0).stopId);

		Route summaries = new ApiClient(app, 10).fetchSummaries(1619);
		assertEquals(60, summaries.getDirection(16190).findStop(161902).eta);
	}

	@Test
	public void syncsStopsPlatesAndBikeStationsInRequestOrder() {
		Stop first = new Stop(5);
		first.routeId = 5301;
		first.stopId = 530103;
		first.index = 7;
		Stop second = new Stop(5);
		second.routeId = 5300;
		second.direction = 1;
		second.stopId = 530055;
		second.index = 3;
		// syncEntries takes stops from different routes and directions in one call and answers in
		// request order, keeping each caller's index (7 and 3) on the result.
		Stop[] result = new ApiClient(app, 5).syncEntries(new Stop[] {first, second});
		assertEquals(7, result[0].index);
		assertEquals(180, result[0].eta);
		assertEquals(3, result[1].index);
		assertEquals(180, result[1].eta);

		ArrivalTime known = new ArrivalTime(5);
		known.code = "KKA-002";
		ArrivalTime unknown = new ArrivalTime(5);
		unknown.code = "XYZ-999";
		// A plate the server does not know still gets its slot, with routeId -1, so the result
		// array stays aligned with the request.
		ArrivalTime[] buses = new ApiClient(app, 5).fetchDetails(new ArrivalTime[] {known, unknown});
		assertEquals(5300, buses[0].routeId);
		assertEquals(1, buses[0].direction);
		assertEquals(530053, buses[0].stopId);
		assertEquals(-1, buses[1].routeId);

		StationRecord[] stations = new ApiClient(app, 5).fetchBikeStations(5);
		assertEquals(4, stations.length);
		assertEquals("科博館站", stations[0].name);
		assertEquals(12, stations[0].availableBikes);
		assertEquals(8, stations[0].freeDocks);
	}

	@Test
	public void skipsFailingHostsAndGivesNullWhenEveryHostRefuses() {
		// With three hosts refusing, refreshRecord still returns all twelve stops, which it can do
		// only by trying a further host.
		StandInServer.failHosts("api0.transit.example", "api1.transit.example", "api2.transit.example");
		assertEquals(12, new ApiClient(app, 5).refreshRecord(route300()).allStops.size());

		StandInServer.failHosts();
		// An unknown route id (9999) and a bike query for region 7 both give null rather than
		// throwing.
		RouteInfo missing = new RouteInfo(5);
		missing.routeId = 9999;
		assertNull(new ApiClient(app, 5).refreshRecord(missing));
		assertTrue(new ApiClient(app, 5).fetchBikeStations(7) == null);
	}
}
