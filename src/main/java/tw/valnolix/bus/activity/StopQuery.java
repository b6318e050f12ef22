/*
 * Shows live arrival times at one stop for every route that serves it. A StopList arrives in the
 * intent through launchForStop or launchWithList. onCreate shows it in a list, copies it into
 * stopArray with each Stop's index set, and starts ArrivalLoadThread. That thread sends stopArray
 * to the API in one batch and writes the returned eta, note and platform back by index. The UI
 * thread then redraws, and scheduleRefresh starts the countdown cycle, which paused,
 * refreshPending and countdown tie to onPause and onResume.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.busprice.ThemedAdActivity;

import ads.AdBanner;

import app.bus.core.ApiClient;
import app.bus.core.AppInfo;
import app.bus.core.RouteDatabase;

import bus.adapter.DirectionAdapter;

import model.RouteInfo;
import model.Stop;
import model.StopList;

import popup.ActionItem;
import popup.ActionListDialog;
import popup.ActionListDialog.ActionListener;

import rate.RatePrompt;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 即時站牌查詢Activity
 *
 */
public class StopQuery extends ThemedAdActivity {
	/** Stop Adapter */
	DirectionAdapter stopAdapter;
	/** 站牌陣列 */
	Stop[] stopArray;
	/** 更新狀態文字 TextView */
	TextView statusText;
	/** 公車到站資訊 */
	List<Stop> stopList;
	/** 廣告 */
	AdBanner adBanner;
	/** 選中站牌的項 index */
	int selectedPosition = 0;
	/** 站牌名稱 */
	String stopName;
	/** 副程式 handler */
	Handler handler = new Handler();
	/** 重新整理倒數 */
	int countdown = 0;
	/** 等待重新整理 */
	boolean refreshPending = false;
	/** 是否已暫停 */
	boolean paused = false;
	/** 快顯選單 */
	ActionListDialog popupMenu;
	
	boolean firstLoad = true;

	/** Listener for stop item clicked */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 記下選中的站牌並顯示快顯選單
			selectedPosition = position;
			popupMenu.show(view);
		}
	};

	/** ListView 物件 */
	ListView stopListView;

	/**
	 * Start stop query for the routes passing the given stop
	 * @param stop stop to query
	 */
	public static final void launchForStop(Context context, Stop stop) {
		// Looks up the stops with this name in the stop's region in the local database. When none
		// are found a message is shown and the null list is still passed on; onCreate then shows
		// its own message and sets nothing up.
		RouteDatabase db = new RouteDatabase(context);
		StopList queryList = db.findStopsByName(stop.region, stop.name);
		db.close();
		if(queryList == null) {
			Toast.makeText(context, "找不到站牌行經路線的資料", Toast.LENGTH_LONG).show();
		}
		Intent intent = new Intent(context, StopQuery.class);
		intent.putExtra("STOP_NAME", stop.name);
		intent.putExtra("STOP_LIST", queryList);
		context.startActivity(intent);
	}

	/**
	 * Start stop query with a prepared stop list
	 *
	 * @param stopName title to show
	 * @param stopList stops to query
	 */
	public static final void launchWithList(Context context, String stopName, StopList stopList) {
		// Used when the caller already has the stop list; stopName becomes the title.
		Intent intent = new Intent(context, StopQuery.class);
		intent.putExtra("STOP_NAME", stopName);
		intent.putExtra("STOP_LIST", stopList);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_query);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		stopName = getIntent().getStringExtra("STOP_NAME");
		// The extra is cast unchecked to a Stop list, and a missing extra gives null, handled
		// below.
		stopList = (List<Stop>) getIntent().getSerializableExtra("STOP_LIST");
		
        // app header
        setTitle(stopName);
        
        // Returning here leaves the adapter, popup menu, status text and ad banner unset and
        // starts no load, so no countdown runs; onDestroy checks adBanner for null for this case.
        if(stopList == null) {
        	Toast.makeText(this, "載入站牌發生問題，請重新嘗試", Toast.LENGTH_LONG).show();
        	return;
        }
        
        // popup menu
        ActionItem routeAction = new ActionItem(0, "\n查詢路線\n");
        ActionItem mapAction = new ActionItem(1, "\n查看地圖\n");
        // Items
        popupMenu = new ActionListDialog(this, ActionListDialog.HORIZONTAL);
        popupMenu.addActionItem(routeAction);
        popupMenu.addActionItem(mapAction);
        popupMenu.setOnActionListener(popupListener);

		// The adapter shows stopList directly, so sorting that list reorders the screen.
		stopAdapter = new DirectionAdapter(this, stopList);
		// Select list to query
		stopListView = (ListView)findViewById(R.id.stop_list_view);
		stopListView.setAdapter(stopAdapter);
		stopListView.setOnItemClickListener(itemClickListener);
		
		statusText = (TextView) findViewById(R.id.status_text);

		// 生成站牌陣列
		if(stopArray == null) {
			int i = 0;
			Iterator<Stop> iterator = stopList.iterator();
			stopArray = new Stop[stopList.size()];
			while(iterator.hasNext()) {
				Stop s = iterator.next();
				// The shown destination depends on the stop's direction: forward stops use
				// baseDestination and all others use returnDestination.
				if (s.direction == Stop.forwardDirection) {
					s.destination = s.baseDestination;
				} else {
					s.destination = s.returnDestination;
				}
				stopArray[i] = s;
				// index records the stop's slot in stopArray. Example: the third stop gets index
				// 2, and a batch result carrying index 2 later updates stopArray[2], whatever
				// order stopList has by then.
				s.index = i;
				i++;
			}
			stopAdapter.notifyDataSetChanged();
			
			// Start loading right away
			(new ArrivalLoadThread()).start();
		}
        
        String AD_UNIT_ID = getResources().getString(R.string.ad_unit_stop_query);
		adBanner = new AdBanner(this, AD_UNIT_ID);
		adBanner.attachTo((LinearLayout)findViewById(R.id.ad_container));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stop_query, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if(refreshPending) {
			startCountdown(true, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
        if (adBanner != null) {
        	adBanner.destroy();
        }
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
		// This forces a fetch at the next tick, since 0 decrements to -1.
		if(itemId == R.id.menu_refresh) {
			countdown = 0;
			return true;
		} else if(itemId == R.id.menu_sort && stopList != null) {
			// Without stops (onCreate returned early) the item falls through. Only stopList is
			// reordered: stopArray and each index stay put, so later results still reach the same
			// Stop objects. selectedPosition follows the new order.
			Collections.sort(stopList, Stop.SORT_ORDER);
			stopAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 更新失敗時顯示並稍後重試 */
	public void showRetryStatus() {
		refreshPending = paused;
		if(paused) return;
		statusText.setText("時間更新失敗，五秒後重試");
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				startCountdown(true, 3);
			}
		}, 3000);
	}

	/** 顯示已更新，並排程下次倒數及評分提示 */
	public void scheduleRefresh() {
		refreshPending = paused;
		if(paused) return;
		statusText.setText("到站時間已更新");
		// 5 s showing the update, then 25 ticks, gives about 30 s between a finished update and
		// the next request.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				startCountdown(true, 25);
			} 
		}, 5000);
		
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StopQuery.this);
					// This defaults to false, so the prompt shows 15 s after each update only once
					// the satisfaction survey turned it on. Failures are printed and ignored.
					boolean showAlert = prefs.getBoolean("ShouldPromptRate67", false);
					if(showAlert) {
						RatePrompt.show(StopQuery.this);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} 
		}, 15000);
	}

	/** 顯示並開始倒數重新整理 */
	public void startCountdown(boolean reset, int seconds) {
		// This is set before the paused check so onResume can resume an interrupted countdown with
		// an immediate request, and cleared otherwise, since the running countdown goes on.
		refreshPending = paused;
		if(paused) return;
		// Example: after a failure, startCountdown(true, 3) shows 3, 2, 1 at one-second ticks, and
		// the tick reaching 0 starts ArrivalLoadThread.
		if(reset) {
			countdown = seconds;
		} else {
			countdown--;
		}
		
		if(countdown <= 0) {
			(new ArrivalLoadThread()).start();
			statusText.setText("更新中");
		} else {
			statusText.setText(countdown + "秒後更新");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startCountdown(false, 0);
				}
			}, 1000);
		}
	}

	/** 快顯選單動作處理 */
	ActionListener popupListener = new ActionListener() {
		@Override
		public void onAction(ActionListDialog source, int position, int actionId) {
			// selectedPosition indexes stopList in its current, possibly sorted, order, which
			// matches the row that was tapped.
			Stop stop = stopList.get(selectedPosition);
			if(actionId == 0) {
				RouteQuery.openRoute(StopQuery.this, stop.region, stop.routeId);
			} else if(actionId == 1) {
				// For the map, the route and its stops are read from the local database, and
				// either lookup failing shows an error; the database is closed in both outcomes.
				RouteDatabase db = new RouteDatabase(StopQuery.this);
				RouteInfo routeData = db.findRoute(stop.region, stop.routeId);
				if(routeData != null) {
					boolean success = db.loadStops(routeData);
					if(success) {
						RouteMap.startWithStop(StopQuery.this, routeData, stop);
					} else {
						Toast.makeText(StopQuery.this, "發生錯誤", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(StopQuery.this, "發生錯誤", Toast.LENGTH_SHORT).show();
				}
				db.close();
			}
		}
	};

	class ArrivalLoadThread extends Thread {
		@Override
		public void run() {
			try {
				// 用批次更新的方式
				Stop[] resultArray = (new ApiClient(StopQuery.this, AppInfo.getRegion(StopQuery.this))).syncEntries(stopArray);
				
				if(resultArray == null) {
					throw new Exception();
				}
				
				if(firstLoad) firstLoad = false;
				
				for(int i=0; i<resultArray.length; i++) {
					// Results are matched by the index sent back. Example: resultArray[0].index ==
					// 4 copies eta, note and platform onto stopArray[4]. That is the same object
					// held in stopList, so the adapter sees the change.
					Stop raw = stopArray[resultArray[i].index];
					raw.eta = resultArray[i].eta;
					raw.note = resultArray[i].note;
					raw.platform = resultArray[i].platform;
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The redraw and reschedule run on the UI thread through handler, which
						// was created there.
						stopAdapter.notifyDataSetChanged();
						scheduleRefresh();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A null or failed batch leads to a retry countdown rather than an alert.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showRetryStatus();
					}
				});
			}
		}
	}
}
