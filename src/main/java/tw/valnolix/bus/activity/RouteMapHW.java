/*
 * Shows one direction of a route group on a Google map at a time: a polyline through its stops,
 * numbered stop markers and optional markers for arriving vehicles. The static starters put the
 * group, the direction index to show and, optionally, a stop into the intent. onCreate reads them,
 * builds a picker dialog of direction names and asks for the map. onMapReady shows the requested
 * index, and afterwards the picker and the options menu call showRoute again. Each showRoute call
 * clears the map and rebuilds everything, reading markerMode and showLabels during the rebuild.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.busprice.ThemedAdActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import app.bus.core.Route;

import model.ArrivalTime;
import model.RouteDirection;
import model.Stop;

import java.util.ArrayList;

public class RouteMapHW extends ThemedAdActivity implements OnMapReadyCallback {

	/**
	 * Opens the map on directions index showPath with no stop highlighted, so the camera fits the
	 * whole direction.
	 */
	public static final void startWithPaths(Context context, Route pathGroup, int showPath) {
		Intent intent = new Intent(context, RouteMapHW.class);
		intent.putExtra("PATH_GROUP", pathGroup);
		intent.putExtra("SHOW_PATH", showPath);
		context.startActivity(intent);
	}

	/**
	 * Like startWithPaths, but also highlights stop in red and zooms to it.
	 */
	public static final void startWithPathAndStop(Context context, Route pathGroup, int showPath, Stop stop) {
		Intent intent = new Intent(context, RouteMapHW.class);
		intent.putExtra("PATH_GROUP", pathGroup);
		intent.putExtra("STOP", stop);
		intent.putExtra("SHOW_PATH", showPath);
		context.startActivity(intent);
	}

	Route pathGroup;
	Stop stop;

	/**
	 * Index last passed to showRoute; the options menu redraws it after a mode change.
	 */
	int selectedIndex;
	TextView routeNameText;

	GoogleMap map;

	/**
	 * Built once in onCreate, and each show() from the button creates a new dialog from it.
	 */
	AlertDialog.Builder routePicker;

	/**
	 * 0 adds no arrival markers, 1 adds them with one shared icon, and 2 adds them as red labels
	 * showing their code.
	 */
	int markerMode = 1;
	boolean showLabels = true;

	/**
	 * Returns true only on SUCCESS. Otherwise it shows Play Services' error dialog if one exists
	 * and returns false, so onCreate skips the map setup.
	 */
	boolean checkPlayServices() {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (code == ConnectionResult.SUCCESS)
			return true;

		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, 0);
		if (dialog != null) {
			dialog.show();
		}
		return false;
	}

	/**
	 * The index must lie within directions. selectedIndex is stored before the null check, so
	 * option changes retry the same index.
	 */
	void showRoute(int index) {
		selectedIndex = index;

		RouteDirection pathInfo = pathGroup.directions.get(index);
		if (pathInfo == null)
			return;

		ArrayList<Stop> stops = pathInfo.stops;

		routeNameText.setText(pathInfo.name);

		// Removes every marker and polyline from the previous call, so a redraw never duplicates
		// them.
		map.clear();

		LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

		int i = 1;

		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.line_color, tv, true);
		int color = tv.data;
		PolylineOptions option = new PolylineOptions().width(5).color(color);

		// One generator serves both arrival labels and stop labels, so its style is reset before
		// each use.
		IconGenerator markerIcon = new IconGenerator(this);
		markerIcon.setStyle(IconGenerator.STYLE_RED);
		markerIcon.setContentPadding(3, 1, 3, 1);

		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.arrival_marker);

		for (ArrivalTime time : pathInfo.arrivals) {
			LatLng latLng;
			// A zero latitude or longitude is treated as no position, which places the marker on
			// the stop found by stopId. Arrivals whose stop is not in this direction are skipped.
			if (time.latitude != 0 && time.longitude != 0) {
				latLng = new LatLng(time.latitude, time.longitude);
			} else {
				Stop stop = pathInfo.findStop(time.stopId);
				if (stop == null)
					continue;

				latLng = new LatLng(stop.latitude, stop.longitude);
			}

			// markerMode 0 matches neither branch, so hidden arrivals are simply not added.
			if (markerMode == 1)
				map.addMarker(new MarkerOptions()
						.title(time.code)
						.position(latLng)
						.icon(descriptor));
			else if (markerMode == 2)
				map.addMarker(new MarkerOptions()
						.title(time.code)
						.position(latLng)
						.icon(BitmapDescriptorFactory.fromBitmap(markerIcon.makeIcon(time.code))));
		}

		markerIcon.setStyle(IconGenerator.STYLE_GREEN);

		for (Stop stop : stops) {
			LatLng pos = new LatLng(stop.latitude, stop.longitude);
			// Stops are numbered from 1 in list order, giving titles like "1.Name".
			String title = String.format("%d.%s", i++, stop.name);

			// showLabels sets visibility when the marker is created; the polyline is drawn either
			// way.
			Marker marker = map.addMarker(new MarkerOptions()
					.position(pos)
					.visible(showLabels));

			option.add(pos);

			// highlight the selected stop
			if (stop.equals(this.stop))
				markerIcon.setStyle(IconGenerator.STYLE_RED);
			else
				markerIcon.setStyle(IconGenerator.STYLE_GREEN);

			marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon.makeIcon(title)));

			// The bounds cover only this direction's stops; arrival positions are not included.
			boundBuilder.include(marker.getPosition());
		}

		map.addPolyline(option);

		// build throws IllegalStateException for a direction with no stops, so the error is logged
		// and the camera is not moved.
		try {
			final LatLngBounds bounds = boundBuilder.build();

			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					CameraUpdate u;
					// stop is the field here, the highlighted stop from the intent. The camera
					// zooms to level 16 on it, or otherwise fits the stops with 30 pixels of
					// padding.
					if (stop == null)
						u = CameraUpdateFactory.newLatLngBounds(bounds, 30);
					else
						u = CameraUpdateFactory.newLatLngZoom(new LatLng(stop.latitude, stop.longitude), 16);
					RouteMapHW.this.map.moveCamera(u);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		} else {
			ActivityCompat.requestPermissions(RouteMapHW.this,
					new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}

		// The index defaults to 0, the first direction, when SHOW_PATH is absent.
		int showPath = getIntent().getIntExtra("SHOW_PATH", 0);
		showRoute(showPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_map_hw);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		pathGroup = (Route) getIntent().getSerializableExtra("PATH_GROUP");
		stop = (Stop) getIntent().getSerializableExtra("STOP");

		// Without a group, an error toast is shown and the activity stays open with no map
		// requested.
		if (pathGroup == null) {
			Toast.makeText(this, "發生錯誤", Toast.LENGTH_LONG).show();
			return;
		}

		// The title is the numeric route id.
		setTitle(Integer.toString(pathGroup.routeId));

		// The dialog items follow directions, so the clicked position is a valid showRoute
		// index.
		String[] items = new String[pathGroup.directions.size()];
		int i = 0;
		for (RouteDirection info : pathGroup.directions)
			items[i++] = info.name;

		routePicker = new AlertDialog.Builder(this);
		routePicker.setTitle("選擇行駛路線");
		routePicker.setCancelable(false);
		routePicker.setItems(items, routeClickListener);
		routePicker.setCancelable(true);

		if (!checkPlayServices())
			return;

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		routeNameText = (TextView) findViewById(R.id.direction_text);

		// The button reopens the direction picker at any time.
		Button nextButton = (Button) findViewById(R.id.select_route_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				routePicker.show();
			}
		});
	}

	/**
	 * Redraws the chosen direction, because which equals its index in directions.
	 */
	DialogInterface.OnClickListener routeClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			showRoute(which);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.route_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each handled item changes one mode and redraws the current direction in full with it; other
	 * items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_marker_icon) {
			markerMode = 1;
			showRoute(selectedIndex);
			return true;
		} else if (id == R.id.menu_marker_label) {
			markerMode = 2;
			showRoute(selectedIndex);
			return true;
		} else if (id == R.id.menu_marker_hide) {
			markerMode = 0;
			showRoute(selectedIndex);
			return true;
		} else if (id == R.id.menu_stops_show) {
			showLabels = true;
			showRoute(selectedIndex);
			return true;
		} else if (id == R.id.menu_stops_hide) {
			showLabels = false;
			showRoute(selectedIndex);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 0 is the location request from onMapReady, and only a grant turns on the
		// my-location layer.
		if (requestCode == 0) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (map != null)
					map.setMyLocationEnabled(true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
