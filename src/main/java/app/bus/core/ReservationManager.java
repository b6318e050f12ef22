/*
 * Runs a stop-request flow for the bus the user is riding. startStatusCheck asks the server on a
 * background thread whether this device already holds a reservation. If it does not, the code
 * scans Bluetooth LE for beacons whose names carry a plate number, looks that plate up, and then
 * either shows an onboard prompt or notifies the listener. Choosing a stop posts a reservation,
 * and cancelReservationInBackground deletes it. HTTP work runs on worker threads, dialogs and
 * listener calls are posted through one Handler, and every step shares the singleton's context,
 * listener, device id and bus data.
 */
package app.bus.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import bus.adapter.BusStopJsonAdapter;
import android.support.v4.content.ContextCompat;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;
import tw.valnolix.bus.activity.RouteQuery;

public class ReservationManager  {
	
	/**
	 * Created lazily by getInstance, so one shared object holds the state of the whole flow.
	 */
	private static ReservationManager instance;
	/**
	 * The last context given to an entry point. Dialogs and preferences use it, and it is cast to
	 * Activity for permission requests and the FCM callback, so callers pass an Activity.
	 */
	Context context;
	/**
	 * Bound to the looper of the thread that builds the singleton. Every dialog and listener call
	 * is posted here so worker threads never touch the UI directly.
	 */
	private Handler handler = new Handler();
	private boolean scanning = false;
	private String deviceId;
	private String fcmToken;
	/**
	 * True only after the server confirms the scanned plate is available. It is reset by every
	 * status check and every scan start.
	 */
	public boolean busFound = false;
	/**
	 * Follows the last server answer: true after a check finds a reservation or a reserve
	 * succeeds, and false after a cancel or after a check that is empty or fails.
	 */
	public boolean reserved = false;
	/**
	 * When true, a found bus opens the onboard prompt; otherwise the listener is only notified.
	 */
	private boolean showOnboard = false;
	public String plateNumber;
	/**
	 * The "carData" of the detected bus. Route id, route name, plate and the "directions" used by
	 * the stop picker are read from it.
	 */
	JSONObject busData;
	/**
	 * The first entry of the server's "reserves" array; its "uuid" is what a cancel sends.
	 */
	private JSONObject reservation;
	/**
	 * Replaced by each entry point that takes a listener, and may be null.
	 */
	private ReservationListener listener = null;
	
	// 判斷是否已進入車廂中，並進行相關動作。
	private LeScanCallback scanCallback = new LeScanCallback() {
		@SuppressLint("MissingPermission")
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Fires for every advertisement seen; only names starting with CARNUM go further.
			String deviceName = device.getName();
			Log.i("Reservation", "發現裝置：" + deviceName);
			if (deviceName != null && deviceName.startsWith("CARNUM")) {
				try {
					// The character at index 6 gives the plate length, and the plate is that many
					// trailing characters. For "CARNUM4_AB12", len is 4 and substring(12 - 4)
					// yields "AB12". A name that is too short, or whose length character gives an
					// index out of range, throws and is logged below.
					int len = Character.getNumericValue(deviceName.charAt(6));
					final String plate = deviceName.substring(deviceName.length() - len);
					Log.i("Reservation", "發現車號：" + plate);
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter != null) {
						// Scanning stops at the first matching beacon, so each scan looks up one
						// plate.
						scanning = false;
						adapter.stopLeScan(scanCallback);
					}
					// fetchBusInfo makes a blocking HTTP call, so it must leave the callback
					// thread.
					new Thread() {
						@Override
						public void run() {
							fetchBusInfo(plate);
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Reservation", "處理車號時發生錯誤");
				}
			}
		}
	};
	
	/**
	 * Private so getInstance is the only way to obtain the object.
	 */
	private ReservationManager() {}
	
	// 顯示下車站牌選單，並進行後續動作。
	private void showStopPicker(final ReservationListener listener) {
		Log.i("Reservation", "[showReservationDialog]");
		try {
// 			取得此路線的所有站牌
			final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			// Stops of all directions go into one flat list, ordered direction by direction. The
			// dialog's index maps straight back to the same object through list.get(which).
			JSONArray dirs = busData.getJSONArray("directions");
			for (int i = 0; i < dirs.length(); i++) {
				JSONObject dir = dirs.getJSONObject(i);
				JSONArray stops = dir.getJSONArray("stops");
				for (int j = 0; j < stops.length(); j++) {
					JSONObject stop = stops.getJSONObject(j);
					list.add(stop);
					// The first stop of each direction has its direction's destination copied onto
					// it; this changes the busData objects themselves.
					if (j == 0 && dir.has("destination"))
						stop.put("destination", dir.getString("destination"));
				}
			}
// 			顯示對話盒
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("請選擇下車站牌");
			builder.setCancelable(false);
			builder.setAdapter(new BusStopJsonAdapter(context, list), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int which) {
// 					選擇站牌後，開始執行預約動作
					new Thread() {
						@Override
						public void run() {
							try {
								requestReservation(list.get(which), listener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Reservation", "[showReservationDialog] Exception: " + e.getMessage());
		}
	}
	
	// 開始搜索車廂，缺少權限時先要求權限
	private void startScanIfPermitted(Context context, boolean showOnboard, ReservationListener listener) {
		// Clearing plateNumber lets the next beacon trigger a fresh lookup, even one for the plate
		// seen before.
		this.context = context;
		this.showOnboard = showOnboard;
		this.listener = listener;
		busFound = false;
		plateNumber = null;
		// initDeviceAndFcm reads preferences through context, so context has to be set first, as
		// the lines above do.
		if (deviceId == null)
			initDeviceAndFcm();
		// Without BLE only a log is written. A scan starts only when all three permissions are
		// granted; otherwise they are requested with code 1001, and this call starts no scan.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			Log.i("Reservation", "裝置不支援藍牙LE");
		else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
			startScan();
		else ActivityCompat.requestPermissions((Activity) context, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT
		}, 1001);
	}
	
	// 向伺服器查詢預約狀態，沒有預約時開始搜索車廂
	private void checkReservationStatus(final Context context, final boolean showOnboard, final ReservationListener listener) {
		Log.i("Reservation", "[updateReservationStatus] 更新預約狀態");
		try {
			// deviceId was prepared by startStatusCheck before this thread started.
			URL url = new URL("https://app.transit.example/reservation/check-status/" + deviceId);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setUseCaches(false);
			conn.connect();

			// getErrorStream is null unless the server answered with an error status, so either
			// body is read and parsed as JSON in the same way.
			InputStream is = conn.getErrorStream();
			if (is == null)
				is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
				
			JSONObject result = new JSONObject(sb.toString());
			// Only the first reservation is kept. When one exists the method returns early and no
			// scan starts.
			if (result.has("reserves")) {
				JSONArray resv = result.getJSONArray("reserves");
				if (resv.length() > 0) {
					reserved = true;
					reservation = resv.getJSONObject(0);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onReservationChanged(reservation);
						}
					});
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Reservation", "[updateReservationStatus] 更新失敗 Exception: " + e.getMessage());
		}
		// Reached both when there is no reservation and on any exception, so a network failure
		// counts as "not reserved" and scanning begins.
		reserved = false;
		reservation = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onReservationChanged(reservation);
				// Runs on the handler's thread because startScanIfPermitted may request
				// permissions from the Activity.
				startScanIfPermitted(context, showOnboard, listener);
			}
		});
	}
	
	// 從伺服器取得車輛資訊
	private void fetchBusInfo(final String plate) {
		Log.i("Reservation", "[busBeaconDetected] plateNumb = " + plate);
		// Repeat sightings of the plate being handled are ignored. Because plateNumber is set
		// before the request, a failed lookup for that plate is not retried until a new status
		// check or scan start clears it.
		if (plate.equals(plateNumber))
			return;
		plateNumber = plate;
		try {
			URL url = new URL("https://app.transit.example/reservation/found-car/" + plate);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setUseCaches(false);
			conn.connect();

			InputStream is = conn.getErrorStream();
			if (is == null)
				is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
				
			JSONObject result = new JSONObject(sb.toString());
			// A false "available" logs "raw" and falls through to the reset below; a missing key
			// throws and ends up there too.
			if (result.getBoolean("available")) {
				busFound = true;
				busData = result.getJSONObject("carData");
				if (showOnboard)
					handler.post(new Runnable() {
						@Override
						public void run() {
							showOnboardDialog();
						}
					});
				else handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onReservationChanged(reservation);
					}
				});
				return;
			} else Log.e("Reservation", "[busBeaconDetected] 取得車輛資訊失敗：" + result.getString("raw"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Reservation", "[busBeaconDetected] Exception: " + e.getMessage());
		}
		// With busData cleared, getRouteName returns null and the stop picker cannot open until
		// another bus is found.
		busFound = false;
		busData = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onReservationChanged(reservation);
			}
		});
	}
	
	// 取消預約
	private void cancelReservation(final Context context, final ReservationListener listener) {
		this.context = context;
		Log.i("Reservation", "[cancelReservation] 取消預約");
		String message = null;
		try {
			// Needs a current reservation. If reservation is null this throws, and the failure
			// dialog is shown.
			URL url = new URL("https://app.transit.example/reservation/cancel/" + reservation.getString("uuid"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("DELETE");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setUseCaches(false);
			conn.connect();

			InputStream is = conn.getErrorStream();
			if (is == null)
				is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
				
			JSONObject result = new JSONObject(sb.toString());
			if (result.getBoolean("cancelled")) {
				reserved = false;
				reservation = null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("取消成功！");
						builder.setCancelable(false);
						builder.setPositiveButton("確定", null);
						builder.show();
						listener.onReservationChanged(reservation);
						// After a cancel succeeds, a fresh status check runs with showOnboard
						// false; it finds no reservation and so starts scanning again.
						startStatusCheck(context, false, listener);
					}
				});
				return;
			} else {
				Log.e("Reservation", "[cancelReservation] 取消失敗：" + result.getString("raw"));
				// A server-supplied "message" replaces the generic failure text.
				if (result.has("message"))
					message = result.getString("message");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Reservation", "[cancelReservation] 取消失敗 Exception: " + e.getMessage());
		}
		final String fMessage = message;
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("取消失敗！");
				if (fMessage != null)
					builder.setMessage(fMessage);
				else builder.setMessage("取消預約的過程中發生問題");
				builder.setCancelable(false);
				builder.setPositiveButton("確定", null);
				builder.show();
			}
		});
	}
	
	// 單例初始化
	public static synchronized ReservationManager getInstance() {
		// Synchronized so that simultaneous first calls still create a single instance.
		if (instance == null)
			instance = new ReservationManager();
		return instance;
	}

	// 初始化裝置UUID與取得FCM token
	private void initDeviceAndFcm() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The random UUID is stored once and reused across launches as the device identity sent to
		// the server.
		deviceId = prefs.getString("Reservation_device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("Reservation_device_id", deviceId).apply();
		}
		Log.i("Reservation", "UUID ready");
		// The token arrives asynchronously and only while the Activity is active; until then
		// fcmToken stays null.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((Activity) context, new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult result) {
				fcmToken = result.getToken();
				Log.i("Reservation", "FCM Token received");
			}
		});
	}
	
	/**
	 * Builds the request from the stored plate, busData and the chosen stop, then posts it as
	 * JSON. On success a confirmation opens, and its OK button either opens the route page or
	 * re-runs the status check.
	 */
	final void requestReservation(final JSONObject stop, final ReservationListener listener) {
		Log.i("Reservation", "[requestReservation] 預約下車站牌");
		String message = null;
		try {
			URL url = new URL("https://app.transit.example/reservation/reserve");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; utf-8");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setUseCaches(false);
			conn.connect();

			JSONObject postData = new JSONObject();
			postData.put("plateNumb", plateNumber);
			// The edition's region, which the route page opened on success uses too.
			postData.put("region", AppInfo.getRegion(context));
			postData.put("routeID", busData.getInt("routeID"));
			postData.put("routeName", busData.getString("routeName"));
			postData.put("stopID", stop.getInt("stopID"));
			postData.put("stopName", stop.getString("nameZh"));
			postData.put("stopSeqNo", stop.getInt("seqNo"));
			postData.put("direction", stop.getInt("direction"));
			postData.put("os", "Android_" + Build.VERSION.RELEASE);
			postData.put("app", AppInfo.getAppName(context) + "_" + AppInfo.getVersionName(context));
			postData.put("deviceID", deviceId);
			// JSONObject.put with a null value removes the key, so a token or plate not yet known
			// is left out of the request.
			postData.put("fcmToken", fcmToken);

			OutputStream os = conn.getOutputStream();
			byte[] input = postData.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			os.flush();
			os.close();

			InputStream is = conn.getErrorStream();
			if (is == null)
				is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			
			JSONObject result = new JSONObject(sb.toString());
			if (result.getBoolean("reserved")) {
				// The reservation object is not set here. It is filled in by the status check that
				// the confirmation button runs when a listener exists.
				reserved = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String stopName = null;
						try {
							stopName = stop.getString("nameZh");
						} catch (Exception e) {
							e.printStackTrace();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("預約成功！");
						builder.setMessage("下車站牌：" + stopName);
						builder.setCancelable(false);
						builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// routeID stays -1 if busData was cleared or lacks the key.
								int routeID = -1;
								try {
									routeID = busData.getInt("routeID");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The onboard prompt passes a null listener, so that path ends on
								// the route page; callers with a listener refresh the status
								// instead.
								if (listener == null)
									RouteQuery.openRoute(context, AppInfo.getRegion(context), routeID);
								else startStatusCheck(context, false, listener);
							}
						});
						builder.show();
					}
				});
				return;
			} else {
				Log.e("Reservation", "[requestReservation] 預約失敗：" + result.getString("raw"));
				if (result.has("message"))
					message = result.getString("message");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Reservation", "[requestReservation] 預約失敗 Exception: " + e.getMessage());
		}
		final String fMessage = message;
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("預約失敗！");
				if (fMessage != null)
					builder.setMessage(fMessage);
				else builder.setMessage("預約的過程中發生問題");
				builder.setCancelable(false);
				builder.setPositiveButton("確定", null);
				builder.show();
			}
		});
	}
	
	// 顯示車廂提示。
	private void showOnboardDialog() {
		Log.i("Reservation", "[showOnboardDialog]");
		try {
			String title = "歡迎搭乘新北市公車 " + busData.getString("routeName");
			String message = "您目前在車號 " + busData.getString("plateNumb") + " 的公車上\n是否要預約下車站牌？";
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			// Unlike the other dialogs this one can be dismissed, and declining or dismissing does
			// nothing further.
			builder.setCancelable(true);
			builder.setPositiveButton("預約下車", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A null listener makes a successful reservation open the route page.
					showStopPicker(null);
				}
			});
			builder.setNegativeButton("不了", null);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Reservation", "[showOnboardDialog] Exception: " + e.getMessage());
		}
	}
	
	// 停止偵測車廂訊號
	@SuppressLint("MissingPermission")
	public void stopScan() {
		// Passes the same callback object that startLeScan registered, which identifies the scan
		// to stop.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			adapter.stopLeScan(scanCallback);
	}
	
	// 開始檢查預約狀態
	public void startStatusCheck(final Context context, final boolean showOnboard, final ReservationListener listener) {
		// Records context, mode and listener, then runs the server check off the main thread; any
		// scan follows from checkReservationStatus.
		this.context = context;
		this.showOnboard = showOnboard;
		this.listener = listener;
		if (deviceId == null)
			initDeviceAndFcm();
		busFound = false;
		plateNumber = null;
		new Thread() {
			@Override
			public void run() {
				checkReservationStatus(context, showOnboard, listener);
			}
		}.start();
	}
	
	// 背景取消預約車廂動作
	public void cancelReservationInBackground(final Context context, final ReservationListener listener) {
		// The cancel runs on a worker thread, and its result dialogs are posted back through the
		// handler.
		new Thread() {
			@Override
			public void run() {
				cancelReservation(context, listener);
			}
		}.start();
	}
	
	// 取得目前車輛的路線名稱
	public String getRouteName() {
		// Returns null when no bus is known.
		try {
			return busData.getString("routeName");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// 開始搜索車廂
	@SuppressLint("MissingPermission")
	public void startScan() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, or with Bluetooth turned off, nothing is scanned; only the turned-off
		// case is logged.
		if (adapter == null)
			return;
		if (adapter.isEnabled()) {
			scanForBeacons(adapter);
		}
		else Log.i("Reservation", "藍牙已被關閉");
	}
	
	// 開啟站牌選擇器
	public void openStopPicker(final Context context, final ReservationListener listener) {
		// Relies on the busData left by the last found bus; with none, the picker logs an
		// exception and shows nothing.
		this.context = context;
		showStopPicker(listener);
	}
	
    @SuppressLint("MissingPermission")
	private void scanForBeacons(BluetoothAdapter adapter) {
        adapter.startLeScan(scanCallback);
    }
	
	/**
	 * Called on the handler's thread with the current reservation, or with null when there is
	 * none.
	 */
	public static interface ReservationListener {
		void onReservationChanged(JSONObject reservation);
	}
}
