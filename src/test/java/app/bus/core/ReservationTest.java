/*
 * Drives drop-off reservation the way a rider and a bus beacon would: permissions are granted, the
 * app starts a Bluetooth LE scan, and beacon delivers a scan result whose device name carries the
 * bus plate. The onboard dialog then offers a reservation, a list dialog picks the drop-off stop,
 * and the result shows either in a dialog or in the route screen's reservation panel. Bluetooth LE
 * is switched on before each test, and the scan is stopped afterwards through the shared
 * ReservationManager instance, so no scan callback carries into the next test.
 */
package app.bus.core;

import static app.Screens.click;
import static app.Screens.latestDialog;
import static app.Screens.text;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import model.RouteInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.ScreenTest;
import app.busprice.LauncherActivity;
import app.R;
import server.StandInServer;
import tw.valnolix.bus.activity.RouteQuery;

/** Drop-off reservation, driven as the user and the bus's beacon would. */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest extends ScreenTest {
	/**
	 * The three runtime permissions the scan is started with; every test grants them together.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
	/**
	 * Used both to switch Bluetooth on and to reach the scan callbacks the app registers.
	 */
	ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());

	@Before
	public void enableBluetooth() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		bluetooth.setEnabled(true);
	}

	@After
	public void stopScan() {
		ReservationManager.getInstance().stopScan();
	}

	/** the bus's beacon is seen */
	void beacon(String plate) {
		// A beacon can reach the app only through a registered scan callback, so this waits until
		// one exists.
		waitFor(() -> !bluetooth.getLeScanCallbacks().isEmpty());
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// The advertised name is "CARNUM", then the plate length, then the plate: "CARNUM7KKA-001"
		// for KKA-001, the form the app reads the plate from.
		shadowOf(device).setName("CARNUM" + plate.length() + plate);
		// Signal strength -60 and an empty scan record are passed; only the device name carries
		// data here.
		bluetooth.getLeScanCallbacks().iterator().next().onLeScan(device, -60, new byte[0]);
	}

	LauncherActivity launchGranted() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	/** from the onboard dialog, reserves the stop at the picker's position */
	void reserve(int position) {
		waitFor(() -> latestDialog() != null && text(latestDialog()).contains("是否要預約下車站牌"));
		assertTrue(click(latestDialog(), "預約下車"));
		AlertDialog picker = (AlertDialog) latestDialog();
		ListView stops = picker.getListView();
		stops.performItemClick(null, position, position);
		// Waiting until the picker is no longer the latest dialog lets the reservation request go
		// out before the caller checks its outcome.
		waitFor(() -> latestDialog() != picker);
	}

	@Test
	public void theScanStartsOnceThePermissionsAreGranted() {
		LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Without granted permissions the launcher requests them with code 1001, and no scan is
		// registered until the answer arrives.
		waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
		assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
		assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
		shadowOf(app).grantPermissions(PERMISSIONS);
		// All three results are 0, PackageManager.PERMISSION_GRANTED, and after them exactly one
		// scan callback is registered.
		main.onRequestPermissionsResult(1001, PERMISSIONS, new int[] {0, 0, 0});
		assertEquals(1, bluetooth.getLeScanCallbacks().size());
	}

	@Test
	public void aBeaconOffersTheStopsAndReservesOne() {
		LauncherActivity main = launchGranted();
		beacon("KKA-001");
		// Once the first beacon is handled the callback list is empty, so the scan stops after one
		// bus is found.
		assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
		waitFor(() -> latestDialog() != null && text(latestDialog()).contains("KKA-001"));
		assertTrue(text(latestDialog()).contains("300"));
		assertTrue(click(latestDialog(), "預約下車"));
		ListView stops = ((AlertDialog) latestDialog()).getListView();
		// Twelve rows make up both six-stop directions of route 300; rows 0 and 6 start a
		// direction and add a third line naming its destination.
		assertEquals(12, stops.getAdapter().getCount());
		assertEquals("科博館\n2", text(stops.getAdapter().getView(2, null, stops)));
		assertEquals("臺中車站\n0\n靜宜大學", text(stops.getAdapter().getView(0, null, stops)));
		assertEquals("靜宜大學\n8\n臺中車站", text(stops.getAdapter().getView(6, null, stops)));
		stops.performItemClick(null, 2, 2);
		waitFor(() -> text(latestDialog()).contains("預約成功！"));
		assertTrue(text(latestDialog()).contains("下車站牌：科博館"));
		assertTrue(click(latestDialog(), "確定"));
		// Confirming the success dialog opens RouteQuery with the reserved route as a serialized
		// RouteInfo under QUERY_ROUTE.
		Intent route = shadowOf(main).getNextStartedActivity();
		assertEquals(RouteQuery.class.getName(), route.getComponent().getClassName());
		assertEquals("300", ((RouteInfo) route.getSerializableExtra("QUERY_ROUTE")).name);
	}

	RouteQuery openRoute() {
		RouteQuery.openRoute(app, 5, 5300);
		// Robolectric only records the started intent, so the route screen is built by hand from
		// it.
		return Robolectric.buildActivity(RouteQuery.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void theRouteScreenShowsTheReservationAndCancelsIt() {
		launchGranted();
		beacon("KKA-001");
		// Picker position 3 is the fourth stop of the first direction, and the panel names it as
		// the drop-off stop.
		reserve(3);
		RouteQuery route = openRoute();
		View panel = route.findViewById(R.id.reservation_panel);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("已預約 300 (KKA-001)\n秋紅谷 下車", ((TextView) route.findViewById(R.id.reservation_info)).getText().toString());
		assertEquals("4", ((TextView) route.findViewById(R.id.eta_minutes)).getText().toString());
		Button cancel = route.findViewById(R.id.reserve_button);
		assertEquals("取消", cancel.getText().toString());
		// While a reservation exists the reserve button reads as cancel; a successful cancel hides
		// the panel again.
		cancel.performClick();
		waitFor(() -> text(latestDialog()).contains("取消成功！"));
		waitFor(() -> panel.getVisibility() == View.GONE);
	}

	@Test
	public void aBusThatTakesNoReservationIsShownWithTheButtonOff() {
		// The launcher is never opened here, so the scan that receives the beacon is started from
		// the route screen.
		shadowOf(app).grantPermissions(PERMISSIONS);
		RouteQuery route = openRoute();
		beacon("KKA-002");
		View panel = route.findViewById(R.id.reservation_panel);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		// KKA-002 takes no reservations: the panel still names the plate, but the reserve button
		// is disabled.
		assertEquals("您在 (KKA-002) 車上\n但本車目前無法提供預約服務", ((TextView) route.findViewById(R.id.reservation_info)).getText().toString());
		assertFalse(route.findViewById(R.id.reserve_button).isEnabled());
	}

	@Test
	public void refusalsShowTheServicesMessage() throws Exception {
		launchGranted();
		beacon("KKA-001");
		// Reserving position 0, the first stop of the route, is refused, and the refusal's reason
		// is shown in the failure dialog.
		reserve(0);
		waitFor(() -> text(latestDialog()).contains("預約失敗！"));
		assertTrue(text(latestDialog()).contains("公車已經過此站"));

		launchGranted();
		beacon("KKA-001");
		reserve(4);
		RouteQuery route = openRoute();
		waitFor(() -> route.findViewById(R.id.reservation_panel).getVisibility() == View.VISIBLE);
		// Starting the server again while the reservation exists makes the later cancel come back
		// as not found, which the dialog reports.
		StandInServer.start();
		route.findViewById(R.id.reserve_button).performClick();
		waitFor(() -> text(latestDialog()).contains("取消失敗！"));
		assertTrue(text(latestDialog()).contains("找不到這筆預約"));
	}
}
