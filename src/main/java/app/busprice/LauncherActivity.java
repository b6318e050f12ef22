/*
 * Builds the main screen. After the superclass sets up, it copies the bundled route database and
 * passes setupButtons one row per main button. Each row holds the button's view id, its icon
 * drawable, its label and its click listener, in that order. Every listener calls
 * shouldShowInterstitial() when the button is tapped, not when the screen is built, and passes the
 * answer to the screen it starts.
 */
package app.busprice;

import app.R;

import android.os.Bundle;
import android.view.View;

import app.bus.core.AppInfo;
import tw.valnolix.bus.activity.CarQuery;
import tw.valnolix.bus.activity.MyStop;
import tw.valnolix.bus.activity.NearbyStop;
import tw.valnolix.bus.activity.PublicBike;
import tw.valnolix.bus.activity.RouteList;

/**
 * The app's start: copies the bundled route database and opens each screen from its main button.
 */
public class LauncherActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy is requested before the buttons are wired, so it comes before any screen can be
        // opened from here.
        copyRouteDatabase(R.raw.route_database);
        setupButtons(new Object[][]{
                {R.id.button_route_list, R.drawable.main_route_list, "路線查詢", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the route list takes a region, and it is read from AppInfo at the
                        // moment of the tap.
                        RouteList.start(LauncherActivity.this, AppInfo.getRegion(LauncherActivity.this), shouldShowInterstitial());
                    }
                }},
                {R.id.button_my_stops, R.drawable.main_my_stops, "常用站牌", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyStop.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {R.id.button_nearby_stop, R.drawable.main_nearby_stop, "附近站牌", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NearbyStop.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {R.id.button_car_query, R.drawable.main_car_query, "車輛追蹤", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CarQuery.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {R.id.button_public_bike, R.drawable.main_public_bike, "公共自行車", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PublicBike.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {R.id.button_bus_price, R.drawable.main_bus_price, "票價查詢", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BusPriceActivity.launch(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
        });
    }
}
