/*
 * Shows a list of bus routes for one numeric region and lets the user narrow it with button
 * panels. onCreate reads the region from the launching intent, inflates a button layout chosen by
 * that region, binds that panel's listeners plus the shared direction and reset buttons, and loads
 * the first list from RouteDatabase. Searches go through loadRoutes, which refills the shared
 * routes list in place and notifies the adapter, while the district panel filters in memory
 * against the allRoutes snapshot. Tapping a row opens one of two route screens by the route's
 * region, and scrolling hides the button panel until the show button is pressed.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.bus.core.AppInfo;
import app.bus.core.RouteDatabase;
import app.busprice.BusPriceActivity;
import app.busprice.ThemedAdActivity;

import bus.adapter.StopFavoriteAdapter;

import model.RouteInfo;

import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listeners are built as field initializers, so they exist before onCreate, but they call
 * loadRoutes or notify the adapter, which is only assigned near the end of onCreate.
 */
public class RouteList extends ThemedAdActivity {

    /**
     * Numeric region from the "REGION" extra; it picks the button panel, is passed to every
     * database search, and gates the district filtering in loadRoutes and the options menu.
     */
    private int region;
    private StopFavoriteAdapter adapter;
    /**
     * List shown by the adapter; it is only cleared and refilled, never reassigned, so the adapter
     * built from it in onCreate and the row lookup in itemClickListener use the current contents.
     */
    private ArrayList<RouteInfo> routes = new ArrayList<>();
    /**
     * Unfiltered snapshot for the district filter; null until the first district button is
     * pressed, or until loadRoutes runs with region 0 and a district chosen.
     */
    private ArrayList<RouteInfo> allRoutes;
    /**
     * Accumulated query text; the direction buttons append to it, while the quick, category and
     * special buttons clear or overwrite it first.
     */
    private String searchText;
    /**
     * Text of the last district button pressed; it stays null until then, which keeps loadRoutes
     * from filtering.
     */
    private String filterValue;

    /**
     * Starts this screen with the region and the showInterstitial flag stored under the "REGION"
     * and "ShowInterstitial" extra keys.
     */
    public static void start(Context context, int region,
                             boolean showInterstitial) {
        Intent starter = new Intent(context, RouteList.class);
        starter.putExtra("REGION", region);
        starter.putExtra("ShowInterstitial", showInterstitial);
        context.startActivity(starter);
    }

    /**
     * Filters in memory without a new query: the first press snapshots the current routes into
     * allRoutes, and later presses restore routes from that snapshot before filtering, so
     * switching from district A to district B still finds B's routes instead of filtering a list
     * already cut down to A.
     */
    View.OnClickListener districtFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // the district value is saved to filterValue
            filterValue = ((Button) v).getText().toString();

            // make a copy of the full list in advance
            // as long as the user still in the filter view
            // we don't requery routes from the database
            if (allRoutes == null) {
                allRoutes = new ArrayList<>();
                allRoutes.addAll(routes);
            } else {
                // all routes already copied
                // use copy from there
                routes.clear();
                routes.addAll(allRoutes);
            }

            // then apply the filter
            Iterator<RouteInfo> routeIterator = routes.iterator();
            // Removal goes through the iterator because removing from the list inside a for-each
            // loop would throw ConcurrentModificationException.
            while (routeIterator.hasNext()) {
                RouteInfo route = routeIterator.next();
                if (!route.district.equals(filterValue))
                    routeIterator.remove();
            }
            // view refresh
            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Appends the pressed label to searchText and reruns the query. When searchText contains "小巴",
     * as the button_small handler sets it, the label is inserted before each "%" and appended at
     * the end: with label "X", "小%' OR name LIKE '市民小巴" becomes "小X%' OR name LIKE '市民小巴X" and "X"
     * is added to the title. Otherwise the text just grows, so "F" then "X" queries "FX" with
     * title "搜尋：FX".
     */
    protected View.OnClickListener searchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (searchText.contains("小巴")) {
                String districtName = ((Button) v).getText().toString();
                searchText = searchText.replace("%", districtName + "%");
                searchText += districtName;
                loadRoutes(searchText);
                setTitle(getTitle() + districtName);
            } else {
                searchText += ((Button) v).getText().toString();
                loadRoutes(searchText);
                setTitle("搜尋：" + searchText);
            }
        }

    };

    /**
     * Starts a fresh search: searchText is cleared first, then button_filter reloads with an empty
     * query and restores the app name as title, while any other button's label becomes the whole
     * new query, which later direction presses extend.
     */
    protected View.OnClickListener quickFilterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            searchText = "";
            if (v.getId() == R.id.button_filter) {
                loadRoutes("");
                setTitle(getString(R.string.app_name));
            } else {
                searchText = ((Button) v).getText().toString();
                loadRoutes(searchText);
                setTitle("搜尋：" + searchText);
            }
        }

    };

    /**
     * Queries RouteDatabase for this region and text, closing the database right after. A null
     * result leaves the current list unchanged. For region 0 with a district already chosen, the
     * fresh result becomes the new allRoutes snapshot and routes is cut down to that district, so
     * the district choice survives a new search.
     */
    protected void loadRoutes(String queryText) {

        RouteDatabase db = new RouteDatabase(this);
        ArrayList<RouteInfo> result = db.searchRoutes(region, queryText);
        db.close();

        if (result != null) {
            routes.clear();
            routes.addAll(result);
        }

        // for district filter, we have to save all routes first
        // be sure all district routes found
        if (region == 0 && filterValue != null) {
            if (allRoutes == null)
                allRoutes = new ArrayList<>();
            else
                allRoutes.clear();
            allRoutes.addAll(routes);

            Iterator<RouteInfo> routeIterator = routes.iterator();
            while (routeIterator.hasNext()) {
                RouteInfo route = routeIterator.next();
                if (!route.district.equals(filterValue))
                    routeIterator.remove();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds the panel inflated for region 8; the four plain buttons start a new search from their
     * own label through quickFilterListener, while button_odd, button_other and button_eride use
     * query strings that differ from their label.
     */
    void bindQuickButtons() {

        // Each branch clears or sets searchText before loading, so a later direction press appends
        // to "E" after button_eride but to an empty text after the other two, whose query strings
        // carry their own quote and OR/AND fragments naming the od and searchKey columns.
        View.OnClickListener categoryListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchText = "";
                int key = v.getId();
                if (key == R.id.button_odd) {
                    loadRoutes("%幹線%' OR od LIKE '%幹線");
                    setTitle("搜尋：幹線");
                } else if (key == R.id.button_other) { // others
                    loadRoutes("%' AND searchKey LIKE '%O");
                    setTitle("搜尋：其他");
                } else if (key == R.id.button_eride) {
                    searchText = "E";
                    loadRoutes(searchText);
                    setTitle("搜尋：快線");
                } else {
                    searchText = ((Button) v).getText().toString();
                    loadRoutes(searchText);
                    setTitle("搜尋：" + searchText);
                }

            }

        };

        Button btnOdd = (Button) findViewById(R.id.button_odd);
        Button btnOther = (Button) findViewById(R.id.button_other);
        Button btnERide = (Button) findViewById(R.id.button_eride);
        Button btnFerry = (Button) findViewById(R.id.button_ferry);
        Button btnHistory = (Button) findViewById(R.id.button_history);
        Button btnF = (Button) findViewById(R.id.button_f);
        Button btnO = (Button) findViewById(R.id.button_o);
        btnF.setOnClickListener(quickFilterListener);
        btnO.setOnClickListener(quickFilterListener);
        btnHistory.setOnClickListener(quickFilterListener);
        btnFerry.setOnClickListener(quickFilterListener);
        btnOdd.setOnClickListener(categoryListener);
        btnOther.setOnClickListener(categoryListener);
        btnERide.setOnClickListener(categoryListener);
    }

    // load default district names
    // and add them to search buttons
    void addDistrictButtons() {
        // One button per entry of R.array.district_names is inflated from R.layout.button_search
        // and added to layout_container, all sharing one LayoutParams object with equal margins on
        // every side and all wired to districtFilterListener.
        ViewGroup container = (ViewGroup) findViewById(R.id.layout_container);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // applyDimension turns 5 dp into pixels for the screen density, e.g. 10 pixels at a
        // density of 2.0, then the int cast truncates any fraction.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources()
                        .getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);

        String districts[] = getResources().getStringArray(R.array.district_names);
        for (String districtName : districts) {
            Button button = (Button) getLayoutInflater().inflate(
                    R.layout.button_search, null);
            button.setBackground(getDrawable(R.drawable.light_down_button));
            button.setText(districtName);
            button.setOnClickListener(districtFilterListener);
            container.addView(button, params);
        }
    }

    /**
     * Binds the single button of the region 5 panel; it clears searchText and runs a query whose
     * text carries its own OR clause on the name column, so a later direction press starts from an
     * empty text rather than from that query.
     */
    void bindSpecialLineButton() {
        Button button = (Button) findViewById(R.id.button_taiwan_benelux);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchText = "";
                loadRoutes("%專用道%' OR name <> '30' AND name LIKE'30%");
                setTitle("搜尋：台灣大道專用道");
            }
        });
    }

    /**
     * Assign on click listeners to each type buttons defined in layout xml
     */
    void bindTypeButtons() {
        // Used for the region 7 panel; button_hsr sets searchText to "H" rather than clearing it,
        // so later direction presses extend "H".
        findViewById(R.id.button_f).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_o).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_keyword).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_m).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_tag).setOnClickListener(quickFilterListener);

        findViewById(R.id.button_history).setOnClickListener(quickFilterListener);

        findViewById(R.id.button_hsr).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchText = "H";
                loadRoutes(searchText);
                setTitle("搜尋：高鐵");
            }

        });
    }

    /**
     * Binds the region 1 panel. Most buttons start a fresh search from their label; button_small
     * stores its multi-part query in searchText itself, which is what lets searchListener find
     * "小巴" and insert the district label, while button_odd leaves searchText empty.
     */
    void bindMainButtons() {
        findViewById(R.id.button_f).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_o).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_keyword).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_m).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_tag).setOnClickListener(quickFilterListener);
        findViewById(R.id.button_h).setOnClickListener(quickFilterListener);

        findViewById(R.id.button_small).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchText = "小%' OR name LIKE '市民小巴";
                loadRoutes(searchText);
                setTitle("搜尋：小");
            }

        });

        findViewById(R.id.button_odd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchText = "";
                loadRoutes("%幹線%' OR od LIKE '%幹線");
                setTitle("搜尋：幹線");
            }

        });

        // Opens a list dialog of R.array.more_types; the chosen entry is matched by its text, with
        // three labels mapped to special queries and any other label searched as "%" plus the
        // label, e.g. label "X" queries "%X" with title "搜尋：X". Only "F" leaves searchText set, so
        // only it is extended by direction presses.
        findViewById(R.id.button_search_more).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(
                                RouteList.this);
                        dialog.setTitle("更多");
                        final CharSequence names[] = getResources().getStringArray(R.array.more_types);
                        dialog.setItems(names, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (names[which].equals("其他")) {
                                    searchText = "";
                                    loadRoutes("%' AND searchKey LIKE '%O");
                                    setTitle("搜尋：其他");
                                } else if (names[which].equals("跳蛙")) {
                                    searchText = "";
                                    loadRoutes("%跳蛙%' OR od LIKE '%跳蛙");
                                    setTitle("搜尋：跳蛙");
                                } else if (names[which].equals("F")) {
                                    searchText = "F";
                                    loadRoutes(searchText);
                                    setTitle("搜尋：F");
                                } else {
                                    searchText = "";
                                    loadRoutes("%" + names[which]);
                                    setTitle("搜尋：" + names[which]);
                                }
                            }
                        });

                        dialog.show();
                    }

                });
    }

    /**
     * The region 3 panel gets only its filter button, which resets or restarts the search through
     * quickFilterListener.
     */
    void bindSearchButton() {
        Button btnFilter = (Button) findViewById(R.id.button_search_filter);
        btnFilter.setOnClickListener(quickFilterListener);
    }

    /**
     * The region defaults to 1 when the extra is missing. Regions 1, 3, 5, 7, 8, 10 and 0 each
     * inflate a different panel into layout_search_buttons, region 10 only inflating it, and any
     * other value leaves the panel empty. The direction, reset and show buttons are looked up
     * afterwards across the whole view tree, so they must exist in route_list or in the inflated
     * panel, or findViewById returns null here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_list);
        Intent intent = getIntent();
        region = intent.getIntExtra("REGION", 1);

        searchText = "";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (region == 1) {
            View view = getLayoutInflater().inflate(R.layout.button_set_main,
                    null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);
            bindMainButtons();
        } else if (region == 3) {
            View view = getLayoutInflater().inflate(
                    R.layout.button_set_taipei_main, null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);

            // find filter button and add listener
            bindSearchButton();
        } else if (region == 5) {
            View view = getLayoutInflater().inflate(
                    R.layout.button_set_taipei_others, null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);

            bindSpecialLineButton();
        } else if (region == 7) {
            View view = getLayoutInflater().inflate(R.layout.button_set_type,
                    null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);

            bindTypeButtons();
        } else if (region == 8) {
            View view = getLayoutInflater().inflate(R.layout.button_set_quick,
                    null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);

            bindQuickButtons();
        } else if (region == 10) {
            View view = getLayoutInflater().inflate(R.layout.button_set_hw,
                    null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);
        } else if (region == 0) { // district list
            View view = getLayoutInflater().inflate(
                    R.layout.listview_district, null);
            FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
            layoutFront.addView(view);
            // create buttons
            addDistrictButtons();
        }

        // Ten direction buttons share searchListener, so each press narrows the search by
        // appending its label to the current searchText.
        findViewById(R.id.button_search_n).setOnClickListener(searchListener);
        findViewById(R.id.button_search_s).setOnClickListener(searchListener);
        findViewById(R.id.button_search_e).setOnClickListener(searchListener);
        findViewById(R.id.button_search_w).setOnClickListener(searchListener);
        findViewById(R.id.button_search_nw).setOnClickListener(searchListener);
        findViewById(R.id.button_search_ne).setOnClickListener(searchListener);
        findViewById(R.id.button_search_sw).setOnClickListener(searchListener);
        findViewById(R.id.button_search_se).setOnClickListener(searchListener);
        findViewById(R.id.button_search_mid).setOnClickListener(searchListener);
        findViewById(R.id.button_search_city).setOnClickListener(
                searchListener);

        findViewById(R.id.button_filter).setOnClickListener(quickFilterListener);

        // Reverses what scrollListener does: shows the button panel again and hides this button.
        Button buttonShow = (Button) findViewById(R.id.button_show);
        buttonShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FrameLayout layoutFront = (FrameLayout) findViewById(R.id.layout_search_buttons);
                layoutFront.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
            }

        });

        // The first load passes null as the query text, unlike loadRoutes, and does no district
        // filtering because filterValue is still null.
        RouteDatabase db = new RouteDatabase(this);
        ArrayList<RouteInfo> result = db.searchRoutes(region, null);
        db.close();
        if (result != null) {
            routes.clear();
            routes.addAll(result);
        } else {
            Toast.makeText(
                    this,
                    "無法取得路線列表\n" + "已為您重設資料庫，請重新啟動程式",
                    Toast.LENGTH_LONG).show();
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("currentRouteDB", 0);
            editor.commit();
        }

        // Built only here, after the panel listeners are bound; later searches refill routes in
        // place and call notifyDataSetChanged on this adapter.
        adapter = new StopFavoriteAdapter(this, routes, region);

        // Grab the ListView from layout
        ListView listView = (ListView) findViewById(R.id.lv_routes);

        // Set ListView adapter
        listView.setAdapter(adapter);

        // Set listener when an item is clicked
        listView.setOnItemClickListener(itemClickListener);

        // Set listener for scrolling
        listView.setOnScrollListener(scrollListener);
    }

    // Scroll listener used to hide the button set when scroll routes list
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Only the start of a finger-driven scroll hides the panel and reveals button_show; fling
        // and idle states leave visibility alone, and only button_show brings the panel back.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // when scrolling routes list
            // hide the button set
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

                // hide here
                findViewById(R.id.layout_search_buttons).setVisibility(View.GONE);
                findViewById(R.id.button_show).setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // do nothing

        }

    };

    /**
     * The clicked position is looked up in routes, the list handed to the adapter and filtered in
     * place, so positions follow the displayed rows. Routes whose own region is 10 open
     * RouteQueryHW; every other route goes to RouteQuery.openRouteRecord.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            RouteInfo selectedRoute = routes.get(position);
            if (selectedRoute.region == 10)
                RouteQueryHW.launch(RouteList.this, selectedRoute);
            else
                RouteQuery.openRouteRecord(RouteList.this, selectedRoute);
        }
    };

    /**
     * The bus price menu is inflated only when AppInfo reports mode 0 and this screen shows region
     * 5; the superclass result is returned either way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppInfo.getMode(this) == 0 && region == 5) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_route_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * action_bus_price opens BusPriceActivity with false and consumes the event; any other item,
     * including the home-as-up arrow, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_bus_price) {
            BusPriceActivity.launch(this, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only defers to the superclass; it adds no behaviour of its own.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

}
