/*
 * Opens the fare screen from the main screen and works its three spinners: a filter narrows the
 * routes, a route loads its stops, and a boarding stop fills the results with the fare to every
 * other stop. A spinner selection reaches its listener only once the main looper is idled, which
 * choose does, and server answers arrive later, so the tests wait for them. The second test holds
 * the server's answers back to check that only the answer to the latest choice is applied.
 */
package app.busprice;

import static app.Screens.rows;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.ScreenTest;
import server.StandInServer;

/** Fares, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BusPriceActivityTest extends ScreenTest {

	static String items(Adapter adapter) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Position 0, the placeholder prompt, is included in the joined text.
			b.append(b.length() > 0 ? "," : "").append(adapter.getItem(i));
		}
		return b.toString();
	}

	static void choose(BusPriceActivity fares, int spinner, int position) {
		Spinner view = fares.findViewById(spinner);
		view.setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsFaresFromTheBoardingStopToEveryOther() {
		BusPriceActivity fares = fromMain(R.id.button_bus_price, BusPriceActivity.class);
		Spinner routes = fares.findViewById(R.id.routeSpinner);
		Spinner stops = fares.findViewById(R.id.stopSpinner);
		assertEquals("請選擇乘車路線,300,301,中12", items(routes.getAdapter()));
		// Filter position 3 leaves only routes 300 and 301.
		choose(fares, R.id.filterSpinner, 3);
		assertEquals("請選擇乘車路線,300,301", items(routes.getAdapter()));

		choose(fares, R.id.routeSpinner, 1);
		// Seven items: the placeholder and route 300's six stops.
		waitFor(() -> stops.getAdapter().getCount() == 7);
		assertEquals("請選擇上車站牌,臺中車站,仁愛醫院,科博館,秋紅谷,東海大學,靜宜大學", items(stops.getAdapter()));
		assertTrue(stops.isEnabled());

		choose(fares, R.id.stopSpinner, 3);
		// Boarding at position 3 lists every other stop of the route, each with its cash and card
		// fares.
		waitFor(() -> !rows(fares.findViewById(R.id.resultsView)).isEmpty());
		assertEquals("臺中車站|投現：全20/半10　刷卡：免費\n仁愛醫院|投現：全20/半10　刷卡：免費\n"
				+ "秋紅谷|投現：全20/半10　刷卡：免費\n東海大學|投現：全20/半10　刷卡：免費\n"
				+ "靜宜大學|投現：全30/半15　刷卡：全4/半2\n", rows(fares.findViewById(R.id.resultsView)));

		// With the server stopped, a failed lookup shows a toast, closes the progress dialog and
		// leaves the earlier results in place.
		StandInServer.stop();
		choose(fares, R.id.stopSpinner, 1);
		waitFor(() -> "發生錯誤，無法取得票價資訊\n請檢查網路狀態或稍後再試".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!fares.progressDialog.isShowing());
		assertTrue(rows(fares.findViewById(R.id.resultsView)).startsWith("臺中車站|"));
	}

	@Test
	public void answersToEarlierChoicesAreDropped() throws Exception {
		BusPriceActivity fares = fromMain(R.id.button_bus_price, BusPriceActivity.class);
		Spinner stops = fares.findViewById(R.id.stopSpinner);
		choose(fares, R.id.routeSpinner, 1);
		waitFor(() -> stops.getAdapter().getCount() == 7);
		// Every answer arrives only after the last choice, so the screen must keep route 300's
		// stops and no results, dropping the answers to the stop pick and to route 301.
		StandInServer.holdingAnswers(() -> {
			choose(fares, R.id.stopSpinner, 3);
			choose(fares, R.id.routeSpinner, 2);
			choose(fares, R.id.routeSpinner, 1);
			return null;
		});
		waitFor(() -> !fares.progressDialog.isShowing());
		// The sleep and idle give any late answer time to land, so the empty results show it was
		// dropped.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals("請選擇上車站牌,臺中車站,仁愛醫院,科博館,秋紅谷,東海大學,靜宜大學", items(stops.getAdapter()));
		assertEquals("", rows(fares.findViewById(R.id.resultsView)));
	}
}
