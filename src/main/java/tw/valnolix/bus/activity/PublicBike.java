/*
 * Shows public-bike stations for the app's region on a Google map, with a segmented control
 * switching between rent and return markers. onCreate checks Play services, then sets up the
 * views, map and location client. onMapReady centers the camera on a per-region default and starts
 * BikeStationLoader, which fetches stations off the UI thread and posts marker creation back
 * through handler. Separately, onStart connects the location client, and onConnected moves the
 * camera to the device's last fix when permission is held and the fix lies within 80 km of the
 * default center.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.bus.core.ApiClient;
import app.bus.core.AppInfo;
import app.busprice.ThemedAdActivity;

import ads.AdBanner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import model.StationRecord;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;
import java.util.LinkedList;

public class PublicBike
        extends ThemedAdActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,OnMapReadyCallback
{

    /**
     * Puts the boolean under the ShowInterstitial extra; nothing in this class reads it.
     */
    public static void startWithInterstitial(Context context,boolean show)
    {
        Intent intent = new Intent(context,PublicBike.class);
        intent.putExtra("ShowInterstitial",show);
        context.startActivity(intent);
    }
    /**
     * Great-circle distance in meters by the haversine formula on a sphere of radius 6371 km. Two
     * points 0.01° of latitude apart on one meridian give halfLat ≈ 0.0000873 rad and a ≈ 7.6e-9,
     * so 2·atan2(√a, √(1−a))·R ≈ 1112 m.
     */
    public static double distanceMeters(double a_lat,double a_lng,
                                           double b_lat, double b_lng)
    {
        double R = 6371000; // earth radius (meter)
        double halfLat = Math.toRadians(b_lat - a_lat) / 2;
        double halfLng = Math.toRadians(b_lng - a_lng) / 2;
        double a = Math.sin(halfLat) * Math.sin(halfLat) +
                Math.cos(Math.toRadians(a_lat)) * Math.cos(Math.toRadians(b_lat)) *
                        Math.sin(halfLng) * Math.sin(halfLng);
        return Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2 * R;
    }

    /**
     * Created during activity construction on the main thread, so runnables posted to it run
     * there, where map and view calls are made.
     */
    Handler handler = new Handler();
    ProgressDialog progressDialog;

    TextView infoText;
    SegmentedGroup typeGroup;
    GoogleApiClient googleApiClient;
    AdBanner adBanner;

    GoogleMap googleMap;
    /**
     * Station info text keyed by station name. Marker clicks look it up by the marker title, which
     * is that name, so stations sharing a name share the entry written last.
     */
    HashMap<String, String> titles = new HashMap<>();
    /**
     * One rent and one return marker are kept per station, at the same position;
     * typeChangeListener shows one list and hides the other.
     */
    LinkedList<Marker> rentMarkers = new LinkedList<>();
    LinkedList<Marker> returnMarkers = new LinkedList<>();

    /**
     * Last known device fix, written by moveToCurrentLocation and read when station info is
     * computed during the marker load.
     */
    Location lastLocation;
    /**
     * Set in onMapReady from the region; moveToCurrentLocation measures the device's distance from
     * it.
     */
    LatLng defaultCenter;

    /**
     * Runs once permission is held. It reads the last fix from the connected client and
     * disconnects afterwards, so the camera follows the device at most once per connection.
     */
    private void moveToCurrentLocation()
    {
        if (googleMap != null)
        {
            googleMap.setMyLocationEnabled(true);
        }
        // Null when the device has no recent location, and then the camera stays where onMapReady
        // put it. Before the map is ready the camera is left alone too.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // Only a fix within 80 km of the region's default center moves the camera. Farther away,
        // the map stays on the default center and its stations.
        if (lastLocation != null && googleMap != null)
        {
            // check distance to default center
            if (distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    defaultCenter.latitude, defaultCenter.longitude) < 80000f)
            {
                // move camera to user location
                CameraUpdate update = CameraUpdateFactory
                        .newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15f);
                googleMap.moveCamera(update);
            }
        }
        // disconnect google api
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // The last-fix request needs fine-location permission; after a grant, the flow resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            moveToCurrentLocation();
        }
        else
        {
            ActivityCompat.requestPermissions(PublicBike.this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        }
    }

    /**
     * With no connection, the camera simply stays on the default center.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) { }

    @Override
    public void onConnectionSuspended(int cause) { }

    /**
     * Shows the resolution dialog when the user can fix the problem. A false result stops onCreate
     * before the views, map and client are set up.
     */
    boolean checkPlayServices()
    {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS)
        {
            if (api.isUserResolvableError(status))
            {
                api.getErrorDialog(this, status, 0).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map)
    {

        googleMap = map;
        googleMap.setOnMarkerClickListener(markerClickListener);

        // setup default center point
        if (AppInfo.getRegion(this) == 1) {
            defaultCenter = new LatLng(25.048222, 121.520526);
        } else if (AppInfo.getRegion(this) == 5)
        {
            defaultCenter = new LatLng(24.155525, 120.663040);
        }
        else if (AppInfo.getRegion(this) == 8)
        {
            defaultCenter = new LatLng(22.631386, 120.301951);
        } else {
            defaultCenter = new LatLng(25.048222, 121.520526);
        }
        // Region codes 1, 5 and 8 each get their own center, and any other code uses the same
        // center as 1. Zoom 15 matches the zoom used when moving to the device's location.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(defaultCenter,15);
        googleMap.moveCamera(update);

        // load bike stations and add all rent/return markers, now that the map can take them
        new BikeStationLoader().start();
    }

    // add rent/return station markers
    private class BikeStationLoader extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // Region 10 is queried with 0 in place of its own code; every other region passes
                // its code unchanged.
                final StationRecord[] stations = new ApiClient(PublicBike.this,
                        AppInfo.getRegion(PublicBike.this))
                        .fetchBikeStations((AppInfo.getRegion(PublicBike.this) == 10) ?
                                0 : AppInfo.getRegion(PublicBike.this));
                if (stations == null)
                {
                    // A null result is turned into an exception so it takes the same
                    // dismiss-and-toast path as a network failure.
                    throw new Exception();
                }

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Icons are cached by their text for this load only, so stations showing
                        // the same text reuse one bitmap instead of rendering a new one.
                        HashMap<String,BitmapDescriptor> iconCache = new HashMap<>();
                        IconGenerator generator = new IconGenerator(PublicBike.this);

                        // add rent/return station marker and cache dynamic icons
                        for (StationRecord station : stations)
                        {
                            // cache station info by name
                            titles.put(station.name, station.getInfo(lastLocation));
                            // calculate position
                            LatLng position = new LatLng(station.latitude, station.longitude);

                            // Get icon from cache or create a new one
                            String rentText = station.getIconText(true);
                            BitmapDescriptor rentIcon = iconCache.get(rentText);
                            if (rentIcon == null)
                            {
                                generator.setStyle(station.getIconStyle(true));
                                rentIcon = BitmapDescriptorFactory.fromBitmap(generator.makeIcon(station.getIconText(true)));
                                iconCache.put(rentText, rentIcon);
                            }
                            // add marker
                            Marker rentMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(position)
                                    .title(station.name)
                                    .snippet(station.getDescription())
                                    .icon(rentIcon)
                                    .visible(false));
                            // Markers start hidden. The check on rent_button after the loop is
                            // what makes the rent set visible, through typeChangeListener.
                            rentMarkers.add(rentMarker);

                            // Get icon from cache or create a new one
                            String returnText = station.getIconText(false);
                            BitmapDescriptor returnIcon = iconCache.get(returnText);
                            if (returnIcon == null)
                            {
                                generator.setStyle(station.getIconStyle(false));
                                returnIcon = BitmapDescriptorFactory.fromBitmap(generator.makeIcon(returnText));
                                iconCache.put(returnText, returnIcon);
                            }
                            // add marker
                            Marker returnMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(position)
                                    .title(station.name)
                                    .snippet(station.getDescription())
                                    .icon(returnIcon)
                                    .visible(false));
                            returnMarkers.add(returnMarker);
                        }

                        // dismiss dialog
                        progressDialog.dismiss();
                        typeGroup.check(R.id.rent_button); // show rent station first
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The dialog is dismissed here too, because the success runnable is never
                        // posted on this path.
                        progressDialog.dismiss();
                        Toast.makeText(PublicBike.this, "發生錯誤，請檢查網路連線，或稍後重試",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Returning false keeps the map's default click behaviour, opening the info window and
     * centering on the marker, in addition to filling infoText.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener()
    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            // get station info and show it
            String info = titles.get(marker.getTitle());
            if (info != null)
            {
                infoText.setText(info);
            }
            return false;
        }
    };

    RadioGroup.OnCheckedChangeListener typeChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Any checked id other than rent_button counts as return.
            if (checkedId == R.id.rent_button)
            {
                // rent station
                for (Marker marker : rentMarkers)
                {
                    marker.setVisible(true);
                }
                for (Marker marker : returnMarkers)
                {
                    marker.setVisible(false);
                }
            }
            else
            {
                // return station
                for (Marker marker : rentMarkers)
                {
                    marker.setVisible(false);
                }
                for (Marker marker : returnMarkers)
                {
                    marker.setVisible(true);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_bike);

        // setup tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // setup loading dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("查詢租賃站資訊中...");
        progressDialog.setCancelable(false);

        // The dialog is built before this check so onDestroy can always dismiss it. If the check
        // fails, the views, map (and the loader it starts), API client and banner below are never
        // set up. That is why onStart re-checks availability and onStop null-checks the client.
        if (!checkPlayServices())
        {
            return;
        }

        // Shown only after the check passes, so a failed check leaves no spinner up.
        progressDialog.show();

        // setup selected station info
        infoText = (TextView) findViewById(R.id.info_text);

        // setup segment group
        typeGroup = (SegmentedGroup) findViewById(R.id.type_group);
        typeGroup.setOnCheckedChangeListener(typeChangeListener);


        // setup map
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later and starts the station load.
        mapFragment.getMapAsync(this);

        // setup Google Play service
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();


        // setup ad banner
        adBanner = new AdBanner(this, getResources().getString(R.string.public_bike_banner_id));
        adBanner.attachTo((LinearLayout) findViewById(R.id.ad_layout));
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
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

        // Code 0 matches the request in onConnected.
        if (requestCode == 0)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                moveToCurrentLocation();
            }
            else
            {
                // After a denial, the map stays on the default center.
                Toast.makeText(this, "無法取得您的位置，請至設定開啟權限", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Connect to the Google API
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
            // Connecting on each start means each return to the activity can move the camera to
            // the device again through onConnected.
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop()
    {
        // Disconnect from the Google API
        super.onStop();
        // Null when onCreate returned after a failed Play services check.
        if (googleApiClient != null)
            googleApiClient.disconnect();
    }
}
