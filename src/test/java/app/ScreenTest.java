/*
 * Base class for Robolectric screen tests. Before each test it stores theme 4 in the default
 * preferences and starts StandInServer, and it stops the server after each test. Subclasses call
 * locate to grant location access and set a last known GPS fix, then intentFromMain or fromMain to
 * open a screen the way a tap on the main screen would.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.busprice.LauncherActivity;
import server.StandInServer;

/** Runs the app's screens against the stand-in servers, with a theme already picked. */
public abstract class ScreenTest {
	protected Application app = RuntimeEnvironment.getApplication();
	protected SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void startServers() throws Exception {
		// The theme is written before the server starts and before the test builds any activity.
		prefs.edit().putInt("theme", 4).apply();
		StandInServer.start();
	}

	@After
	public void stopServers() {
		StandInServer.stop();
	}

	/** the device knows where it is, and the app may ask */
	protected void locate(double latitude, double longitude) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** taps a button of the main screen and returns the intent it starts */
	protected Intent intentFromMain(int button) {
		// Each call builds a fresh main screen through the full lifecycle, so the launcher's
		// onCreate runs again.
		LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		main.findViewById(button).performClick();
		// Returns null when the tap starts no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	/** taps a button of the main screen and builds the screen it opens */
	protected <T extends Activity> T fromMain(int button, Class<T> screen) {
		return Robolectric.buildActivity(screen, intentFromMain(button)).setup().get();
	}
}
