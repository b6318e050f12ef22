/*
 * Checks that a StationRecord's icon style always matches its icon text, because PublicBike caches
 * marker icons by text and equal text must mean equal style. true asks for the bike count and
 * false for the free docks, and status 0 marks a closed station.
 */
package model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** PublicBike caches marker icons by their text, so a station's icon style must follow its text. */
public class StationRecordTest {

	static StationRecord station(int bikes, int docks, int active) {
		StationRecord s = new StationRecord(5);
		s.availableBikes = bikes;
		s.freeDocks = docks;
		s.status = active;
		return s;
	}

	@Test
	public void theIconStyleFollowsTheIconText() {
		StationRecord full = station(12, 2, 1);
		assertEquals("12", full.getIconText(true));
		assertEquals(5, full.getIconStyle(true));
		assertEquals("2", full.getIconText(false));
		assertEquals(7, full.getIconStyle(false));
		StationRecord empty = station(0, 12, 1);
		assertEquals(3, empty.getIconStyle(true));
		// An empty station's dock view and a full station's bike view both show 12, so their
		// styles must match.
		assertEquals(full.getIconStyle(true), empty.getIconStyle(false));
		StationRecord closed = station(5, 7, 0);
		// A closed station shows a fixed text, with style 3.
		assertEquals("停", closed.getIconText(true));
		assertEquals(3, closed.getIconStyle(false));
	}
}
