package app.busprice;

import res.DrawableIds;
import res.RawIds;
import res.ViewIds;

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
        copyRouteDatabase(RawIds.routeDatabase);
        setupButtons(new Object[][]{
                {ViewIds.buttonRouteList, DrawableIds.mainRouteList, "路線查詢", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RouteList.start(LauncherActivity.this, AppInfo.getRegion(LauncherActivity.this), shouldShowInterstitial());
                    }
                }},
                {ViewIds.buttonMyStops, DrawableIds.mainMyStops, "常用站牌", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyStop.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {ViewIds.buttonNearbyStop, DrawableIds.mainNearbyStop, "附近站牌", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NearbyStop.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {ViewIds.buttonCarQuery, DrawableIds.mainCarQuery, "車輛追蹤", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CarQuery.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {ViewIds.buttonPublicBike, DrawableIds.mainPublicBike, "公共自行車", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PublicBike.startWithInterstitial(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
                {ViewIds.buttonBusPrice, DrawableIds.mainBusPrice, "票價查詢", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BusPriceActivity.launch(LauncherActivity.this, shouldShowInterstitial());
                    }
                }},
        });
    }
}
