/*
 * Wraps one AdView sized as a smart banner: the constructor sets its unit id and size, attachTo
 * adds it to a layout and requests an ad, and destroy releases it.
 */
package ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A smart banner in a screen's ad slot.
 */
public class AdBanner {
	AdView adView;

	public AdBanner(Activity activity, String adUnitId) {
		adView = new AdView(activity);
		adView.setAdUnitId(adUnitId);
		adView.setAdSize(AdSize.SMART_BANNER);
	}

	public void attachTo(LinearLayout container) {
		container.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	public void destroy() {
		adView.destroy();
	}
}
