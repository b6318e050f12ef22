/*
 * Configured through chained setters after with; start is then called once per launch. start
 * records the first-seen time and increments the launch count in the default preferences. It shows
 * the dialog only when the user has not answered, both thresholds are met and the context is an
 * Activity. The dialog's buttons write back to the same preferences: later restarts the launch
 * count, while rate and no both mark the prompt answered, so it does not return until reset.
 */
package rate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Asks the user to rate the app once it has been launched often enough and installed long enough.
 * The counters and the answer live in the default preferences.
 */
public class RatePrompt {
	static final String LAUNCHES = "RatePrompt_launches";
	static final String INSTALL_TIME = "RatePrompt_installTime";
	static final String ANSWERED = "RatePrompt_answered";

	Context context;
	/**
	 * Both thresholds default to 10, so without setters the dialog needs ten launches and ten days
	 * since the first recorded launch.
	 */
	int launchTimes = 10;
	int installDays = 10;
	boolean useToast;
	RateListener listener;

	RatePrompt(Context context) {
		this.context = context;
	}

	public static RatePrompt with(Context context) {
		return new RatePrompt(context);
	}

	public RatePrompt setLaunchTimes(int launchTimes) {
		this.launchTimes = launchTimes;
		return this;
	}

	/** the app counts no exits, so this threshold holds nothing back */
	public RatePrompt setExitTimes(int exitTimes) {
		return this;
	}

	public RatePrompt setInstallDays(int installDays) {
		this.installDays = installDays;
		return this;
	}

	/** with the toast on, a thank-you toast follows the positive answer */
	public RatePrompt setUseToast(boolean useToast) {
		this.useToast = useToast;
		return this;
	}

	public RatePrompt setListener(RateListener listener) {
		this.listener = listener;
		return this;
	}

	/** counts this launch and shows the dialog once the thresholds are met */
	public void start() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		// The first call finds no stored time and stores now, so the install time means the first
		// launch counted here, not the actual install.
		long installTime = prefs.getLong(INSTALL_TIME, now);
		int launches = prefs.getInt(LAUNCHES, 0) + 1;
		// The count is saved before the check, so the launch that shows the dialog is counted too.
		prefs.edit().putLong(INSTALL_TIME, installTime).putInt(LAUNCHES, launches).apply();
		if (!prefs.getBoolean(ANSWERED, false) && launches >= launchTimes
				&& now - installTime >= installDays * 24L * 60 * 60 * 1000 && context instanceof Activity) {
			showDialog();
		}
	}

	/** clears the counters and the stored answer */
	public void reset() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(LAUNCHES).remove(INSTALL_TIME).remove(ANSWERED).apply();
	}

	/** shows the rate dialog now, unless the user has already answered it */
	public static void show(Activity activity) {
		if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(ANSWERED, false)) {
			// Skips both thresholds and counts no launch. with gives default settings, so neither
			// a toast nor a listener is used.
			with(activity).showDialog();
		}
	}

	void showDialog() {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (which == DialogInterface.BUTTON_NEUTRAL) {
					// later: count the launches again
					prefs.edit().putInt(LAUNCHES, 0).apply();
				} else {
					// Both the positive and the negative button set the answered flag.
					prefs.edit().putBoolean(ANSWERED, true).apply();
				}
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Opens the store page for this app's own package.
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
					if (useToast) {
						Toast.makeText(context, "謝謝您的評分", Toast.LENGTH_SHORT).show();
					}
				}
				// The listener hears all three buttons, after the preferences are written.
				if (listener != null) {
					listener.onButtonClick(which);
				}
			}
		};
		new AlertDialog.Builder(context)
				.setTitle("給我們評分")
				.setMessage("喜歡公車通嗎？請到 Google Play 給我們評分與建議。")
				.setPositiveButton("馬上評分", onClick)
				.setNeutralButton("稍後再說", onClick)
				.setNegativeButton("不用了", onClick)
				.show();
	}
}
