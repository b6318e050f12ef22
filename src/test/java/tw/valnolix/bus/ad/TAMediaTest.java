/*
 * Exercises the banner and interstitial mediation adapters the way the Google Mobile Ads SDK calls
 * them, recording every callback they make into events. Events implements both listener
 * interfaces, so one list shows the order of forwarded calls for either adapter. request() builds
 * a MediationAdRequest carrying only gender and birthday, the values the tests expect to reach the
 * TWM request. The TWM listeners are then called by hand to check how each SDK event is relayed.
 */
package tw.valnolix.bus.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.taiwanmobile.pt.adp.view.TWMAdRequest;
import com.taiwanmobile.pt.adp.view.TWMAdSize;
import com.taiwanmobile.pt.adp.view.TWMAdViewListener;
import com.taiwanmobile.pt.adp.view.TWMInterstitialAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The Taiwan Mobile mediation adapters, called as the ad SDK calls them. */
@RunWith(RobolectricTestRunner.class)
public class TAMediaTest {
	/**
	 * JUnit creates a new instance per test, so each test gets its own activity and an empty
	 * events list.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	List<String> events = new ArrayList<String>();

	/**
	 * Each callback appends a short tag, letting assertions compare the whole sequence as one
	 * string.
	 */
	class Events implements CustomEventBannerListener, CustomEventInterstitialListener {
		public void onAdLoaded(View view) { events.add("loaded view"); }
		public void onAdLoaded() { events.add("loaded"); }
		public void onAdFailedToLoad(int code) { events.add("failed " + code); }
		public void onAdOpened() { events.add("opened"); }
		public void onAdClicked() { events.add("clicked"); }
		public void onAdClosed() { events.add("closed"); }
		public void onAdLeftApplication() { events.add("left"); }
	}

	static MediationAdRequest request(final int gender, final Date birthday) {
		return new MediationAdRequest() {
			public Date getBirthday() { return birthday; }
			public int getGender() { return gender; }
		};
	}

	@Test
	public void bannerBuildsTheAdFromTheRequestAndRelaysEachEventOnTheLooper() {
		Date birthday = new Date(0);
		TAMediaBanner banner = new TAMediaBanner();
		banner.requestBannerAd(activity, new Events(), "unit", AdSize.SMART_BANNER, request(AdRequest.GENDER_FEMALE, birthday), null);
		// SMART_BANNER maps to the TWM SMART_BANNER, and gender and birthday reach the TWM request
		// unchanged.
		assertEquals(TWMAdSize.SMART_BANNER, banner.adView.getAdSize());
		assertEquals(TWMAdRequest.Gender.FEMALE, banner.adView.getRequest().getGender());
		assertEquals(birthday, banner.adView.getRequest().getBirthday());
		// Nothing is reported during requestBannerAd itself; idling the main looper then delivers
		// the load attempt's failure with code 3.
		assertTrue(events.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals("[failed 3]", events.toString());

		// Each SDK call is relayed only once the looper idles: receive becomes loaded view,
		// present screen becomes clicked then opened, and INTERNAL_ERROR, NETWORK_ERROR and
		// INVALID_REQUEST become codes 0, 2 and 1.
		TWMAdViewListener sdk = banner.adView.getAdListener();
		sdk.onReceiveAd(banner.adView);
		sdk.onPresentScreen(banner.adView);
		sdk.onFailedToReceiveAd(banner.adView, TWMAdRequest.ErrorCode.INTERNAL_ERROR);
		sdk.onFailedToReceiveAd(banner.adView, TWMAdRequest.ErrorCode.NETWORK_ERROR);
		sdk.onFailedToReceiveAd(banner.adView, TWMAdRequest.ErrorCode.INVALID_REQUEST);
		sdk.onLeaveApplication(banner.adView);
		sdk.onDismissScreen(banner.adView);
		ShadowLooper.idleMainLooper();
		assertEquals("[failed 3, loaded view, clicked, opened, failed 0, failed 2, failed 1, left, closed]", events.toString());
	}

	@Test
	public void bannerMapsEverySizeAndGender() {
		// Sizes without a direct match, such as 100 by 100, fall back to BANNER, while
		// FULL_BANNER, MEDIUM_RECTANGLE and LEADERBOARD map to the IAB sizes.
		AdSize[] sizes = {AdSize.BANNER, AdSize.FULL_BANNER, AdSize.MEDIUM_RECTANGLE, AdSize.LEADERBOARD, new AdSize(100, 100)};
		TWMAdSize[] expected = {TWMAdSize.BANNER, TWMAdSize.IAB_BANNER, TWMAdSize.IAB_MRECT, TWMAdSize.IAB_LEADERBOARD, TWMAdSize.BANNER};
		for (int i = 0; i < sizes.length; i++) {
			TAMediaBanner banner = new TAMediaBanner();
			// Only the first request asks for male; gender 0 is expected to map to UNKNOWN.
			banner.requestBannerAd(activity, new Events(), "unit", sizes[i], request(i == 0 ? AdRequest.GENDER_MALE : 0, null), null);
			assertEquals(expected[i], banner.adView.getAdSize());
			assertEquals(i == 0 ? TWMAdRequest.Gender.MALE : TWMAdRequest.Gender.UNKNOWN, banner.adView.getRequest().getGender());
		}
	}

	@Test
	public void interstitialShowsItselfReportsOpenedAndRelaysClicks() throws Exception {
		TAMediaInterstitial interstitial = new TAMediaInterstitial();
		interstitial.requestInterstitialAd(activity, new Events(), "unit", request(AdRequest.GENDER_MALE, null), null);
		// interstitialAd is read by reflection to inspect its request and shown state.
		Field field = TAMediaInterstitial.class.getDeclaredField("interstitialAd");
		field.setAccessible(true);
		TWMInterstitialAd ad = (TWMInterstitialAd) field.get(interstitial);
		assertEquals(TWMAdRequest.Gender.MALE, ad.getRequest().getGender());

		// showInterstitial reports opened at once, without idling the looper, unlike the banner's
		// relayed events.
		interstitial.showInterstitial();
		assertTrue(ad.isShown());
		assertEquals("[opened]", events.toString());
		// After the idle the load failure comes first, then receive maps to loaded, leave
		// application to clicked and left, and a failure with a null code to 3.
		ad.getAdListener().onReceiveAd(ad);
		ad.getAdListener().onLeaveApplication(ad);
		ad.getAdListener().onFailedToReceiveAd(ad, null);
		ShadowLooper.idleMainLooper();
		assertEquals("[opened, failed 3, loaded, clicked, left, failed 3]", events.toString());
	}
}
