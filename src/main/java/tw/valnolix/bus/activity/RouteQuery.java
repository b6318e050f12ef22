/*
 * Shows live bus arrival times for one route, one list per direction, and refreshes them on a
 * timer. onCreate starts a RouteLoader thread, which downloads the full route, pins each arrival
 * to its stop and then attaches the two list adapters. After that, scheduleRefresh,
 * countdownRefresh, RefreshTask and scheduleRetry form a loop on the UI handler: wait, count down,
 * fetch basic data in the background, update the stops in place, and schedule the next round. The
 * paused flag and refreshPending stop the loop while the activity is paused and let onResume
 * restart it. Tapping a stop opens an action menu, and a reservation panel follows
 * ReservationManager callbacks.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.bus.core.ApiClient;
import app.bus.core.AppInfo;
import app.bus.core.Preferences;
import app.bus.core.ReservationManager;
import app.bus.core.RouteDatabase;
import app.busprice.ThemedAdActivity;

import bus.adapter.ArrivalAdapter;

import ads.AdBanner;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.viewpagerindicator.TitlePageIndicator;

import popup.ActionItem;
import popup.ActionListDialog;

import model.ArrivalTime;
import model.RouteInfo;
import model.Stop;

import rate.RatePrompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class RouteQuery extends ThemedAdActivity implements ReservationManager.ReservationListener {
	/**
	 * Route passed in the intent; its region and routeId drive every request, and its destination
	 * and departure feed the page titles.
	 */
	RouteInfo route;
	/**
	 * Full route with stops and arrivals, set by RouteLoader on a worker thread; it stays null
	 * until the first load succeeds.
	 */
	RouteInfo fullRoute;
	ListView firstList;
	ListView secondList;
	ArrivalAdapter firstAdapter;
	ArrivalAdapter secondAdapter;
	View firstPage;
	View secondPage;
	ViewPager pager;
	RoutePagerAdapter pagerAdapter;
	ActionListDialog routeMenu;
	TextView statusText;
	/**
	 * Seconds left before the next refresh; zero or below makes the next countdownRefresh call
	 * start a RefreshTask.
	 */
	int countdown = 0;
	/**
	 * Set when a timer step was skipped because the activity was paused, so onResume knows to
	 * restart the cycle.
	 */
	boolean refreshPending = false;
	boolean paused = false;
	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted here
	 * runs on the UI thread.
	 */
	Handler handler = new Handler();
	BroadcastReceiver receiver;
	ProgressDialog progressDialog;
	AdBanner adBanner;
	private PublisherAdView publisherAdView;
	List<View> pages = new ArrayList<>();
	/**
	 * Which list the last tapped stop came from: 1 for the first direction, 2 for the second,
	 * matching the list tags set in onCreate.
	 */
	int selectedList = 1;
	int selectedIndex = 0;

    /**
     * Conveniently call this method to open a route query activity.
     */
    public static final void openRoute(Context context, int region, int routeId) {
        // Uses the stored route from the local database if one exists, or else a bare RouteInfo
        // that carries only region and routeId, so the activity still has enough to query the
        // server.
        RouteInfo mRoute;
        RouteDatabase db = new RouteDatabase(context);
        mRoute = db.findRoute(region, routeId);
        db.close();
        if (mRoute == null) {
            mRoute = new RouteInfo(region);
            mRoute.routeId = routeId;
        }

        Intent intent = new Intent(context, RouteQuery.class);
        intent.putExtra("QUERY_ROUTE", mRoute);
        context.startActivity(intent);
    }

    /**
     * Open a route query activity with a route record.
     */
    public static final void openRouteRecord(Context context, RouteInfo record) {
        Intent intent = new Intent(context, RouteQuery.class);
        intent.putExtra("QUERY_ROUTE", record);
        context.startActivity(intent);
    }

    /**
     * Called after each successful load or refresh. It waits 5 seconds before starting a 25-second
     * countdown, so arrivals update about every 30 seconds. For example, a refresh that ends at
     * t=0 shows the countdown at t=5 and fetches again at about t=30.
     */
    public void scheduleRefresh() {
		refreshPending = paused;
		if (paused) return;
		statusText.setText("到站時間已更新");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { countdownRefresh(true, 25); }
		}, 5000);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs 15 seconds after each successful update and shows the rating prompt
					// only if that preference flag is true; any failure here is only logged, so
					// the refresh loop is not affected.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RouteQuery.this);
					if (prefs.getBoolean("ShouldPromptRate67", false)) {
						// 跳出評分提醒
						RatePrompt.show(RouteQuery.this);
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}, 15*1000);
		// check reservation status
		ReservationManager.getInstance().startStatusCheck(this, false, this);
	}
	
	/**
	 * refreshPending is set before the paused check, so a tick or a finished refresh that lands
	 * while paused is remembered and onResume can restart the cycle; otherwise it is cleared, and
	 * the cycle still running goes on alone. A reset call sets the counter, and a
	 * follow-up call decrements it. For example, (true, 25) shows 25 and ticks down once per
	 * second, and the RefreshTask starts when the counter reaches 0 or below.
	 */
	public void countdownRefresh(boolean reset, int seconds) {
		refreshPending = paused;
		if (paused) return; // pause refresh while activity is paused
		if (reset) countdown = seconds;
		else countdown--;
		if (countdown <= 0) {
			new RefreshTask().start();
			statusText.setText("更新中");
		} else {
			statusText.setText((countdown) + "秒後更新");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					countdownRefresh(false, 0);
				}
			}, 1000);
		}
	}
	
	/**
	 * Called from RouteLoader's worker thread, so the dialog work is posted to the UI thread; it
	 * is skipped when the activity is already finishing, so no dialog opens on a closing window.
	 */
	public void showLoadError() {
		if (isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(RouteQuery.this);
				builder.setTitle("發生錯誤");
				builder.setMessage("無法連線，請檢查連線或稍後再嘗試");
				builder.setPositiveButton("確定", null);
				builder.show();
			}
		});
	}
	
	/**
	 * Runs after a failed RefreshTask. It waits 3 seconds and then counts down from 3, so the next
	 * attempt comes about 6 seconds after the failure.
	 */
	public void scheduleRetry() {
		refreshPending = paused;
		if (paused) return;
		statusText.setText("時間更新失敗，五秒後重試");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdownRefresh(true, 3);
			}
		}, 3*1000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_query);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		Intent intent = getIntent();
		// The extra must be present; both openRoute and openRouteRecord always put it.
		route = (RouteInfo) intent.getSerializableExtra("QUERY_ROUTE");
		setTitle(route.name);
		System.out.println("路線查詢 RouteId = " + route.routeId);
		
		// set up progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("查詢中，請稍候...");
		progressDialog.setCancelable(false);
		// The dialog cannot be dismissed by back or by tapping outside, so this button is the only
		// way to leave while the first load is running, and it closes the whole activity.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		// set up route menu
		ActionItem routeItem = new ActionItem(0, "\n行經路線" + "\n");
		ActionItem nearItem = new ActionItem(2, "\n附近站牌\n");
		ActionItem favItem = new ActionItem(1, "\n加入常用\n");
		ActionItem mapItem = new ActionItem(3, "\n站牌位置\n");
		routeMenu = new ActionListDialog(this, ActionListDialog.HORIZONTAL);
		// In mode 0 the menu offers only the stop-location item.
		if (AppInfo.getMode(this) != 0) {
			routeMenu.addActionItem(routeItem);
			routeMenu.addActionItem(nearItem);
			routeMenu.addActionItem(favItem);
		}
		routeMenu.addActionItem(mapItem);
		routeMenu.setOnActionListener(menuListener);
		
		// initialize present page
		LayoutInflater inflater = getLayoutInflater();
		// Both pages come from the same layout and are kept in pages for the activity's whole
		// life; RoutePagerAdapter adds and removes these same views.
		firstPage = inflater.inflate(R.layout.list_page, null);
		secondPage = inflater.inflate(R.layout.list_page, null);
		pages.add(firstPage);
		pages.add(secondPage);
		pagerAdapter = new RoutePagerAdapter();
		pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(pagerAdapter);
		
		// ViewPageIndicator
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.page_indicator);
		indicator.setViewPager(pager);
		firstList = (ListView) firstPage.findViewById(R.id.stop_list);
		firstList.setOnItemClickListener(itemClickListener);
		// The tag tells itemClickListener which direction list was tapped.
		firstList.setTag(1);
		secondList = (ListView) secondPage.findViewById(R.id.stop_list);
		secondList.setOnItemClickListener(itemClickListener);
		secondList.setTag(2);
		
		CheckBox showCarsCheck = (CheckBox) findViewById(R.id.show_cars_check);
		showCarsCheck.setOnCheckedChangeListener(showCarsListener);
		// The show-cars checkbox is shown only for regions 1, 5 and 8.
		if (route.region != 1 && route.region != 5 && route.region != 8) {
			showCarsCheck.setVisibility(View.INVISIBLE);
		}

		statusText = (TextView) findViewById(R.id.status_view);
		
		// fullRoute is always null in a new activity, so the first load starts here with the
		// blocking progress dialog.
		if (fullRoute == null) {
			progressDialog.show();
			new RouteLoader().start();
		}
		
		// 顯示廣告
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// nextInt(101) draws from 0 to 100. With a stored percentage of 30, draws 0 to 30 (31 of
		// the 101 values) load the publisher ad view. Any other draw attaches the AdBanner and
		// hides that view.
		int adPercentage = prefs.getInt("ad_exchange_traffic_percentage", 0);
		Random random = new Random();
		if (random.nextInt(101) <= adPercentage) {
			publisherAdView = (PublisherAdView) findViewById(R.id.ad_view);
			PublisherAdRequest request = new PublisherAdRequest.Builder().build();
			publisherAdView.loadAd(request);
		} else {
			String adUnitId = getResources().getString(R.string.ad_unit_id);
			adBanner = new AdBanner(this, adUnitId);
			adBanner.attachTo((LinearLayout) findViewById(R.id.ad_container));
			findViewById(R.id.ad_view).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.route_options, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here keeps it from outliving the activity's window when the
		// activity closes during a load.
		if (progressDialog != null) progressDialog.dismiss();
		if (adBanner != null) adBanner.destroy();
	}

	// 選單點選
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.map_action) {
			// The map can still open before the network load finishes if the local database has
			// the route and its stops. Page 0 of the pager is treated as the forward direction.
			if (fullRoute == null) {
				// no full data, try to load
				RouteDatabase db = new RouteDatabase(this);
				RouteInfo mRoute = db.findRoute(route.region, route.routeId);
				if (mRoute != null && db.loadStops(mRoute)) {
					RouteMap.startWithForward(this, mRoute, pager.getCurrentItem() == 0);
				} else {
					Toast.makeText(this, "無站牌資料，請重新整理", Toast.LENGTH_LONG).show();
				}
			} else {
				RouteMap.startWithForward(this, fullRoute, pager.getCurrentItem() == 0);
			}
			return true;
		}
		else if (item.getItemId() == R.id.info_action) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored theme, or -1 when unset, is sent with the route so the info page is
			// served to match.
			int theme = prefs.getInt("theme", -1);
			WebView web = new WebView(this);
			web.loadUrl("https://app.transit.example/api/routeInfo.php?region=" + route.region
					+ "&routeId=" + route.routeId + "&theme=" + theme);
			web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebViewClient(new WebViewClient());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(web);
			builder.setCancelable(true);
			builder.setNegativeButton("關閉", null);
			builder.show();
			return true;
		} else if (item.getItemId() == R.id.refresh_action) {
			// Does not start a fetch directly. The next countdown tick decrements to -1 and starts
			// RefreshTask, so a refresh comes within a second while a countdown is running.
			countdown = 0;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Setting this flag makes every pending timer callback return early instead of scheduling
		// more work.
		paused = true;

		// remove listeners
		if (receiver != null) {
			// unregisterReceiver throws if the receiver is not registered, so the call is guarded
			// and the error only logged.
			try { unregisterReceiver(receiver); }
			catch (Exception ignore) { ignore.printStackTrace(); }
		}
		ReservationManager.getInstance().stopScan();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Starts the reservation scan only for request 1001 when the first requested permission
		// was granted.
		if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			ReservationManager.getInstance().startScan();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (refreshPending) {
			// A reset to 0 fetches at once instead of waiting out a new countdown.
			countdownRefresh(true, 0);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Do the route data download in another thread.
	 */
	class RouteLoader extends Thread {
		
		@Override
		public void run() {
			try {
				ApiClient client = new ApiClient(RouteQuery.this, route.region);
				// Runs on a worker thread; fullRoute is assigned here, before any UI code reads
				// it, because the adapters are created only in the later runOnUiThread block.
				fullRoute = client.refreshRecord(route);
				if (fullRoute == null) throw new Exception();
				// attach arrival information to all stops
				for (ArrivalTime arrival : fullRoute.arrivals) {
					// find corresponding stop
					boolean currentForward = (arrival.direction == fullRoute.currentDirection);
					Stop stop;
					// In region 8 an arrival with stopId 0 has no stop id, so it is matched by its
					// sequence number in the list instead.
					if (fullRoute.region == 8 && arrival.stopId == 0) {
						stop = fullRoute.getStopBySequence(currentForward, arrival.sequence);
					} else {
						stop = fullRoute.getStop(currentForward, arrival.stopId);
					}
					// set to stop if we found one
					if (stop != null) {
						stop.setArrivalTime(arrival);
					} else {
						// 在另一個方向尋找
						if (fullRoute.region == 1) {
							stop = fullRoute.getStop(!currentForward, arrival.stopId);
							if (stop != null) {
								arrival.direction = (arrival.direction == 0) ? 1 : 0;
								stop.setArrivalTime(arrival);
							}
						}
					}
				}

				// add missing terminus info if needed
				if (route.region == 0) {
					if (!fullRoute.firstStops.isEmpty())
					{
						route.destination = fullRoute.firstStops.get(fullRoute.firstStops.size() - 1).name;
						fullRoute.destination = route.destination;
					}
					if (!fullRoute.secondStops.isEmpty()) {
						route.departure = fullRoute.secondStops.get(fullRoute.secondStops.size() - 1).name;
						fullRoute.departure = route.departure;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// notify indicator
							TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.page_indicator);
							indicator.notifyDataSetChanged();
						}
					});
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// now we have arrivals, connect our lists
						firstAdapter = new ArrivalAdapter(RouteQuery.this, fullRoute.firstStops);
						secondAdapter = new ArrivalAdapter(RouteQuery.this, fullRoute.secondStops);
						firstList.setAdapter(firstAdapter);
						secondList.setAdapter(secondAdapter);
						progressDialog.dismiss();
						scheduleRefresh();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a null result, ends in the error dialog; no refresh loop
				// is started in that case.
				showLoadError();
			}
		}
	}

	/**
	 * Do the arrival time download in another thread.
	 */
	class RefreshTask extends Thread {
		
		@Override
		public void run() {
			try {
				ApiClient client = new ApiClient(RouteQuery.this, route.region);
				// Fetches only the stop ETAs and arrivals, not the full route, and merges them
				// into the fullRoute objects the adapters already show.
				RouteInfo record = client.refreshRecordBasic(route);
				if (record == null) throw new Exception();
				// refresh all stops
				for (Stop stop : record.allStops) {
					// A stop whose id or direction is not in fullRoute is skipped, so stops that
					// appear only in the new data are ignored.
					Stop existing = fullRoute.getStop(stop.direction == Stop.forwardDirection, stop.stopId);
					if (existing != null) {
						existing.eta = stop.eta;
						existing.note = stop.note;
						existing.refresh();
					}
				}
				// set latest arrivals
				fullRoute.arrivals = record.arrivals;
				// Uses the same matching rules as RouteLoader so arrivals land on the same stops
				// after each refresh.
				for (ArrivalTime arrival : fullRoute.arrivals) {
					// find corresponding stop
					boolean currentForward = (arrival.direction == fullRoute.currentDirection);
					Stop stop;
					if (fullRoute.region == 8 && arrival.stopId == 0) {
						stop = fullRoute.getStopBySequence(currentForward, arrival.sequence);
					} else {
						stop = fullRoute.getStop(currentForward, arrival.stopId);
					}
					// set to stop if we found one
					if (stop != null) {
						stop.setArrivalTime(arrival);
					} else {
						// 在另一個方向尋找
						if (fullRoute.region == 1) {
							stop = fullRoute.getStop(!currentForward, arrival.stopId);
							if (stop != null) {
								arrival.direction = (arrival.direction == 0) ? 1 : 0;
								stop.setArrivalTime(arrival);
							}
						}
					}
				}
				// now update lists
				handler.post(new Runnable() {
					@Override
					public void run() {
						firstAdapter.notifyDataSetChanged();
						secondAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
						scheduleRefresh();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A failure posts scheduleRetry instead of scheduleRefresh, so the loop keeps
				// going on a shorter delay.
				handler.post(new Runnable() {
					@Override
					public void run() {
						scheduleRetry();
					}
				});
			}
		}
	}

	/**
	 * Always two pages, one per direction. Each page view is created once in onCreate, and the
	 * views themselves serve as the page keys, which is why isViewFromObject compares by identity.
	 */
	private class RoutePagerAdapter extends PagerAdapter {
		
		@Override
		public String getPageTitle(int position) {
			switch (position) {
				case 0:
					// Returns an empty title while the terminus name is unknown; region 0 fills it
					// in after loading.
					return (route.destination != null) ? "往  " + route.destination : "";
				case 1:
					return (route.departure != null ) ? "往  " + route.departure : "";
				default:
					return "";
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the view that was already inflated rather than creating a new one, so list
			// state survives when a page is destroyed and then added again.
			View page = pages.get(position);
			container.addView(page);
			return page;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}
		
		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	ActionListDialog.ActionListener menuListener = new ActionListDialog.ActionListener() {
		@Override
		public void onAction(ActionListDialog dialog, int position, int action) {
			Stop stop;
			// Looks up the tapped stop from selectedList and selectedIndex, which
			// itemClickListener sets just before it shows the menu; the menu can only open after
			// the adapters are attached, so fullRoute is set by then.
			if (selectedList == 1) {
				stop = fullRoute.firstStops.get(selectedIndex);
			} else {
				stop = fullRoute.secondStops.get(selectedIndex);
			}
			
			if (action == 0) {
				StopQuery.launchForStop(RouteQuery.this, stop);
			} else if (action == 1 && AppInfo.getMode(RouteQuery.this) == 0) {
				Preferences.addFavoriteStop(RouteQuery.this, stop);
			} else if (action == 1) {
				Preferences.addFavoriteStop(RouteQuery.this, stop);
			} else if (action == 2) {
				NearbyStop.startWithStop(RouteQuery.this, stop);
			} else if (action == 3) {
				RouteMap.startWithStop(RouteQuery.this, fullRoute, stop);
			}
		}
	};

	OnItemClickListener itemClickListener = new OnItemClickListener() {
		/**
		 * 當站牌項目被點選時觸發
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedIndex = position;
			// Reads back the tag 1 or 2 set in onCreate, so the menu acts on the right direction's
			// list.
			selectedList = (Integer) parent.getTag();
			routeMenu.show(view);
		}
	};

	OnCheckedChangeListener showCarsListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton b, boolean checked) {
			// Does nothing before RouteLoader has attached the adapters.
			if (firstAdapter == null || secondAdapter == null) return;
			if (checked) {
				firstAdapter.setShowCars(true);
				secondAdapter.setShowCars(true);
			} else {
				firstAdapter.setShowCars(false);
				secondAdapter.setShowCars(false);
			}
			firstAdapter.notifyDataSetChanged();
			secondAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onReservationChanged(JSONObject object) {
		final ReservationManager manager = ReservationManager.getInstance();
		// The same button both reserves and cancels. Its current text, set below, decides which
		// action a click starts.
		findViewById(R.id.reserve_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((Button)view).getText().equals("預約")) {
					manager.openStopPicker(RouteQuery.this, RouteQuery.this);
				} else {
					manager.cancelReservationInBackground(RouteQuery.this, RouteQuery.this);
				}
			}
		});
		try {
			// There are three panel states: a reservation is held, the user is on a bus that
			// cannot take reservations (or no bus is known, in which case the panel is hidden), or
			// the user is on a bus that can take one.
			if (manager.reserved) {
				((TextView)findViewById(R.id.eta_minutes)).setText(Integer.toString(object.getInt("stopTTE") / 60));
				findViewById(R.id.eta_minutes).setVisibility(View.VISIBLE);
				findViewById(R.id.eta_unit).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.reservation_info)).setText("已預約 " + object.getString("routeName")
					+ " (" + object.getString("plateNumb") + ")\n" + object.getString("stopName") + " 下車");
				findViewById(R.id.reservation_panel).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.reserve_button)).setText("取消");
				((Button)findViewById(R.id.reserve_button)).setEnabled(true);
			} else if (manager.plateNumber == null || !manager.busFound) {
				// A known plate number without a matching bus shows the panel with the reserve
				// button turned off.
				if (manager.plateNumber != null) {
					((TextView) findViewById(R.id.reservation_info)).setText("您在 (" + manager.plateNumber
							+ ") 車上\n但本車目前無法提供預約服務");
					findViewById(R.id.eta_minutes).setVisibility(View.INVISIBLE);
					findViewById(R.id.eta_unit).setVisibility(View.INVISIBLE);
					findViewById(R.id.reservation_panel).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.reserve_button)).setText("預約");
					((Button) findViewById(R.id.reserve_button)).setEnabled(false);
				} else {
					findViewById(R.id.reservation_panel).setVisibility(View.GONE);
				}
			} else {
				((TextView)findViewById(R.id.reservation_info)).setText("您在 " + manager.getRouteName()
						+ " (" + manager.plateNumber + ") 車上\n可使用預約自動下車鈴功能");
				findViewById(R.id.eta_minutes).setVisibility(View.INVISIBLE);
				findViewById(R.id.eta_unit).setVisibility(View.INVISIBLE);
				findViewById(R.id.reservation_panel).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.reserve_button)).setText("預約");
				((Button)findViewById(R.id.reserve_button)).setEnabled(true);
			}
		} catch (Exception e) {
			// A missing JSON field stops the update at that point, so some views may keep their
			// earlier state.
			e.printStackTrace();
		}
	}
}
