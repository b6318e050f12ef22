/*
 * Shows live arrival times for one bus route, with one swipeable page per direction. launch passes
 * a RouteInfo in the intent, and onCreate builds the UI and starts RouteLoadThread. That thread
 * fetches the route, builds a stop-list page for each direction, then starts the refresh cycle on
 * the UI thread. From then on scheduleRefresh, startCountdown and RouteRefreshThread loop: a tick
 * each second counts down, a background fetch merges new times into the same Stop objects, and the
 * lists are redrawn. paused, refreshPending and countdown are shared by these steps and by onPause
 * and onResume, which stop and restart the loop.
 */
package tw.valnolix.bus.activity;

import app.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.busprice.ThemedAdActivity;

import ads.AdBanner;

import app.bus.core.ApiClient;
import app.bus.core.AppInfo;
import app.bus.core.Route;

import bus.adapter.ArrivalAdapter;

import com.viewpagerindicator.TitlePageIndicator;

import model.ArrivalTime;
import model.RouteDirection;
import model.RouteInfo;
import model.Stop;

import popup.ActionItem;
import popup.ActionListDialog;
import popup.ActionListDialog.ActionListener;

import rate.RatePrompt;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 即時公車查詢
 *
 */
public class RouteQueryHW extends ThemedAdActivity {
	/**
	 * Pages come from pageViews through RoutePagerAdapter, and a page index equals its direction's
	 * index in routeData.directions.
	 */
	ViewPager viewPager;

	/** 更新狀態文字 TextView */
	TextView statusText;
	/** 公車到站資訊 */
	Route routeData;
	/** 各方向的站牌頁面 */
	List<View> pageViews;
	/** 切換 ActionBar 使用的 Page Adapter */
	RoutePagerAdapter pagerAdapter;
	/** 切換路線 Dialog Builder */
	AlertDialog.Builder routeDialog;
	/** 查詢中進度 Dialog */
	ProgressDialog progressDialog;
	/** 快顯選單 */
	ActionListDialog popupMenu;
	/** 廣告 */
	AdBanner adBanner;
	/** 當前顯示的站牌試圖 */
	int currentPage = 0;
	/** 選中站牌的項 index */
	int selectedPosition = 0;
	/** 查詢路線資料 */
	RouteInfo routeQuery;
	/** 副程式 handler */
	Handler handler = new Handler();
	/** 重新整理倒數 */
	int countdown = 0;
	/** 等待重新整理 */
	boolean refreshPending = false;
	/** 是否已暫停 */
	boolean paused = false;

	/**
	 * Start route query with route query object
	 * @param routeInfo route to query
	 */
	public static final void launch(Context context, RouteInfo routeInfo) {
		// The route travels as a Serializable extra under QUERY_ROUTE, which onCreate reads back
		// and dereferences without a null check.
		Intent intent = new Intent(context, RouteQueryHW.class);
		intent.putExtra("QUERY_ROUTE", routeInfo);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.route_query_hw);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Page views for each direction
		pageViews = new ArrayList<View>();

		routeQuery = (RouteInfo) getIntent().getSerializableExtra("QUERY_ROUTE");

		setTitle(routeQuery.name);

		System.out.println("路線查詢 RouteId = " + routeQuery.routeId);

		// Because setCancelable(false) keeps back from closing the spinner, its only way out is
		// the cancel button, which finishes the activity; otherwise it is dismissed when loading
		// ends or fails.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("查詢中，請稍候...");
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		// popup menu
		ActionItem nearbyAction = new ActionItem(2, "\n附近站牌\n");
		ActionItem mapAction = new ActionItem(3, "\n本站地圖\n");
		// Items
		popupMenu = new ActionListDialog(this, ActionListDialog.HORIZONTAL);
		// The nearby-stops action is added only when the region is neither 0 nor 10, while the map
		// action is always added; ids 2 and 3 are what popupListener switches on.
		if(AppInfo.getRegion(this) != 0 && AppInfo.getRegion(this) != 10) {
			popupMenu.addActionItem(nearbyAction);
		}
		popupMenu.addActionItem(mapAction);
		popupMenu.setOnActionListener(popupListener);

		// Header view pager
		pagerAdapter = new RoutePagerAdapter();
		viewPager = (ViewPager)findViewById(R.id.route_pager);
		viewPager.setAdapter(pagerAdapter);

		// Custom TitlePageIndicator
		TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.title_indicator);
		titleIndicator.setViewPager(viewPager);
		// currentPage feeds the map menu item and popupListener, which both use it as the
		// direction index.
		titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}
		});

		// Route switch button
		Button button = (Button) findViewById(R.id.switch_route_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// routeDialog stays null until the first load finishes, so taps before then do
				// nothing; its first showing is not cancelable, but from here on it is.
				if(routeDialog != null) {
					routeDialog.setCancelable(true);
					routeDialog.show();
				}
			}
		});

		statusText = (TextView) findViewById(R.id.status_text);

		// On a new instance routeData is still null, so the first load always starts here.
		if(routeData == null) {
			progressDialog.show();
			(new RouteLoadThread()).start();
		}
        
        String AD_UNIT_ID = getString(R.string.ad_unit_route_query);
		adBanner = new AdBanner(this, AD_UNIT_ID);
		adBanner.attachTo((LinearLayout)findViewById(R.id.ad_container));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.route_query_hw, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a still-visible dialog from outliving the activity's window.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
        if (adBanner != null) {
        	adBanner.destroy();
        }
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// refreshPending is set when a tick or a finished refresh landed during the pause, which
		// ended the cycle. Resuming therefore restarts with an immediate refresh.
		if(refreshPending) {
			startCountdown(true, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The map opens on the direction of the page currently shown.
		if(itemId == R.id.menu_route_map) {
			if(routeData != null) {
				RouteMapHW.startWithPaths(this, routeData, currentPage);
			} else {
				Toast.makeText(this, "無站牌資料，請重新整理", Toast.LENGTH_LONG).show();
			}
			return true;
		} else if(itemId == R.id.menu_route_info) {
			// The theme setting, -1 when never saved, goes into the query string, and the cache is
			// bypassed so each opening fetches the page again.
			int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", -1);
			WebView wv = new WebView(this);
			wv.loadUrl("http://app.transit.example/api/routeInfo.php?region="+routeQuery.region+"&routeId="+routeQuery.routeId+"&theme="+theme);
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setView(wv);
			alertDialog.setCancelable(true);
			alertDialog.setNegativeButton("關閉", null);
			alertDialog.show();
			return true;
		} else if(itemId == R.id.menu_refresh) {
			// Forces an early request: the next pending tick decrements 0 to -1, which is <= 0, so
			// a fetch starts within about a second. While a request is in flight no tick is
			// pending, and the next scheduled countdown overwrites this value.
			countdown = 0;
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * API load error
	 */
	public void showLoadError() {
		// Called from RouteLoadThread, hence the hop to the UI thread; after a failed first load
		// no retry is scheduled, and the alert only informs.
		if(isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(RouteQueryHW.this);
				alert.setTitle("發生錯誤");
				alert.setMessage("無法連線，請檢查連線或稍後再嘗試");
				alert.setPositiveButton("確定", null);
				alert.show();
			}
		});
	}

	/** 更新失敗時顯示並稍後重試 */
	public void showRetryStatus() {
		// While paused nothing is scheduled, and onResume picks up because refreshPending is set.
		// Otherwise there is a 3 s wait, then a countdown from 3, about 6 s until the next
		// request.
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
		// Timing: 5 s showing the updated text, then 25 one-second ticks, so about 30 s pass
		// between a finished update and the next request.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				startCountdown(true, 25);
			} 
		}, 5000);
		
		// 15 s after every successful update the rating prompt is shown if the stored flag is
		// true; any exception is printed and ignored.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RouteQueryHW.this);
					boolean showAlert = prefs.getBoolean("ShouldPromptRate67", false);
					if(showAlert) {
						RatePrompt.show(RouteQueryHW.this);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} 
		}, 15000);
	}

	/** 顯示並開始倒數重新整理 */
	public void startCountdown(boolean reset, int seconds) {
		// This is set before the paused check so onResume knows a countdown was interrupted, and
		// cleared otherwise, since the running countdown goes on by itself.
		refreshPending = paused;
		if(paused) return;
		// reset starts a new count from seconds, while a tick (reset false) takes one off.
		// Example: startCountdown(true, 25) shows 25, ticks then show 24 down to 1, and the tick
		// reaching 0 starts a request.
		if(reset) {
			countdown = seconds;
		} else {
			countdown--;
		}

		// A request ends in scheduleRefresh or showRetryStatus, which restarts the count, so no
		// tick is posted here while the request runs.
		if(countdown <= 0) {
			(new RouteRefreshThread()).start();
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
			// currentPage picks the direction, and selectedPosition, set by itemClickListener just
			// before the menu opens, picks the stop within it.
			Stop stop = routeData.getDirectionAt(currentPage).getStop(selectedPosition);
			if(actionId == 2) {
				NearbyStop.startWithStop(RouteQueryHW.this, stop);
			} else if(actionId == 3) {
				RouteMapHW.startWithPathAndStop(RouteQueryHW.this, routeData, currentPage, stop);
			}
		}
	};

	/** Listener for stop item clicked */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 記下選中的站牌並顯示快顯選單
			selectedPosition = position;
			popupMenu.show(view);
		}
	};

	/**
	 * Page adapter for action bar route stop list
	 *
	 */
	private class RoutePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// pageViews grows on the UI thread while RouteLoadThread runs, and this class does not
			// change it after that.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pageViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in pageViews so instantiateItem can add it back
			// later.
			View pageView = pageViews.get(position);
			container.removeView(pageView);
		}

		@Override
		public String getPageTitle(int position) {
			// The title is empty until routeData exists, or when the position has no direction.
			if(routeData != null && routeData.directions.size() > position) {
				RouteDirection group = routeData.directions.get(position);
				if(group != null) {
					return group.name;
				}
			}
			return "";
		}
	}

	class RouteLoadThread extends Thread {
		@Override
		public void run() {
			try {
				// A null result is turned into an exception so the catch shows the load error.
				ApiClient client = new ApiClient(RouteQueryHW.this,routeQuery.region);
				routeData = client.fetchGroups(routeQuery.routeId);
				if(routeData == null) {
					throw new Exception();
				}

				// Views must be built on the UI thread, so each direction's page is posted there;
				// direction is final so the runnable can capture it.
				for(final RouteDirection direction : routeData.directions) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							View container = getLayoutInflater().inflate(R.layout.route_page, null);
							pageViews.add(container);
							ArrivalAdapter stopAdapter = new ArrivalAdapter(RouteQueryHW.this, direction.stops);
							ListView lv = (ListView)container.findViewById(R.id.stop_list_view);
							lv.setAdapter(stopAdapter);
							lv.setOnItemClickListener(itemClickListener);
						}
					});

					//快速設定站牌資訊
					for(ArrivalTime entry : direction.arrivals) {
						// Arrival entries are attached to their stop by stopId. An entry whose
						// stop is not in the direction is dropped, and a stop's list is created on
						// its first entry.
						Stop stop = direction.findStop(entry.stopId);
						if(stop != null) {
							if(stop.arrivals == null) {
								stop.arrivals = new LinkedList<ArrivalTime>();
							}
							stop.arrivals.add(entry);
						}
					}
				}

				// handler was created on the UI thread, so this runs there after every
				// runOnUiThread post above, which were queued earlier; the pages therefore exist
				// before the adapter is notified.
				handler.post(new Runnable() {
					@Override
					public void run() {
						pagerAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
						scheduleRefresh();

						// Names follow directions, the same order in which pages were added, so
						// the chosen index is the page index.
						String routeNames[] = new String[routeData.directions.size()];
						int index = 0;
						for(RouteDirection group : routeData.directions) {
							routeNames[index++] = group.name;
						}
						routeDialog = new AlertDialog.Builder(RouteQueryHW.this);
						routeDialog.setTitle("選擇行駛路線");
						routeDialog.setCancelable(false);
						routeDialog.setItems(routeNames, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								viewPager.setCurrentItem(which);
							}
						});
                        // The chooser opens by itself after loading unless the activity is
                        // closing.
                        if(!isFinishing()) {
						    routeDialog.show();
                        }
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				showLoadError();
			}
		}
	}

	class RouteRefreshThread extends Thread {
		@Override
		public void run() {
			try {
				// The fetched data is merged into the existing routeData objects rather than
				// replacing them, so the adapters built at load time show the updated Stops.
				Route routeTemp = (new ApiClient(RouteQueryHW.this,routeQuery.region)).fetchSummaries(routeQuery.routeId);
				if(routeTemp == null) {
					throw new Exception();
				}
				for(RouteDirection dynamicGroup : routeTemp.directions) {
					// Directions match by id and stops by stopId; anything in the new data without
					// a match is skipped.
					final RouteDirection group = routeData.getDirection(dynamicGroup.id);
					if(group != null) {
						for(Stop dynamicStop : dynamicGroup.stops) {
							Stop stop = group.findStop(dynamicStop.stopId);
							if(stop != null) {
								stop.eta = dynamicStop.eta;
								stop.refresh();
							}
						}

						// The direction's arrivals list is replaced, and its entries are then
						// added to the matching stops the same way RouteLoadThread does.
						group.arrivals = dynamicGroup.arrivals;
						for(ArrivalTime entry : dynamicGroup.arrivals) {
							Stop stop = group.findStop(entry.stopId);
							if(stop != null) {
								if(stop.arrivals == null) {
									stop.arrivals = new LinkedList<ArrivalTime>();
								}
								stop.arrivals.add(entry);
							}
						}
					}
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Every page's list is redrawn, not only the visible one.
						for(int i=0; i<pageViews.size(); i++) {
							View pageView = pageViews.get(i);
							ListView lv = (ListView)pageView.findViewById(R.id.stop_list_view);
							ArrivalAdapter adapter = (ArrivalAdapter)lv.getAdapter();
							adapter.notifyDataSetChanged();
						}
						scheduleRefresh();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// The failure is handed to the UI thread because showRetryStatus touches
				// statusText and the handler.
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
