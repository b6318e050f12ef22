/*
 * Starts LauncherActivity through Robolectric and checks its first-run work and main screen: the
 * theme picker, the copy of the route database, the update check, the rate and satisfaction
 * prompts, push notice extras, menu links, and the interstitial ad shown on leaving the fare
 * screen. launch waits for a toast or a dialog because the startup check answers asynchronously
 * and the tests read what it shows. A screen started from the launcher is only recorded as an
 * intent, so tests read it from the shadow and build it by hand.
 */
package app.busprice;

import static app.Screens.click;
import static app.Screens.find;
import static app.Screens.latestDialog;
import static app.Screens.text;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ScreenTest;
import app.bus.core.AppInfo;
import app.dialog.ThemePickerDialog;
import app.R;
import server.StandInServer;
import tw.valnolix.bus.activity.CarQuery;
import tw.valnolix.bus.activity.MyStop;
import tw.valnolix.bus.activity.NearbyStop;
import tw.valnolix.bus.activity.PublicBike;
import tw.valnolix.bus.activity.RouteList;
import tw.valnolix.bus.fcm.NotificationViewer;

import static org.robolectric.Shadows.shadowOf;

/** The app's start and its main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends ScreenTest {

	LauncherActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
	}

	LauncherActivity launch(Intent intent) {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || latestDialog() != null);
		return activity;
	}

	String started(LauncherActivity activity) {
		// Each call takes one recorded intent off the queue, so it is called once per click to
		// keep each click paired with its screen.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartPicksAThemeCopiesTheDatabaseAndOpensEachScreen() {
		// With no stored theme the launcher treats this as a first start and shows
		// ThemePickerDialog.
		prefs.edit().remove("theme").apply();
		LauncherActivity activity = launch();
		assertTrue(latestDialog() instanceof ThemePickerDialog);
		// currentRouteDB 1 and the .db file under its AppInfo name show that the bundled database
		// was copied.
		assertEquals(1, prefs.getInt("currentRouteDB", 0));
		assertTrue(activity.getDatabasePath(AppInfo.getDatabaseName(activity) + ".db").exists());
		waitFor(() -> "您的公車通目前是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		Class<?>[] screens = {RouteList.class, MyStop.class, NearbyStop.class, CarQuery.class, PublicBike.class, BusPriceActivity.class};
		int[] buttons = {R.id.button_route_list, R.id.button_my_stops, R.id.button_nearby_stop,
				R.id.button_car_query, R.id.button_public_bike, R.id.button_bus_price};
		// buttons and screens are matched by index.
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(activity));
		}
		assertEquals("路線查詢", ((Button) activity.findViewById(R.id.button_route_list)).getText().toString());
	}

	@Test
	public void pickingAThemeStoresItAndRestartsInIt() {
		prefs.edit().remove("theme").apply();
		LauncherActivity activity = launch();
		ListView themes = latestDialog().findViewById(R.id.theme_list);
		// Picking the third theme stores 2, finishes the launcher and starts it again, and the new
		// instance draws its status bar in that theme's colour.
		themes.performItemClick(themes.getChildAt(2), 2, 2);
		assertEquals(2, prefs.getInt("theme", -1));
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		LauncherActivity restarted = Robolectric.buildActivity(LauncherActivity.class, restart).setup().get();
		assertEquals(0xFF0D1F3C, restarted.getWindow().getStatusBarColor());
	}

	void checkForUpdate(LauncherActivity activity) {
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.menu_update);
	}

	@Test
	public void updateCheckOffersTheAppOrTheDatabaseOrSaysItIsCurrent() {
		// A higher first value offers an app update; below, a higher second value offers a
		// database update, and accepting it raises currentRouteDB to 2.
		StandInServer.setVersions(2, 1);
		LauncherActivity activity = launch();
		waitFor(() -> latestDialog() != null && text(latestDialog()).contains("已有更新版本"));

		StandInServer.setVersions(1, 2);
		checkForUpdate(activity);
		waitFor(() -> text(latestDialog()).contains("已有新版路線資料庫"));
		click(latestDialog(), "是");
		waitFor(() -> "路線資料庫更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, prefs.getInt("currentRouteDB", 0));

		checkForUpdate(activity);
		waitFor(() -> "您的公車通目前是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// With the server stopped, the check reports that it cannot reach the update information.
		StandInServer.stop();
		checkForUpdate(activity);
		waitFor(() -> "目前無法檢查程式更新".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void satisfactionAnswerTurnsTheRatePromptOnAndItsAnswerIsStored() {
		// The launch counts and an install time three days back are set so that the rate prompt
		// appears on this launch.
		prefs.edit().putInt("LaunchTimes", 15).putBoolean("SouldClearRateState65", false)
				.putInt("RatePrompt_launches", 14)
				.putLong("RatePrompt_installTime", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).apply();
		LauncherActivity activity = launch();
		waitFor(() -> latestDialog() != null && text(latestDialog()).contains("給我們評分"));
		Dialog rate = latestDialog();
		((android.support.v7.app.AlertDialog) rate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !rate.isShowing());
		// The positive answer is stored as AppRateState 1.
		assertEquals(1, prefs.getInt("AppRateState", 0));

		Button satisfaction = activity.findViewById(R.id.satisfaction_button);
		satisfaction.performClick();
		ListView levels = ((android.support.v7.app.AlertDialog) latestDialog()).getListView();
		// The second satisfaction level is stored as 1, turns ShouldPromptRate67 on and hides the
		// satisfaction button.
		levels.performItemClick(levels.getChildAt(1), 1, 1);
		assertEquals(1, prefs.getInt("Satisfaction67", -1));
		assertTrue(prefs.getBoolean("ShouldPromptRate67", false));
		assertEquals(android.view.View.GONE, satisfaction.getVisibility());
	}

	@Test
	public void pushNoticeShowsItsDialogAndOpensTheViewer() {
		// google.message_id marks the intent as coming from a push message; title, detail and url
		// fill the notice dialog and then the viewer page.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
				.putExtra("google.message_id", "1").putExtra("title", "路線異動")
				.putExtra("detail", "300 路改道").putExtra("url", "https://www.transit.example/notice");
		LauncherActivity activity = launch(intent);
		waitFor(() -> text(latestDialog()).contains("300 路改道"));
		click(latestDialog(), "查看詳情");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotificationViewer.class.getName(), viewer.getComponent().getClassName());
		NotificationViewer page = Robolectric.buildActivity(NotificationViewer.class, viewer).setup().get();
		assertEquals("路線異動", page.getTitle().toString());
		// find searches the viewer's decor view for its WebView.
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		assertEquals("https://www.transit.example/notice", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void menuOpensTheFacebookPageAndThePrivacyPolicy() {
		LauncherActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_facebook);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://www.facebook.com/TransitAppPage", page.getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
		WebView policy = find(latestDialog().getWindow().getDecorView(), WebView.class);
		assertEquals("http://www.transit.example/privacy_policy.htm", shadowOf(policy).getLastLoadedUrl());
	}

	BusPriceActivity openFares(LauncherActivity main) {
		main.findViewById(R.id.button_bus_price).performClick();
		return Robolectric.buildActivity(BusPriceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void backShowsALoadedInterstitialOnceAndClosingItFinishesTheScreen() {
		// Setting InstallDay to -100 places the install far enough back for interstitials to be
		// offered.
		prefs.edit().putInt("InstallDay", -100).apply();
		LauncherActivity main = launch();
		long before = System.currentTimeMillis();
		// Ads load only while setFills is true, and the finally block turns it off again so later
		// code sees unfilled ads.
		InterstitialAd.setFills(true);
		try {
			BusPriceActivity fares = openFares(main);
			// Back with a loaded ad shows the ad instead of finishing and records when it was
			// shown, after which shouldShowInterstitial is false; only closing the ad finishes the
			// screen.
			fares.onBackPressed();
			assertFalse(fares.isFinishing());
			assertTrue(prefs.getLong("InterstitialAdLastShownMs", -1) >= before);
			assertFalse(main.shouldShowInterstitial());
			fares.interstitialAd.close();
			assertTrue(fares.isFinishing());
		} finally {
			InterstitialAd.setFills(false);
		}

		// The last-shown time is removed so the next back is not held back by it; the unfilled ad
		// object exists, yet back finishes at once.
		prefs.edit().remove("InterstitialAdLastShownMs").apply();
		BusPriceActivity unfilled = openFares(main);
		assertNotNull(unfilled.interstitialAd);
		unfilled.onBackPressed();
		assertTrue(unfilled.isFinishing());
	}
}
