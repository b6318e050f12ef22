/*
 * Shows buses handed in by the caller as labelled markers on a Google map and fits the camera
 * around them. onCreate reads the list from the intent and, if Play services are usable, asks the
 * map fragment for its map. onMapReady then enables the my-location layer or requests permission,
 * adds one marker per bus with a usable position, and moves the camera once the map has loaded. A
 * later permission grant turns on the my-location layer through onRequestPermissionsResult.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import app.busprice.ThemedAdActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import model.ArrivalTime;

import java.util.ArrayList;

public class OnlineBusMap
        extends ThemedAdActivity
        implements OnMapReadyCallback
{

    /**
     * The list travels as a Serializable extra; onCreate reads it back under the same CAR_LIST
     * key.
     */
    public static void startWithBuses(Context context, ArrayList<ArrivalTime> arrayList)
    {
        Intent intent = new Intent(context, OnlineBusMap.class);
        intent.putExtra("CAR_LIST", arrayList);
        context.startActivity(intent);
    }

    GoogleMap googleMap;
    ArrayList<ArrivalTime> busList;

    /**
     * Returns false when Play services cannot be used, first showing the platform's resolution
     * dialog if the user can fix the problem. onCreate then skips map setup, so onMapReady never
     * runs.
     */
    boolean checkPlayServices()
    {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS)
        {
            if (availability.isUserResolvableError(status))
            {
                availability.getErrorDialog(this, status, 0).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            this.googleMap.setMyLocationEnabled(true);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        }

        boolean isNoData = true;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (ArrivalTime bus : busList)
        {
            LatLng position;
            // A coordinate of exactly 0 is treated as no fix, so the bus is drawn at its stop
            // instead. With neither, it gets no marker and does not count toward the bounds.
            if (bus.latitude != 0 && bus.longitude != 0)
            {
                position = new LatLng(bus.latitude, bus.longitude);
            }
            else if (bus.stop != null)
            {
                position = new LatLng(bus.stop.latitude, bus.stop.longitude);
            }
            else
            {
                continue;
            }

            // Each marker's icon is a green bubble showing the bus code, with 3 px side and 1 px
            // top and bottom padding.
            IconGenerator factory = new IconGenerator(this);
            factory.setStyle(IconGenerator.STYLE_GREEN);
            factory.setContentPadding(3, 1, 3, 1); // set padding
            Bitmap bitmap = factory.makeIcon(bus.code);

            // Title and snippet need the stop, so a bus placed by its own coordinates without a
            // stop gets an icon-only marker.
            Marker marker = (bus.stop != null) ?
                    googleMap.addMarker(new MarkerOptions()
            .position(position)
            .title(bus.stop.routeName + " 往 " + bus.stop.destination)
            .snippet(bus.stop.name)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)))
                    :
                    googleMap.addMarker(new MarkerOptions()
            .position(position)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

            builder.include(marker.getPosition());
            // Cleared by any placed marker. It stays true when the list is empty or every bus was
            // skipped, which leads to the no-bus toast.
            isNoData = false;
        }

        if (!isNoData)
        {
            final LatLngBounds bounds = builder.build();
            // newLatLngBounds needs the map's size, which is known only after layout, so the
            // camera move waits for the load callback. 30 is the padding in pixels around the
            // bounds.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                }
            });
        }
        else
        {
            Toast.makeText(this, "無線上車輛", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_bus_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        busList = (ArrayList<ArrivalTime>) getIntent().getSerializableExtra("CAR_LIST");

        if (!checkPlayServices())
        {
            return;
        }

        // setup map
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request in onMapReady. A denial leaves the map without the
        // my-location layer and shows nothing.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (googleMap != null)
            {
                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

}
