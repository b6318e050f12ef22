/*
 * Runs the app's main screen. onCreate starts Firebase, records first-launch state and a launch
 * counter in the default SharedPreferences, shows the theme picker and any tapped push
 * notification, then starts reservation status checks. The same preference keys drive the gating
 * helpers: the launch count enables the satisfaction survey in setupButtons, and the install day
 * and last-shown time decide shouldShowInterstitial. copyRouteDatabase installs the bundled route
 * database when its version resource is newer, then runs checkDailyUpdate, which limits update
 * checks to one every three days. Menu items open the theme picker, a social page, a manual update
 * check or the privacy policy, and scanning stops in onPause and restarts only when permission
 * request 1001 is granted.
 */
package app.busprice;

import app.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.bus.core.AppInfo;
import app.bus.core.EventTracker;
import app.bus.core.ReservationManager;
import app.dialog.ThemePickerDialog;
import app.dialog.UpdateChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import android.support.v4.content.res.ResourcesCompat;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tw.valnolix.bus.fcm.NotificationViewer;

import rate.RateListener;
import rate.RatePrompt;

public class MainActivity extends ThemedAdActivity {

    /**
     * Returns true only when Google Play services reports SUCCESS. Any other status, such as
     * missing, outdated or disabled, is logged and treated as unavailable.
     */
    private boolean checkPlayServices() {
        int apiStatus = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);

        // 當手機沒有安裝google play 或者是版本太舊了（0 表示可用）
        if (apiStatus != ConnectionResult.SUCCESS) {
            Log.i("MainActivity", "No Google Play Service");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Limits automatic update checks by storing in "checkDay" the earliest day of the year for the
     * next check. Time.yearDay runs from 0 to 365, so the stored value can be as high as 368 near
     * year end.
     */
    public void checkDailyUpdate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Time now = new Time();
        now.setToNow();
        int nextCheckDay = sp.getInt("checkDay", 0);
        //如果nextCheckDay遠大於現在時間，此時重設
        if (nextCheckDay > now.yearDay + 3) {
            nextCheckDay = 0;
        }
        //如果還沒到排定的下次更新間隔日期則return
        if (now.yearDay < nextCheckDay) {
            if (nextCheckDay <= 364) {
                return;
            }
            if (now.yearDay + 3 >= nextCheckDay) {
                return;
            }
        }
        //設定下次最小檢查日期為3天後，存下來並開始檢查。
        SharedPreferences.Editor editor = sp.edit();
        // The next day is saved before the check starts, so a failed or slow check still waits
        // three days before it runs again.
        editor.putInt("checkDay", now.yearDay + 3);
        editor.apply();
        //開始檢查更新
        new UpdateChecker(this).checkForUpdate(false);
    }

    /**
     * Counts calls to shouldShowInterstitial on this activity instance. It resets whenever the
     * activity is recreated.
     */
    int shownCount = 0;

    /**
     * Returns false while any of these holds: fewer than 30 minutes since the stored last-shown
     * time, within the install day or the two days after it, or, for "OldUser", the first call on
     * this instance. shownCount goes up before the checks, so it counts calls that return false as
     * well.
     */
    protected boolean shouldShowInterstitial() {
        shownCount++;
        Time now = new Time();
        now.setToNow();
        long nowMillis = System.currentTimeMillis();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getLong("InterstitialAdLastShownMs", -1) + 30 * 60 * 1000 >= nowMillis) {
            return false;
        }
        if (sp.getInt("InstallDay", -1) == now.yearDay) {
            return false;
        } else if (sp.getInt("InstallDay", -1) + 1 == now.yearDay) {
            return false;
        } else if (sp.getInt("InstallDay", -1) + 2 == now.yearDay) {
            return false;
        }
        if (sp.getBoolean("OldUser", false)) {
            // For old users shownCount is 1 on the first call, so it returns false. The second
            // call (count 2) can return true.
            if (shownCount < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the raw database resource over the app's route database file only when the stored
     * "currentRouteDB" is older than the version string resource. The string must parse as an
     * integer, or valueOf throws outside the try.
     */
    public void copyRouteDatabase(int databaseResId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        //首先確認目前資料庫 < 資料庫版本
        int currentRouteDB = sp.getInt("currentRouteDB", 0);
        int buildInDB = Integer.valueOf(getString(R.string.route_database_version));
        if (currentRouteDB < buildInDB) {
            try {
                File routeDatabaseFile = getDatabasePath(AppInfo.getDatabaseName(this) + ".db");
                //把檔案複製進手機資料庫
                if (!routeDatabaseFile.getParentFile().exists()) {
                    // mkdir creates only the last directory level, so the grandparent must already
                    // exist.
                    routeDatabaseFile.getParentFile().mkdir();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(routeDatabaseFile);
                InputStream buildInDatabase = getResources().openRawResource(databaseResId);
                byte[] data = new byte[1024 * 8];
                int length = 0;
                // Streams the resource in 8 KB chunks. read returns -1 at the end, which ends the
                // loop.
                while ((length = buildInDatabase.read(data)) > 0) {
                    fileOutputStream.write(data, 0, length);
                    fileOutputStream.flush();
                }
                try {
                    buildInDatabase.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The new version is stored only after the whole copy succeeds. If any exception
                // is caught, the version stays old and the copy is tried again on the next call.
                sp.edit().putInt("currentRouteDB", buildInDB).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not a copy happened, so every call also triggers the throttled update
        // check.
        checkDailyUpdate();
    }

    void setupRateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Passes the thresholds of 15 launches, 30 exits and 2 days since install to RatePrompt.
        // The listener stores the user's choice.
        RatePrompt.with(this)
                .setLaunchTimes(15)
                .setExitTimes(30)
                .setInstallDays(2)
                .setUseToast(false)
                .setListener(new RateListener() {
                    @Override
                    public void onButtonClick(int resultCode) {
                        // Saves positive, neutral and negative as states 1, 2 and 3. Any other
                        // result code leaves "AppRateState" unchanged.
                        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                            prefs.edit().putInt("AppRateState", 1).apply();
                        } else if (resultCode == DialogInterface.BUTTON_NEUTRAL) {
                            prefs.edit().putInt("AppRateState", 2).apply();
                        } else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                            prefs.edit().putInt("AppRateState", 3).apply();
                        }
                    }
                })
                .start();
    }

    /**
     * Each row must hold, in order: [0] the button view id as an Integer, [1] a drawable resource
     * id as an Integer, [2] the label String, and [3] a View.OnClickListener. A wrong type fails
     * with a ClassCastException.
     */
    protected void setupButtons(Object[][] buttonArray) {
        for (Object[] button : buttonArray) {
            Drawable icon = ResourcesCompat.getDrawable(getResources(), ((Integer) button[1]), null);
            // setCompoundDrawables draws with the drawable's current bounds, so bounds are set
            // first. Without them the icon would be zero-sized.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            Button targetButton = ((Button) findViewById(((Integer) button[0])));
            targetButton.setText((String) button[2]);
            // Puts the icon in the top slot, above the label.
            targetButton.setCompoundDrawables(null, icon, null, null);
            targetButton.setOnClickListener((View.OnClickListener) button[3]);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        //新版本玩超過一定次數
        final Button rateButton = ((Button) findViewById(R.id.satisfaction_button));
        // The survey button is shown only after 15 or more launches, counted in onCreate, and
        // while "Satisfaction67" is still unset (-1). Once the user answers, it stays hidden on
        // later launches.
        if (prefs.getInt("LaunchTimes", 0) >= 15 && prefs.getInt("Satisfaction67", -1) == -1) {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("請問您對於公車通的滿意度？");
                    // The dialog cannot be cancelled, so it closes only when the user picks a
                    // level.
                    builder.setCancelable(false);
                    builder.setItems(R.array.satisfaction_levels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rateButton.setVisibility(View.GONE);
                            prefs.edit().putInt("Satisfaction67", which).apply();
                            // which is the index of the chosen item. Indexes 0 and 1 set the later
                            // rate prompt flag, and every other index clears it.
                            if (which <= 1) {
                                prefs.edit().putBoolean("ShouldPromptRate67", true).apply();
                            } else {
                                prefs.edit().putBoolean("ShouldPromptRate67", false).apply();
                            }
                            String[] satisfactionLevelString = getResources().getStringArray(R.array.satisfaction_levels);
                            EventTracker.logEvent(MainActivity.this, "意見調查", "滿意度(2.4.0)", satisfactionLevelString[which]);
                        }
                    });
                    builder.show();
                }
            });
        } else {
            rateButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FirebaseApp must be initialized before the analytics and instance ID calls below.
        FirebaseApp.initializeApp(this);
        //Firebase函數庫初始化
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        //移除Firebase Token
        if (prefs.getInt("InstallDay", -1) == -1) {
            prefs.edit().putBoolean("ShouldRemoveFirebaseInstanceId", false).apply();
        } else if (prefs.getBoolean("ShouldRemoveFirebaseInstanceId", true)) {
            // deleteInstanceId blocks on a network call, so it runs off the main thread. The flag
            // is cleared even if deletion throws, so it is tried only once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //刪除全部的Pre-Token
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    prefs.edit().putBoolean("ShouldRemoveFirebaseInstanceId", false).apply();
                }
            }).start();
        }
        //初次安裝要設定主題
        if (prefs.getInt("theme", -1) == -1) {
            new ThemePickerDialog(this).show();
        }
        //設置Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //初次使用時重設評價對話盒的狀態，只會重設一次
        if (prefs.getBoolean("SouldClearRateState65", true)) {
            RatePrompt.with(this).reset();
            // commit writes synchronously, so the one-time reset flag is saved before the rest of
            // setup continues.
            prefs.edit().putBoolean("SouldClearRateState65", false).commit();
        }
        Time now = new Time();
        now.setToNow();
        //若判別APP是第一次啟動，則存下安裝(第一次啟動)日
        if (prefs.getInt("InstallDay", -1) == -1) {
            // Day-of-year of the first launch. shouldShowInterstitial reads it to skip the first
            // three days.
            prefs.edit().putInt("InstallDay", now.yearDay).commit();
        }
        //尚未有路線資料庫版本時，標記為新使用者
        if (prefs.getInt("currentRouteDB", -1) == -1) {
            prefs.edit().putBoolean("NewUserAfter64", true).commit();
        }
        //記錄使用者使用次數
        int launchTimes = prefs.getInt("LaunchTimes", 0);
        // Feeds the launch count of 15 or more that setupButtons requires before offering the
        // satisfaction survey.
        prefs.edit().putInt("LaunchTimes", launchTimes + 1).apply();
        //輸出FCM Token
        if (checkPlayServices()) {
            Log.i("推播系統", "FCM Token：" + FirebaseInstanceId.getInstance().getToken());
        } else {
            Log.i("推播系統", "尚未安裝Google Play Services");
        }
        //若是藉由通知進入APP，應該顯示通知細節
        if (getIntent().getExtras() != null && getIntent().getExtras().get("google.message_id") != null) {
            showNotificationDialog();
        }
        setupRateDialog();
        ReservationManager.getInstance().startStatusCheck(this, true, null);
    }

    void showNotificationDialog() {
        // Only called when the extras exist. Any of title, detail or url can be null if the
        // message did not carry it.
        Bundle bundle = getIntent().getExtras();
        String notificationString = "";
        // Joins every extra as "key->value" lines for the log only.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            notificationString = notificationString + key + "->" + value + "\n";
        }
        Log.i("推播系統", "使用者點擊通知：" + notificationString);
        final String title = bundle.getString("title");
        final String detail = bundle.getString("detail");
        final String url = bundle.getString("url");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EventTracker.logEvent(MainActivity.this, "推播系統", "使用者不看詳情", title);
            }
        });
        builder.setTitle(title);
        builder.setMessage(detail);
        // The details button appears only when the message has a url. It opens the viewer with the
        // title and url.
        if(url != null){
            builder.setPositiveButton("查看詳情", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    EventTracker.logEvent(MainActivity.this, "推播系統", "使用者查看詳情", title);
                    Intent intent=new Intent(MainActivity.this, NotificationViewer.class);
                    intent.putExtra("title", title);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
        }
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_theme) {
            new ThemePickerDialog(this).show();
            return true;
        } else if (id == R.id.menu_facebook) {
            try {
                // getPackageInfo throws NameNotFoundException when the Facebook app is not
                // installed, so the catch opens the web page instead.
                getPackageManager().getPackageInfo("com.facebook.katana", 0);
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                startActivity(facebookIntent);
            } catch (Exception e) {
                //若是用戶沒有安裝Facebook，至少打開網頁版本
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/TransitAppPage"));
                startActivity(facebookIntent);
            }
            EventTracker.logEvent(this, "行銷", "開啟FB專頁", "從主畫面");
            return true;
        } else if (id == R.id.menu_update) {
            new UpdateChecker(this).checkForUpdate(true);
            return true;
        } else if (id == R.id.menu_privacy_policy) {
            //開啟隱私權政策
            WebView wv = new WebView(this);
            wv.loadUrl("http://www.transit.example/privacy_policy.htm");
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wv.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside the WebView instead of handing it
            // to an external browser.
            wv.setWebViewClient(new WebViewClient());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(wv);
            builder.setCancelable(true);
            builder.setNegativeButton("關閉", null);
            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause");
        // Scanning stops whenever the screen leaves the foreground. onResume does not restart it.
        ReservationManager.getInstance().stopScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts scanning only for request 1001, and only if the first permission was granted.
        // An empty result array, as from a cancelled request, does nothing.
        if (requestCode == 1001) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ReservationManager.getInstance().startScan();
            }
        }

    }
}
