/*
 * Shows one bus route on a Google map in both directions, with numbered stop markers, a polyline
 * per direction and optional markers for arriving vehicles, and lets the user switch which
 * direction is visible. Callers launch it through the two static starters, which put the route and
 * either a stop or a starting direction into the intent. onCreate reads those extras and asks for
 * the map. onMapReady then builds every marker and both polylines hidden and checks a radio
 * button, whose listener sets forward and calls refreshMarkers to reveal one direction. The
 * options menu changes markerMode or showLabels and reruns refreshMarkers over the same markers
 * without rebuilding them.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;


import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.LinkedList;

import model.ArrivalTime;
import model.RouteInfo;
import model.Stop;

public class RouteMap extends ThemedAdActivity implements OnMapReadyCallback {

	/**
	 * Opens the map centred on the given stop. No FORWARD extra is put, so the stop's own
	 * direction decides the starting view in onMapReady.
	 */
	public static final void startWithStop(Context context, RouteInfo route, Stop stop) {
		Intent intent = new Intent(context, RouteMap.class);
		intent.putExtra("ROUTE", route);
		intent.putExtra("STOP", stop);
		context.startActivity(intent);
	}

	/**
	 * Opens the map over the whole route, starting on the forward direction when forward is true
	 * and on the backward one otherwise.
	 */
	public static final void startWithForward(Context context, RouteInfo route, boolean forward) {
		Intent intent = new Intent(context, RouteMap.class);
		intent.putExtra("ROUTE", route);
		intent.putExtra("FORWARD", forward);
		context.startActivity(intent);
	}

	RouteInfo route;
	Stop stop;

	TextView directionText;

	SegmentedGroup directionGroup;

	GoogleMap map;

	/**
	 * True while the forward polyline and markers are shown. It is set only by directionListener.
	 */
	boolean forward;
	Polyline forwardPolyline;
	Polyline backwardPolyline;

	/**
	 * Filled by onMapReady and reused by refreshMarkers, which toggles visibility and icons
	 * instead of adding markers again.
	 */
	LinkedList<Marker> forwardStopMarkers = new LinkedList<>();
	LinkedList<Marker> backwardStopMarkers = new LinkedList<>();

	/**
	 * Arrival markers, split by whether the arrival's direction equals route.currentDirection
	 * rather than by Stop.forwardDirection.
	 */
	LinkedList<Marker> forwardTimeMarkers = new LinkedList<>();
	LinkedList<Marker> backwardTimeMarkers = new LinkedList<>();

	// 0: hidden / 1: icon / 2: label
	int markerMode = 1;
	boolean showLabels = true;

	/**
	 * Returns true only when Play Services reports SUCCESS. Otherwise it shows the library's error
	 * dialog when one exists and returns false, which makes onCreate stop before the map is
	 * requested.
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
	 * Does nothing until onMapReady has made both polylines; the modes chosen meanwhile apply
	 * then. Stop markers follow only showLabels, while arrival markers follow only markerMode;
	 * both are shown only for the current direction.
	 */
	void refreshMarkers() {
		boolean b;
		if (forwardPolyline == null) return;
		forwardPolyline.setVisible(forward);
		backwardPolyline.setVisible(!forward);

		for (Marker marker : forwardStopMarkers) {
			b = forward && showLabels;
			marker.setVisible(b);
		}
		for (Marker marker : backwardStopMarkers) {
			b = !forward && showLabels;
			marker.setVisible(b);
		}

		// Mode 1 shares one resource icon across all arrival markers. Mode 2 renders a red bubble
		// per marker from its title, so label mode makes one bitmap per arrival on each refresh.
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.arrival_marker);
		IconGenerator icon = new IconGenerator(this);
		icon.setStyle(IconGenerator.STYLE_RED);
		icon.setContentPadding(3, 1, 3, 1);

		for (Marker marker : forwardTimeMarkers) {
			b = forward;
			// Mode 0 hides arrival markers but leaves their last icon in place.
			if (markerMode == 0)
				b = false;
			if (markerMode == 1)
				marker.setIcon(descriptor);
			else if (markerMode != 0)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon(marker.getTitle())));

			marker.setVisible(b);
		}
		for (Marker marker : backwardTimeMarkers) {
			b = !forward;
			if (markerMode == 0)
				b = false;
			if (markerMode == 1)
				marker.setIcon(descriptor);
			else if (markerMode != 0)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon(marker.getTitle())));

			marker.setVisible(b);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		} else {
			ActivityCompat.requestPermissions(RouteMap.this,
					new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}

		// Stop markers are added without a title, so returning true consumes their clicks and
		// suppresses the default info window and camera move. Arrival markers with a code title
		// keep the default behaviour and show the code and route name.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return marker.getTitle() == null;
			}
		});

		LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

		// Clearing first keeps the lists from holding markers from an earlier call.
		forwardStopMarkers.clear();
		backwardStopMarkers.clear();

		forwardTimeMarkers.clear();
		backwardTimeMarkers.clear();

		// i counts forward stops and j backward ones, so stops F, F, B, F get titles 1, 2, 1 and
		// 3.
		int i = 1, j = 1;

		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.line_color, tv, true);
		int color = tv.data;

		PolylineOptions forwardLine = new PolylineOptions().width(5).color(color);
		PolylineOptions backwardLine = new PolylineOptions().width(5).color(color);

		IconGenerator stopMarkerIcon = new IconGenerator(this);
		stopMarkerIcon.setStyle(IconGenerator.STYLE_GREEN);
		stopMarkerIcon.setContentPadding(3, 1, 3, 1);

		if (route.arrivals != null) {
			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.arrival_marker);

			for (ArrivalTime time : route.arrivals) {
				LatLng latLng;
				// A zero latitude or longitude counts as no vehicle position, so the marker falls
				// back to the arrival's stop, found by stopId and sequence. An arrival at (25.0,
				// 0) is placed on its stop, and one whose stop is missing is skipped.
				if (time.latitude != 0 && time.longitude != 0) {
					latLng = new LatLng(time.latitude, time.longitude);
				} else {
					Stop stop = route.getStop(time.stopId, time.sequence);
					if (stop == null)
						continue;

					latLng = new LatLng(stop.latitude, stop.longitude);
				}

				// Markers start hidden; the radio check below makes refreshMarkers reveal the
				// current direction.
				Marker marker = map.addMarker(new MarkerOptions()
						.title(time.code)
						.snippet(app.bus.core.RouteInfo.routeName(time.region, time.operatorId, true))
						.position(latLng)
						.visible(false)
						.icon(descriptor));

				boolean forward = time.direction == route.currentDirection;
				if (forward)
					forwardTimeMarkers.add(marker);
				else
					backwardTimeMarkers.add(marker);
			}
		}

		for (Stop stop : route.allStops) {
			LatLng pos = new LatLng(stop.latitude, stop.longitude);
			// each direction is numbered from 1
			int index;
			if (stop.direction == Stop.forwardDirection) {
				index = i++;
			} else {
				index = j++;
			}
			// Gives titles such as "3.Name", which are drawn into the icon bitmap rather than set
			// as the marker title.
			String title = String.format("%d.%s", index, stop.name);

			Marker marker = map.addMarker(new MarkerOptions()
					.position(pos)
					.visible(false));

			if (stop.direction == Stop.forwardDirection) {
				forwardStopMarkers.add(marker);
				forwardLine.add(pos);
			} else {
				backwardStopMarkers.add(marker);
				backwardLine.add(pos);
			}

			// highlight the selected stop
			if (stop.equals(this.stop))
				stopMarkerIcon.setStyle(IconGenerator.STYLE_RED);
			else
				stopMarkerIcon.setStyle(IconGenerator.STYLE_GREEN);

			// The generator is shared, so its style must be set before each makeIcon. The selected
			// stop becomes red and all others green.
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(stopMarkerIcon.makeIcon(title)));

			// Every stop, in both directions, extends the bounds used for the initial camera.
			boundBuilder.include(marker.getPosition());
		}

		// Both polylines exist before the radio check below, which lets refreshMarkers pass its
		// null guard.
		forwardPolyline = map.addPolyline(forwardLine);
		forwardPolyline.setVisible(false);
		backwardPolyline = map.addPolyline(backwardLine);
		backwardPolyline.setVisible(false);

		boolean startForward;
		// A stop in the backward direction forces the backward view. Otherwise the FORWARD extra
		// decides, defaulting to true.
		if (this.stop == null || this.stop.direction == Stop.forwardDirection)
			startForward = getIntent().getBooleanExtra("FORWARD", true);
		else
			startForward = false;

		// Checking a button fires directionListener, which sets forward and performs the first
		// refreshMarkers.
		if (startForward)
			directionGroup.check(R.id.radio_forward);
		else
			directionGroup.check(R.id.radio_backward);

		// LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
		// with no stops the error is logged and the camera stays where it is.
		try {
			final LatLngBounds bounds = boundBuilder.build();
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					CameraUpdate u;
					// stop here is the field, the stop passed by startWithStop. The camera zooms
					// to level 16 on it, or else fits all stops with 30 pixels of padding.
					if (stop == null)
						u = CameraUpdateFactory.newLatLngBounds(bounds, 30);
					else {
						u = CameraUpdateFactory.newLatLngZoom(new LatLng(stop.latitude, stop.longitude), 16);
					}
					RouteMap.this.map.moveCamera(u);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the heading text to the route end being travelled toward and shows that direction's
	 * markers.
	 */
	RadioGroup.OnCheckedChangeListener directionListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.radio_forward) {
				directionText.setText("往 " + route.destination);
				forward = true;
				refreshMarkers();
			} else if (checkedId == R.id.radio_backward) {
				directionText.setText("往 " + route.departure);
				forward = false;
				refreshMarkers();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_map);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// ROUTE must be present, since route.name is read right away.
		route = (RouteInfo) getIntent().getSerializableExtra("ROUTE");
		stop = (Stop) getIntent().getSerializableExtra("STOP");

		setTitle(route.name);

		if (!checkPlayServices())
			return;

		directionText = (TextView) findViewById(R.id.direction_text);
		directionGroup = (SegmentedGroup) findViewById(R.id.direction_group);
		// The listener is set before getMapAsync, so the check made in onMapReady already reaches
		// it.
		directionGroup.setOnCheckedChangeListener(directionListener);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.route_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each handled item changes one display mode and reapplies it to the existing markers; other
	 * items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_marker_icon) {
			markerMode = 1;
			refreshMarkers();
			return true;
		} else if (id == R.id.menu_marker_label) {
			markerMode = 2;
			refreshMarkers();
			return true;
		} else if (id == R.id.menu_marker_hide) {
			markerMode = 0;
			refreshMarkers();
			return true;
		} else if (id == R.id.menu_stops_show) {
			showLabels = true;
			refreshMarkers();
			return true;
		} else if (id == R.id.menu_stops_hide) {
			showLabels = false;
			refreshMarkers();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 0 matches the location request made in onMapReady, and only a grant turns
		// on the my-location layer.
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
