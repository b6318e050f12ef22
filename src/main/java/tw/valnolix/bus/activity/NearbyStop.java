/*
 * Finds bus stops near a point and lists them in groups. The point is either a stop handed in by
 * the caller or the device's own position. With no stop given, each start checks fine-location
 * permission, then asks the Google Play location client for its last fix. It falls back to the
 * platform LocationManager when Play services are missing, the connection fails or is suspended,
 * or no fix is cached. Whichever path yields a location starts a NearbyStopLoader thread, which
 * queries RouteDatabase and posts the result to the UI thread to refill the stops list behind the
 * adapter.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.bus.core.AppInfo;
import app.bus.core.RouteDatabase;
import app.busprice.ThemedAdActivity;

import bus.adapter.StopGroupAdapter;

import ads.AdBanner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import model.Stop;
import model.StopList;

import java.util.ArrayList;
import java.util.Collections;

public class NearbyStop extends ThemedAdActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Launches the list around the device location. The boolean goes in under the ShowInterstitial
     * extra, which nothing in this class reads.
     */
    public static void startWithInterstitial(Context context, boolean show)
    {
        Intent intent = new Intent(context, NearbyStop.class);
        intent.putExtra("ShowInterstitial", show);
        context.startActivity(intent);
    }

    /**
     * Launches the list around a given stop. The stop travels as a Serializable extra under
     * SELECTED_STOP, which onCreate reads back, and its coordinates then replace the device
     * location entirely.
     */
    public static void startWithStop(Context context, Stop stop)
    {
        Intent intent = new Intent(context, NearbyStop.class);
        intent.putExtra("SELECTED_STOP", stop);
        context.startActivity(intent);
    }

    /**
     * Set only from the launching intent. When it is non-null, onStart skips permissions and
     * location and goes straight to the loader.
     */
    Stop selectedStop;
    /**
     * Written by the Play client callback, the platform listener or the loader itself, and read by
     * the loader when it queries the database.
     */
    Location currentLocation;
    ProgressDialog progressDialog;
    AdBanner adBanner;
    GoogleApiClient googleApiClient;
    /**
     * Backing list of the adapter, one StopList per row. It is cleared and refilled on the UI
     * thread and followed by notifyDataSetChanged.
     */
    ArrayList<StopList> stops = new ArrayList();
    StopGroupAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // Row positions index straight into stops because the adapter was built over this same
            // list. The first stop's name titles the next screen, which receives the whole group.
            StopList stopList = stops.get(position);
            String stopName = stopList.getFirst().name;

            StopQuery.launchWithList(NearbyStop.this, stopName, stopList);
        }
    };
    /**
     * Called from onStart and from the permission result, in both cases only after fine-location
     * permission is granted.
     */
    private void connectLocationClient()
    {
        // Check Google Play Service
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS)
        {
            googleApiClient.connect(); // start location after api connection
        }
        else
        {
            startLocationUpdates(); // use Android built-in location service
        }
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // The cached last fix is used as is, with no fresh request. Null means no fix is cached,
        // so the platform listener is asked for one instead.
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (currentLocation != null)
        {
            new NearbyStopLoader().start();
        }
        else
        {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Any connection failure falls back to the platform listener. startLocationUpdates ignores
        // repeat calls, so this and the suspension path cannot register it twice.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        startLocationUpdates();
    }

    /**
     * Guards against a second loader: a fix delivered after removeUpdates was called, or queued
     * before it, finds this already true and is ignored.
     */
    boolean locationHandled = false;

    LocationManager locationManager;
    LocationListener locationListener = new LocationListener()
    {

        @Override
        public void onLocationChanged(Location location)
        {
            // Updates are removed on the first fix, so the 3-second polling set up in
            // startLocationUpdates yields a single reading.
            locationManager.removeUpdates(locationListener);

            if (!locationHandled)
            {
                locationHandled = true;
                currentLocation = location;
                new NearbyStopLoader().start();
            }
            else
            {
                locationHandled = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Stops updates if the activity is going away before a fix arrives.
            if (isFinishing())
            {
                locationManager.removeUpdates(locationListener);
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // Updates are dropped when the provider is turned off. locationManager stays set, so
            // later calls to startLocationUpdates return early and do not re-register.
            locationManager.removeUpdates(locationListener);
        }

    };

    /**
     * Registers the platform listener at most once per activity, using the non-null
     * locationManager as the flag.
     */
    void startLocationUpdates()
    {
        if (locationManager != null)
        {
            return;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(true);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // The true flag limits the choice to enabled providers. If none matches, nothing is
        // registered and the spinner remains until the user presses cancel.
        String providerString = locationManager.getBestProvider(criteria, true);
        if (providerString != null)
        {
            // Asks for fixes at least 3000 ms apart with no minimum distance, so a reading arrives
            // even if the device has not moved.
            locationManager.requestLocationUpdates(providerString, 3000, 0, locationListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_stop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Null when the activity was opened through startWithInterstitial, which puts no stop
        // extra.
        selectedStop = (Stop) getIntent().getSerializableExtra("SELECTED_STOP");
        if (selectedStop != null)
        {
            setTitle(selectedStop.name + " 附近的站牌");
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("尋找附近站牌中...\n");
        // Back and outside touches do not close the dialog, so the negative button, which finishes
        // the activity, is the way to leave early.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        } );
        progressDialog.show();

        // Adapter and activity share the stops list, so the loader only has to refill it and
        // notify.
        adapter = new StopGroupAdapter(this, stops, StopGroupAdapter.ListMode.NearbyStops);

        ListView listView = (ListView) findViewById(R.id.stop_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // setup Google Play service
        googleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();

        // setup ad banner
        adBanner = new AdBanner(this, getResources().getString(R.string.nearby_stop_banner_id));
        adBanner.attachTo((LinearLayout) findViewById(R.id.ad_layout));
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // Leaving before the first reading stops the updates too.
        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
        }
        if (adBanner != null)
        {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request made in onStart.
        if (requestCode == 0)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                connectLocationClient();
            }
            else
            {
                // Without permission no search runs, so the spinner is dismissed here rather than
                // by a loader.
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("無法取得您的位置");
                builder.setMessage("請調整設定允許公車通取用您的位置資訊");
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // location setup
        if (selectedStop == null)
        {
            // This runs on every start, so returning to the activity repeats the lookup. The
            // permission check comes before any location call because both location sources need
            // it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
            {
                connectLocationClient();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
            }
        }
        else
        {
            // A given stop needs no device location, so its coordinates go straight to the loader.
            new NearbyStopLoader().start();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (googleApiClient != null)
        {
            googleApiClient.disconnect(); // stop google client
        }
    }

    /**
     * Runs the database query on a background thread so the UI thread is not blocked. Every UI
     * change it makes is posted with runOnUiThread.
     */
    private class NearbyStopLoader extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                if (selectedStop != null)
                {
                    // Builds a Location from the stop's coordinates so findNearbyStops receives
                    // the same type whichever source supplied the point.
                    currentLocation = new Location("");
                    currentLocation.setLatitude(selectedStop.latitude);
                    currentLocation.setLongitude(selectedStop.longitude);
                }

                // find nearby stops in database
                RouteDatabase database = new RouteDatabase(NearbyStop.this);
                // Returns null on a query error and an empty list when nothing is near; each of
                // the three outcomes below reports differently.
                final ArrayList<StopList> foundStops = database.findNearbyStops(currentLocation);
                database.close();

                if (foundStops == null)
                {
                    // query error
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(NearbyStop.this, "查詢資料庫時發生錯誤", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else if (foundStops.size() == 0)
                {
                    // No data found
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // An empty result means the point lies outside the stops in the
                            // database, so the message names the city from AppInfo.
                            Toast.makeText(NearbyStop.this, "附近找不到站牌\n您真的在" + AppInfo.getCityName(NearbyStop.this) + "嗎?",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else
                {
                    // use found data
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Clear then addAll replaces the previous search's rows rather than
                            // appending to them.
                            stops.clear();
                            stops.addAll(foundStops);
                            // sort stops
                            Collections.sort(stops, Stop.listComparator);
                            adapter.notifyDataSetChanged(); // update stop list
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(NearbyStop.this, "發生問題，請重試", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            finally
            {
                // The spinner is dismissed whichever branch ran, including the exception path.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

}
