/*
 * Activity that tracks buses the user pins by plate number. Plates are added from a text field or
 * read back from preferences, shown through StickedBusAdapter over the shared buses list, and
 * refreshed by RefreshThread. That thread fetches details through ApiClient on a background thread
 * and labels each bus with the stop RouteDatabase finds for it. Results return through handler,
 * where scheduleRefresh or showRefreshFailed start a one-second countdownRefresh loop that
 * launches the next RefreshThread. onPause stops that loop through the paused flag, and onResume
 * restarts it once a first fetch has finished; tapping a bus opens a menu handled by menuListener.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdBanner;

import bus.adapter.StickedBusAdapter;

import app.busprice.ThemedAdActivity;

import app.bus.core.ApiClient;
import app.bus.core.AppInfo;
import app.bus.core.RouteDatabase;

import model.ArrivalTime;
import model.Stop;

import popup.ActionItem;
import popup.ActionListDialog;
import popup.ActionListDialog.ActionListener;

import java.util.ArrayList;
import java.util.Locale;

public class CarQuery extends ThemedAdActivity {
	/**
	 * The activity is created on the main thread, so everything posted here, including
	 * RefreshThread results and every pending countdown step, runs on the UI thread.
	 */
	Handler handler = new Handler();
	
	TextView statusText;
	
	/**
	 * Seconds left before the next fetch; only countdownRefresh changes it, by setting it to the
	 * interval or decrementing it once per step.
	 */
	int countdown    = 0;
	/**
	 * Set by scheduleRefresh, countdownRefresh and showRefreshFailed, cleared in onCreate before
	 * the first fetch; onResume restarts the loop only when it is true.
	 */
	boolean loaded   = false;
	/**
	 * While true, the three refresh methods return before posting anything, so the pending chain
	 * dies out.
	 */
	boolean paused   = false;
	boolean firstLoad= true;
		
	/**
	 * Shared by the adapter, the menus and RefreshThread, which reads it on its own thread and
	 * matches fetch results to it by position.
	 */
	ArrayList<ArrivalTime> buses = new ArrayList<ArrivalTime>();
	/**
	 * Set by itemClickListener before either menu opens, and read by menuListener when an action
	 * fires.
	 */
	int selectedIndex = 0;
		
	ActionListDialog busMenu;
	ActionListDialog renameMenu;
	
	/**
	 * Serves both menus; actionId values are the ids given to the ActionItems in setupViews.
	 */
	ActionListener menuListener = new ActionListener() {
		@Override
		public void onAction(ActionListDialog actionListDialog, int position, int actionId) {
			final ArrivalTime bus = buses.get(selectedIndex);
			
			if (actionId == 0) {
				final AlertDialog.Builder renameDialog = new AlertDialog.Builder(CarQuery.this);
				renameDialog.setMessage("請輸入" + bus.code + "的別名");
				
				final EditText input = new EditText(CarQuery.this);
				renameDialog.setView(input);
				
				renameDialog.setPositiveButton("確定",
			        new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			                // The ArrivalTime is changed in place, so a redraw and a save are
			                // enough; an empty input stores an empty alias.
			                bus.alias = input.getText().toString();

			                busAdapter.notifyDataSetChanged();
			                busAdapter.saveStickedBuses();
			            }
			        });

				renameDialog.setNegativeButton("取消", null);

				renameDialog.show();
			}
			else if (actionId == 1) {
				// Reached only from busMenu, which itemClickListener shows only when routeId is
				// neither -1 nor -50.
				RouteQuery.openRoute(CarQuery.this, bus.region, bus.routeId);
			}
			else if (actionId == 2) {
				// bus.stop is set only when RouteDatabase found a stop during a refresh, so buses
				// without one get a toast instead.
				if (bus.stop != null)
					StopQuery.launchForStop(CarQuery.this, bus.stop);
				else
					Toast.makeText(CarQuery.this, "無法查詢站牌", Toast.LENGTH_SHORT).show();
			}
			else if (actionId == 3) {
				if (bus.stop != null)
					NearbyStop.startWithStop(CarQuery.this, bus.stop);
				else
					Toast.makeText(CarQuery.this, "無法查詢站牌", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	OnCheckedChangeListener hideUnavailableListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			// The checkbox state goes to the adapter as is; the notify below makes the list redraw
			// with the new setting.
			if (isChecked)
				busAdapter.setHideUnavailable(true);
			else
				busAdapter.setHideUnavailable(false);
			
			busAdapter.notifyDataSetChanged();
		}
	};
	
	SharedPreferences prefs;
	
	
	EditText plateInput;
	ImageButton addButton;
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String queryPlate = plateInput.getText().toString();
			// Only input containing a hyphen, e.g. 123-AB, is accepted; anything else just shows
			// the format hint and leaves the field as typed.
			if (queryPlate.contains("-")) {
				ArrivalTime bus = new ArrivalTime(AppInfo.getRegion(CarQuery.this));
				// Uppercased with the default locale, so 123-ab is stored as 123-AB.
				bus.code = queryPlate.toUpperCase(Locale.getDefault());
				// itemClickListener treats -50 and -1 as having no route and offers only the
				// rename menu. A refresh overwrites routeId with the fetched value.
				bus.routeId = -50;	// a flag
				bus.custom = true;
				
				// Saved and redrawn before the fetch starts, so the plate shows at once and is
				// kept even if the fetch fails.
				buses.add(bus);
				plateInput.setText("");
				
				busAdapter.saveStickedBuses();
				busAdapter.notifyDataSetChanged();
				
				// Fetches the whole list, new plate included, right away instead of waiting for
				// the countdown.
				new RefreshThread().start();
				Toast.makeText(CarQuery.this, "已加入追蹤，點選右方大頭針可移除", Toast.LENGTH_SHORT).show();
				
				// Hiding the keyboard is best effort; a failure is only logged and the bus stays
				// added.
				try {
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(plateInput.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(CarQuery.this, "請輸入完整車號，包含「-」符號，如123-AB", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	// Bus List
	StickedBusAdapter busAdapter;
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The position is kept in selectedIndex because menuListener fires later, after the
			// user picks an action.
			ArrivalTime bus = buses.get(position);
			
			selectedIndex = position;
			// Buses without a known route get the rename-only menu, because the route and stop
			// actions need routeId and stop.
			if (bus.routeId == -1 || bus.routeId == -50)
				renameMenu.show(v);				
			else
				busMenu.show(v);
		}		
	};
	
	// Ads
	AdBanner adBanner;
	
	// Intent
	public static void startWithInterstitial(Context context, boolean showAd) {
		// showAd is stored under the ShowInterstitial extra.
		Intent queryIntent = new Intent(context, CarQuery.class);
		queryIntent.putExtra("ShowInterstitial", showAd);
		context.startActivity(queryIntent);
	}
	
	private void loadStickedBuses() {
		try {
			// Entries are separated by _| and each is code[,alias]; e.g. 123-AB,Home_|456-CD gives
			// two buses, the first with alias Home. With nothing saved, the default _| splits into
			// an empty array, so no bus is added.
			String[] buses_str = prefs.getString("stickedBuses", "_|").split("_\\|");
			for (int i = 0; i < buses_str.length; i++) {
				ArrivalTime a = new ArrivalTime(AppInfo.getRegion(this));
				String[] p = buses_str[i].split(",");
				
				a.code = p[0];
				// Restored buses carry the same no-route flag as added plates until a refresh.
				a.routeId = -50;
				a.custom = true;
				
				if (p.length > 1)
					a.alias = p[1];
				
				buses.add(a);
			}
			busAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupViews() {
		// Ids 0 to 3 are the actionId values menuListener branches on; the newlines are part of
		// the label text.
		ActionItem renameAction = new ActionItem(0, "\n更改別名\n");
		ActionItem routeAction = new ActionItem(1, "\n查詢路線\n");
		ActionItem stopAction = new ActionItem(2, "\n查詢站牌\n");
		ActionItem nearbyAction = new ActionItem(3, "\n附近站牌\n");
		
		busMenu = new ActionListDialog(this, ActionListDialog.HORIZONTAL);
		busMenu.addActionItem(renameAction);
		busMenu.addActionItem(routeAction);
		busMenu.addActionItem(stopAction);
		busMenu.addActionItem(nearbyAction);
		busMenu.setOnActionListener(menuListener);

		renameMenu = new ActionListDialog(this, ActionListDialog.HORIZONTAL);
		// The same rename item sits in both menus, so both reach the actionId 0 branch.
		renameMenu.addActionItem(renameAction);
		renameMenu.setOnActionListener(menuListener);
		
		// The adapter is given the buses list, which the other methods notify after changing it.
		busAdapter = new StickedBusAdapter(this, buses);
		
		ListView busList = (ListView) findViewById(R.id.car_query_buses);
		busList.setAdapter(busAdapter);
		busList.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Runs on the UI thread after a successful fetch. It waits 5000 ms, then starts a 25-step
	 * countdown, so fetches come about 30 seconds apart plus fetch time.
	 */
	public void scheduleRefresh() {
		// A finished fetch counts as loaded. While paused, nothing is rescheduled. onResume
		// restarts the loop.
		loaded = true;
		if (paused) return;
		
		statusText.setText("車輛資訊已更新");
		
		// A fetch started beside the loop (an added bus, or a return to the screen) ends the loop's
		// pending step here, so one loop goes on.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdownRefresh(true, 25);
			}
		}, 5000);
	}
	
	/**
	 * Sets countdown to interval when reset, or decrements it. At zero or below it starts a fetch;
	 * otherwise it shows the seconds left and calls itself a second later. Example: interval 3
	 * shows 3, 2 and 1 a second apart, and the fetch starts three seconds after the call; interval
	 * 0 fetches at once.
	 */
	public void countdownRefresh(boolean reset, int interval) {
		loaded = true;
		
		if (paused) return;
		
		if (reset) countdown = interval;
		else countdown--;
		
		if (countdown <= 0) {
			// The loop ends here; the next step is scheduled only when this fetch posts back
			// scheduleRefresh or showRefreshFailed.
			new RefreshThread().start();
			statusText.setText("更新中");
		} else {
			statusText.setText(countdown + "秒後更新");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					countdownRefresh(false, 0);
				}
			}, 1000);
		}
	}
	
	/**
	 * Runs on the UI thread after a failed fetch. It drops pending steps, then after 3000 ms
	 * starts a 3-step countdown, so the retry comes about 6 seconds after the failure.
	 */
	public void showRefreshFailed() {
		loaded = true;
		if (paused) return;
		
		statusText.setText("更新失敗，五秒後重試");
		
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdownRefresh(true, 3);
			}
		}, 3000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carquery);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
	    }
		 
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		statusText = (TextView) findViewById(R.id.car_query_status);
		
		((CheckBox) findViewById(R.id.car_query_sort_available)).setOnCheckedChangeListener(hideUnavailableListener);
		
		// Must run before loadStickedBuses, which notifies the busAdapter created here.
		setupViews();
		
		// Reads preferences only when the list is still empty.
		if (buses.size() == 0) loadStickedBuses();

		// Cleared so onResume does not fetch again while this first fetch is still running.
		loaded = false;
		new RefreshThread().start();		
		
		plateInput = (EditText) findViewById(R.id.car_query_plate);
		addButton = (ImageButton) findViewById(R.id.car_query_add);
		addButton.setOnClickListener(addClickListener);
		
		// Banner Ad
		adBanner = new AdBanner(this, getResources().getString(R.string.car_query_ad_unit_id));
		adBanner.attachTo((LinearLayout) findViewById(R.id.ad_holder));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.carquery, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		if (adBanner != null) adBanner.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_car_query_map) {
			// Hands the current buses list to the map screen.
			OnlineBusMap.startWithBuses(this, buses);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only sets the flag; steps already posted still run but return at the paused check.
		paused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		
		if (loaded) {
			// Interval 0 fetches immediately, but only if the first fetch had finished. A step
			// still pending from before the pause ends when this fetch reschedules.
			countdownRefresh(true, 0);
		}
	}

	/**
	 * One fetch off the UI thread. It snapshots buses, asks ApiClient for details, copies each
	 * result into the bus at the same index and looks up its stop, then posts the redraw and the
	 * next schedule to handler.
	 */
	class RefreshThread extends Thread {
		@Override
		public void run() {
			try {
				// With no buses, nothing is posted back, so the loop stays idle until an added
				// plate starts a new thread.
				if (buses.size() == 0) return;
				
				// Get result
				ArrivalTime[] requests = new ArrivalTime[buses.size()];
				
				int i = 0;
				// The array snapshots the list as it is now; results are matched back to buses by
				// the same index.
				for (ArrivalTime a : buses) requests[i++] = a;
				
				ApiClient api = new ApiClient(CarQuery.this, AppInfo.getRegion(CarQuery.this));
				ArrivalTime[] result = api.fetchDetails(requests);
				
				// A null result becomes an exception so it takes the same failure path as any
				// other error.
				if (result == null) throw new Exception();
				
				// Iterates over result, not buses; a result longer than the list throws on
				// buses.get and is reported as a failed refresh.
				for (i = 0; i < result.length; i++) {
					ArrivalTime bus = buses.get(i);
					
					bus.copyDynamicFrom(result[i]);
					
					// Get Stop
					RouteDatabase routeDB = new RouteDatabase(CarQuery.this);
					// A database is opened and closed for each bus.
					Stop stop = routeDB.findStop(bus);
					routeDB.close();
					
					if (stop != null) {
						bus.stop = stop;

						final StringBuilder builder = new StringBuilder();
						// The label has two lines: the two destinations joined by 往, then the stop
						// name. That is followed by 進站 when arrivalState is 0, 離站 for any other
						// value, or 非營運狀態 when the bus is not operating.
						builder.append(stop.returnDestination).append("  往  ").append(stop.baseDestination).append("\n");
						builder.append(stop.name);
						
						if (bus.isOperating())
							builder.append(bus.arrivalState == 0 ? "  進站" : "  離站");
						else
							builder.append("  非營運狀態");
						
						bus.label = builder.toString();
					} else {
						// bus.stop keeps any value from an earlier refresh when no stop is found
						// now.
						bus.label = "車輛在線，但找不到站牌資訊\n可能偏離路線或收班";
					}
				}
				
				firstLoad = false;

				handler.post(new Runnable() {
					@Override
					public void run() {
						busAdapter.notifyDataSetChanged();
						// scheduleRefresh follows the redraw, and both run on the UI thread.
						scheduleRefresh();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in the fetch or in a stop lookup lands here, so a failure partway
				// leaves earlier buses updated and the rest as they were.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showRefreshFailed();
					}
				});
			}
		}
	}	
}
