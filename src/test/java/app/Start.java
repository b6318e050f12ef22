/*
 * Builds the launcher through its full lifecycle, waits for a dialog to appear, and prints the
 * text of the main screen and of that dialog. If no dialog shows within the waitFor limit, the run
 * fails with a timeout.
 */
package app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.busprice.LauncherActivity;
import server.StandInServer;

/**
 * The start command (README): runs the launcher under Robolectric with the stand-in servers up
 * and prints what the main screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Runs the looper until some dialog, from any source, is the latest one shown.
		Screens.waitFor(() -> Screens.latestDialog() != null);
		System.out.println("== main screen ==\n" + Screens.text(activity.getWindow().getDecorView()));
		System.out.println("== dialog ==\n" + Screens.text(Screens.latestDialog()));
		StandInServer.stop();
	}
}
