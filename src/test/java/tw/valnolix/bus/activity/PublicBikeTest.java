/*
 * Drives the public bike map screen from the main screen and checks its station markers, camera,
 * location handling and server failure. Every test opens the screen through open(), which waits
 * for the progress dialog to close, so the stations have loaded before the map is read. Tests that
 * call locate, deny a permission or stop StandInServer do so before open(), because the screen
 * reads the location and requests stations as it starts.
 */
package tw.valnolix.bus.activity;

import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.ScreenTest;
import server.StandInServer;

/** Public bikes, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PublicBikeTest extends ScreenTest {

	/** the stations arrive once the screen has started and read the device's location */
	PublicBike open() {
		PublicBike bikes = StandInServer.holdingAnswers(() -> fromMain(R.id.button_public_bike, PublicBike.class));
		// Polls until the progress dialog hides; asserting on markers before this would see a map
		// with no stations yet.
		waitFor(() -> !bikes.progressDialog.isShowing());
		return bikes;
	}

	@Test
	public void stationsShowAsRentOrReturnMarkersAndTellTheirInfo() {
		PublicBike bikes = open();
		GoogleMap map = bikes.googleMap;
		// With no located device the camera rests at this latitude at zoom 15; the refusal case in
		// the second test expects the same point.
		assertEquals(24.155525, map.getCamera().target.latitude, 1e-6);
		assertEquals(15, map.getCamera().zoom, 0);
		assertEquals(4, bikes.rentMarkers.size());
		Marker rent = bikes.rentMarkers.get(0);
		assertEquals("科博館站", rent.getTitle());
		assertEquals("可借 12 / 可還 8", rent.getSnippet());
		assertTrue(rent.isVisible());
		// Each station has a rent marker and a return marker at the same index of two parallel
		// lists, and only the group chosen in typeGroup is visible, rent by default.
		assertFalse(bikes.returnMarkers.get(0).isVisible());

		bikes.typeGroup.check(R.id.return_button);
		assertFalse(rent.isVisible());
		assertTrue(bikes.returnMarkers.get(0).isVisible());

		// clickMarker returns false, so the click is not consumed, while the info panel fills with
		// name, address, counts and a paused-service note for station 3.
		assertFalse(map.clickMarker(bikes.returnMarkers.get(3)));
		assertEquals("東海大學站\n臺中市西屯區台灣大道四段\n可借 5 輛，可還 7 位（暫停服務）",
				((TextView) bikes.findViewById(R.id.info_text)).getText().toString());
	}

	@Test
	public void theCameraFollowsANearbyLocationAndARefusalIsToldOf() {
		locate(24.1584, 120.6664);
		PublicBike bikes = open();
		// The camera moves once the fix arrives, not during open(), so the test polls for the
		// exact latitude passed to locate.
		waitFor(() -> bikes.googleMap.getCamera().target.latitude == 24.1584);
		assertTrue(bikes.googleMap.isMyLocationEnabled());
		bikes.googleMap.clickMarker(bikes.rentMarkers.get(0));
		// With a known location the info text gains a fourth line, the distance, here 100 metres.
		assertEquals("科博館站\n臺中市西區科博館前\n可借 12 輛，可還 8 位\n距離 100 公尺",
				((TextView) bikes.findViewById(R.id.info_text)).getText().toString());

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PublicBike refused = open();
		// The denied result is delivered by hand with request code 0; the screen answers with a
		// toast and keeps the default camera.
		refused.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("無法取得您的位置，請至設定開啟權限", ShadowToast.getTextOfLatestToast());
		assertEquals(24.155525, refused.googleMap.getCamera().target.latitude, 1e-6);
	}

	@Test
	public void aServerDownClosesTheDialogAndSaysSo() {
		// Stopping the server before open() makes the station request fail; open() still returns
		// because the dialog closes, and the error toast arrives later, hence the poll.
		StandInServer.stop();
		open();
		waitFor(() -> "發生錯誤，請檢查網路連線，或稍後重試".equals(ShadowToast.getTextOfLatestToast()));
	}
}
