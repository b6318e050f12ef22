/*
 * Base activity that applies the user's saved theme, tints the status bar to match, and can hold
 * back navigation behind an interstitial ad. The theme index is read from default shared
 * preferences, and the theme's colorPrimaryDark is applied to the status bar. When the launching
 * intent carries ShowInterstitial, an ad is loaded. Back navigation, including the toolbar home
 * button, then shows the loaded ad instead of leaving. Closing the ad finishes the activity.
 */
package app.busprice;

import app.R;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import app.bus.core.EventTracker;
import android.support.v7.app.AppCompatActivity;

public class ThemedAdActivity extends AppCompatActivity {
    /**
     * Stays null unless the ShowInterstitial extra was true, which is why onBackPressed checks for
     * null before anything else.
     */
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key gives -1, and any index outside 0 to 5 (for example 7) falls to the
        // default branch, which picks the same dark green theme as index 4.
        int themeIndex = preferences.getInt("theme", -1);
        int themeResId;
        switch (themeIndex) {
            case 0:
                themeResId = R.style.theme_full_dark;
                break;
            case 1:
                themeResId = R.style.theme_dark;
                break;
            case 2:
                themeResId = R.style.theme_dark_blue;
                break;
            case 3:
                themeResId = R.style.theme_dark_cyan;
                break;
            case 4:
                themeResId = R.style.theme_dark_green;
                break;
            case 5:
                themeResId = R.style.theme_light;
                break;
            default:
                themeResId = R.style.theme_dark_green;
                break;
        }
        // Must run before the attribute lookup below so that colorPrimaryDark resolves against the
        // chosen theme rather than the manifest one.
        setTheme(themeResId);
        TypedArray array = obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorPrimaryDark});
        // If the theme does not define the attribute, the getColor default makes the status bar
        // color 0.
        int color = array.getColor(0, 0);
        array.recycle();
        Window window = getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds
        // itself, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);

        if (getIntent().getBooleanExtra("ShowInterstitial", false)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.app_interstitial_ad_unit_id));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Back presses that showed the ad were consumed without leaving, so closing
                    // the ad is what ends the screen.
                    finish();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ThemedAdActivity.this);
                    // A missing OldUser key counts as false, so devices without it are logged with
                    // the second (new-user) label.
                    boolean usedOldVer = sharedPreferences.getBoolean("OldUser", false);
                    String action = "舊使用者(63版前)";
                    if (!usedOldVer) {
                        action = "新使用者(64版後)";
                    }
                    EventTracker.logEvent(ThemedAdActivity.this, "廣告", "插頁廣告載入", action);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the toolbar home button through onBackPressed so it also shows a loaded
            // interstitial instead of leaving directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown instead of going back; its onAdClosed finishes the screen.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("InterstitialAdLastShownMs", System.currentTimeMillis()).apply();
            return;
        }
        super.onBackPressed();
    }
}
