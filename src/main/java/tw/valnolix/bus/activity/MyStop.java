/*
 * Activity listing the user's saved stops. LoadStopsThread reads the myStops preference, looks
 * each entry up in RouteDatabase off the UI thread, and hands every non-empty StopList to the UI
 * thread, where it joins stopGroups shown through StopGroupAdapter. A modal spinner is shown
 * before the load and dismissed when the thread ends, whether it succeeded or failed; its cancel
 * button finishes the activity. Tapping a group opens StopQuery with that group's stops, named
 * after its first stop.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ads.AdBanner;

import bus.adapter.StopGroupAdapter;

import app.busprice.ThemedAdActivity;

import app.bus.core.RouteDatabase;

import model.StopList;

import java.util.ArrayList;

public class MyStop extends ThemedAdActivity {
	SharedPreferences prefs;
	ProgressDialog loadingDialog;

	/**
	 * Changed only on the UI thread, and every list in it holds at least one stop.
	 */
	ArrayList<StopList> stopGroups = new ArrayList<StopList>();
	StopGroupAdapter stopAdapter;
	
	AdBanner adBanner;
	
	// Click Listener
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,	long id) {
			// getFirst has an element because only lists with size above zero are added.
			StopList list = stopGroups.get(position);
			String stopName = list.getFirst().name;
			StopQuery.launchWithList(MyStop.this, stopName, list);
		}
	};
	
	public static void startWithInterstitial(Context context, boolean showInterstitial) {
		Intent stopIntent = new Intent(context, MyStop.class);
		stopIntent.putExtra("ShowInterstitial", showInterstitial);
		context.startActivity(stopIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystops);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
	    }
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Setup ListView
		stopAdapter = new StopGroupAdapter(this, stopGroups, StopGroupAdapter.ListMode.MyStops);
		ListView stopList = (ListView) findViewById(R.id.my_stops_list);
		stopList.setAdapter(stopAdapter);
		stopList.setOnItemClickListener(itemClickListener);
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("載入中，請稍候");
		// Back cannot dismiss the spinner; it closes only when the load ends or through the cancel
		// button, which closes the whole screen.
		loadingDialog.setCancelable(false);
		
		loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		loadingDialog.show();
		
		// Started after show, so the dismiss posted by the thread's finally block always follows
		// it.
		new LoadStopsThread().start();
		
		// Banner Ad
		adBanner = new AdBanner(this, getResources().getString(R.string.my_stops_ad_unit_id));
		adBanner.attachTo((LinearLayout) findViewById(R.id.ad_holder));
	}
	
	@Override
	protected void onDestroy() {
		if (loadingDialog != null) loadingDialog.dismiss();
		if (adBanner != null) adBanner.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	class LoadStopsThread extends Thread {
		@Override
		public void run() {
			// The clear is posted first, so it runs on the UI thread before any add the loop posts
			// later.
			try {
				// Clear old list (if any)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopGroups.clear();
						stopAdapter.notifyDataSetChanged();
					}
				});

				// Load saved stops
				String myStops = prefs.getString("myStops", "");
				// Entries are separated by _| and each is city_,name; e.g. 3_,A gives city 3 and
				// name A.
				String[] myStopStrings = myStops.split("_\\|");
				
				// An empty preference only adds a toast. The loop still runs once, because an
				// empty string splits into one empty entry, whose parseInt fails and is skipped.
				if (myStops.equals("")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyStop.this, "您目前尚未加入任何常用站牌", Toast.LENGTH_LONG).show();
						}
					});
				}
				
				RouteDatabase routeDB = new RouteDatabase(MyStop.this);
				
				for (int i = 0; i < myStopStrings.length; i++) {
					// Errors are caught per entry, so an entry with a non-numeric city or without
					// _, is logged and the rest still load.
					try {
						String[] parts = myStopStrings[i].split("_,");
						int city = Integer.parseInt(parts[0]);
						// Names that match no stop are dropped without notice.
						final StopList stops = routeDB.findStopsByName(city, parts[1]);
						
						if (stops != null && stops.size() > 0)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									stopGroups.add(stops);
									stopAdapter.notifyDataSetChanged();
								}
							});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				routeDB.close();
				
				// Posted after all the adds, and also covers a load that added none.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyStop.this, "發生錯誤，無法取得站牌清單", Toast.LENGTH_LONG).show();
					}
				});
			} finally {
				// Posted on success and on failure, after everything queued before it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
					}
				});
			}
		}
	}
}
