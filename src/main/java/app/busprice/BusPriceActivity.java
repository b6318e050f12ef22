/*
 * Lets the user pick a bus route and a boarding stop, then lists the coin and card fares from that
 * stop to every other stop on the route. Route names and price codes come from the local route
 * database in onCreate. Choosing a filter rebuilds the route list. Choosing a route starts a
 * StopFetchThread that downloads the stop names, and choosing a stop starts a PriceFetchThread
 * that downloads and parses the fare tables. Both threads post back with runOnUiThread, and only
 * the thread stored last in latestFetch may update the shared lists and dismiss the progress
 * dialog.
 */
package app.busprice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.R;
import app.bus.core.EventTracker;
import app.bus.core.RouteDatabase;
import bus.adapter.FareAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every list field below is modified only on the UI thread; the worker threads build their own
 * local lists and hand them over inside runOnUiThread.
 */
public class BusPriceActivity extends ThemedAdActivity {
    Spinner routeSpinner, stopSpinner;
    ProgressDialog progressDialog;
    ArrayAdapter<String> routeAdapter, stopAdapter;
    FareAdapter resultAdapter;
    ArrayList<HashMap<String, String>> routes = new ArrayList<>(); // 從資料庫取得所有路線及代碼：路線名稱、PriceCode
    ArrayList<String> stops = new ArrayList<>();
    ArrayList<HashMap<String, String>> filteredRoutes; // 符合路線開頭的路線及代碼
    /**
     * Index 0 always holds the header text, so position p (p ≥ 1) in this list names
     * filteredRoutes entry p - 1; routeSelectedListener depends on this alignment.
     */
    ArrayList<String> routeNames = new ArrayList<>(); // 供routeAdapter使用，列表頭加上filteredRoutes的路線名稱
    /**
     * Same layout as routeNames: position p (p ≥ 1) is stops entry p - 1, which
     * stopSelectedListener passes on as the boarding index.
     */
    ArrayList<String> stopNames = new ArrayList<>(); // 供stopAdapter使用，列表頭加上stops
    ArrayList<HashMap<String, String>> results = new ArrayList<>(); // 查詢結果，包括停靠站、投幣、刷卡票價
    String routeName, priceCode, stopName; // 查詢用的變數
    /**
     * Assigned and compared only on the UI thread, so a callback can tell by object identity
     * whether a newer route or stop choice has started since its own thread began.
     */
    Thread latestFetch; // 最後開始的查詢，較早查詢的結果不再顯示
    AdView adView;

    public static void launch(Context context, boolean showInterstitial) {
        Intent intent = new Intent(context, BusPriceActivity.class);
        // The flag travels as the boolean extra "ShowInterstitial" on the launch intent.
        intent.putExtra("ShowInterstitial", showInterstitial);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busprice); // 設定頁面版面

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // 過濾路線 Spinner
        Spinner filterSpinner = (Spinner) findViewById(R.id.filterSpinner);
        // Entry i (1 to 9) keeps routes whose name starts with the digit i, and entry 0 keeps all
        // of them; filterSelectedListener uses the spinner position directly as that digit.
        String[] filters = new String[10]; // 供filterSpinner使用
        filters[0] = "篩選路線：全部顯示";
        for (int i = 1; i < 10; i++)
            filters[i] = i + "字頭";

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, filters); // Adapter
        filterSpinner.setOnItemSelectedListener(filterSelectedListener);
        filterSpinner.setAdapter(filterAdapter);

        // 搭乘的路線 Spinner
        routeSpinner = (Spinner) findViewById(R.id.routeSpinner);
        routeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, routeNames);
        routeSpinner.setOnItemSelectedListener(routeSelectedListener);
        routeSpinner.setAdapter(routeAdapter);

        // 上車站牌
        stopSpinner = (Spinner) findViewById(R.id.stopSpinner);
        stopNames.add("請選擇上車站牌");
        stopAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, stopNames);
        stopSpinner.setOnItemSelectedListener(stopSelectedListener);
        stopSpinner.setAdapter(stopAdapter);
        // Stays disabled until a route is chosen, because no stops are loaded yet;
        // routeSelectedListener enables it.
        stopSpinner.setEnabled(false);

        // 查詢結果
        ListView resultsView = (ListView) findViewById(R.id.resultsView);
        resultAdapter = new FareAdapter(this, results); // 建立結果用的adapter
        resultsView.setAdapter(resultAdapter);

        // 等候的對話視窗
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("查詢中，請稍候...");
        // Back cannot close the dialog; only the cancel button can. Cancelling only hides it: the
        // fetch thread keeps running and still fills in its results later, unless a newer lookup
        // has started by then.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss(); // 關閉等候的對話視窗
                    }
                });

        // 從資料庫載入路線
        RouteDatabase routeDb = new RouteDatabase(this); // 建立資料庫物件
        // Each map is read for "RouteName" and "PriceCode" in this class. A null result leaves
        // routeNames empty and filteredRoutes null, so no route can be selected.
        routes = routeDb.getPriceList(); // 取得所有路線及票價代碼
        routeDb.close();
        if (routes != null) { // 資料庫讀取成功
            routeNames.add("請選擇乘車路線"); // 列表頭
            for (int i = 0; i < routes.size(); i++)
                routeNames.add(routes.get(i).get("RouteName")); // 將所有路線名稱放入列表
            // With no filter, filteredRoutes is the same list object as routes, not a copy.
            filteredRoutes = routes;
            routeAdapter.notifyDataSetChanged();
        } else
            Toast.makeText(BusPriceActivity.this, "發生錯誤，無法從資料庫取得路線資訊", Toast.LENGTH_LONG).show();

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad));
        adView.setAdSize(AdSize.SMART_BANNER);
        ((ViewGroup) findViewById(R.id.ad_container)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from staying attached to a
        // finished activity.
        if (progressDialog != null)
            progressDialog.dismiss();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventTracker.logScreen(this, "台中票價查詢");
    }

    // 從車站路線獲取票價資訊
    class PriceFetchThread extends Thread {
        String routeCode;
        /**
         * Zero-based position of the boarding stop in stops, i.e. the stop spinner position minus
         * one.
         */
        int routeIndex; // 上車站牌在站牌列表中的位置

        PriceFetchThread(String route, int index) {
            routeCode = route;
            routeIndex = index;
        }

        @Override
        public void run() {
            try {
                // The price code is appended unchanged as the last query value.
                URL url = new URL("https://www.traffic.taichung.gov.tw/bus_price/index-js.asp?Parser=99,7,163,52,,," + routeCode); // 網址
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                // Read and connect timeouts are 120000 ms, two minutes each.
                connection.setReadTimeout(120000);
                connection.setConnectTimeout(120000);

                InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStream); // 讀取輸入資料
                String result = "", line;

                // Lines are joined with no separator, so the markers below are searched in one
                // continuous string.
                while ((line = reader.readLine()) != null)
                    result += line;
                reader.close();

                // Adding 6 skips the six characters of "Array(", so the substring runs from just
                // inside the parenthesis to the next ')'. The first such list holds adult coin
                // fares and is split on commas into one string per stop pair.
                int coinIndex1 = result.indexOf("Array") + 6, coinIndex2 = result.indexOf(")", coinIndex1); // 投幣，找到票價的字串區間
                String coin1[] = result.substring(coinIndex1, coinIndex2).split(","); // 票價列表
                // Searching from coinIndex1 finds the second "Array(" list, the half fares, laid
                // out in the same order as coin1.
                int coinIndex3 = result.indexOf("Array", coinIndex1) + 6, coinIndex4 = result.indexOf(")", coinIndex3); // 半票
                String coin2[] = result.substring(coinIndex3, coinIndex4).split(",");
                final ArrayList<HashMap<String, String>> stopResults = new ArrayList<>(); // 供執行緒存放結果

                // The fares form a lower triangle stored row by row: row k lists the fares between
                // stop k and stops 0 to k-1 and starts at k(k-1)/2. For routeIndex 2 this sum is
                // 1, and row 2 occupies cells 1 and 2.
                int index = 0;

                // 票價以三角形排列，上車站前各站的票價從 1 + 2 + ... + (routeIndex - 1) 開始
                for (int i = 1; i < routeIndex; i++)
                    index += i;
                int spaceIndex = routeIndex + 1;

                // Stops before the boarding stop are read straight along row routeIndex, one cell
                // per earlier stop, so index just increments.
                for (int from = 0; from < routeIndex; from++) {
                    HashMap<String, String> stopMap = new HashMap<>();
                    stopMap.put("StopName", stops.get(from));
                    stopResults.add(stopMap);
                    stopMap.put("CoinAdult", coin1[index]);
                    stopMap.put("CoinHalf", coin2[index]);
                    // Card fares come from the coin fare: adult 100 becomes 60 (at least 86), 40
                    // becomes 14, 20 becomes -6 and is clamped to 0. Half 50 becomes 30, 25
                    // becomes 12, 10 becomes 0. A non-numeric cell throws and lands in the catch
                    // block.
                    int c1 = Integer.valueOf(coin1[index]), c2 = Integer.valueOf(coin2[index]);
                    if (c1 >= 86) c1 = 60;
                    else c1 -= 26;
                    if (c1 < 0) c1 = 0;
                    if (c2 >= 43) c2 = 30;
                    else c2 -= 13;
                    if (c2 < 0) c2 = 0;
                    stopMap.put("CardAdult", Integer.toString(c1));
                    stopMap.put("CardHalf", Integer.toString(c2));
                    index++;
                }

                // After the first loop index is routeIndex(routeIndex+1)/2, the start of row
                // routeIndex+1; adding routeIndex moves to that row's column routeIndex. For
                // routeIndex 2: 3 + 2 = 5.
                index += routeIndex; // 上車站之後第一站的票價位置
                // The boarding stop itself is skipped, so the results hold stops.size() - 1 rows.
                for (int to = routeIndex + 1; to < stops.size(); to++) {
                    HashMap<String, String> entry = new HashMap<>();
                    entry.put("StopName", stops.get(to));
                    stopResults.add(entry);
                    entry.put("CoinAdult", coin1[index]);
                    entry.put("CoinHalf", coin2[index]);
                    // Same coin-to-card conversion and clamping as in the first loop.
                    int c1 = Integer.valueOf(coin1[index]), c2 = Integer.valueOf(coin2[index]);
                    if (c1 >= 86) c1 = 60;
                    else c1 -= 26;
                    if (c1 < 0) c1 = 0;
                    if (c2 >= 43) c2 = 30;
                    else c2 -= 13;
                    if (c2 < 0) c2 = 0;
                    entry.put("CardAdult", Integer.toString(c1));
                    entry.put("CardHalf", Integer.toString(c2));
                    // Each later row is one cell longer, so the same column lies spaceIndex cells
                    // further on. For routeIndex 2 the cells are 5, then 8, then 12.
                    index += spaceIndex; // 每往後一站，間距加一
                    spaceIndex++;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale thread returns silently here, leaving the dialog and the results
                        // to the newer lookup.
                        if (latestFetch != PriceFetchThread.this) return;
                        progressDialog.dismiss();
                        // The whole result list is replaced, so rows from an earlier stop never
                        // mix with these.
                        results.clear();
                        results.addAll(stopResults);
                        resultAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                // Network, parsing, index and number-format failures all end here. The same
                // latestFetch check decides whether this thread may show the error.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latestFetch != PriceFetchThread.this) return;
                        progressDialog.dismiss();
                        Toast.makeText(BusPriceActivity.this, "發生錯誤，無法取得票價資訊\n請檢查網路狀態或稍後再試", Toast.LENGTH_LONG).show();
                    }
                });
                // Logged from the worker thread, with whatever routeName and stopName hold at that
                // moment.
                EventTracker.logEvent(BusPriceActivity.this, "台中票價", "查詢站牌失敗", routeName + "/" + stopName);
            }
        }
    }

    // 車站線上資訊執行緒類別
    class StopFetchThread extends Thread {
        String priceCode;
        /**
         * Kept apart from stops so the shared list is only changed on the UI thread.
         */
        ArrayList<String> fetchedStops = new ArrayList<>(); // 此執行緒讀到的站名，於 UI 執行緒放入 stops

        StopFetchThread(String code) {
            priceCode = code;
        }

        @Override
        public void run() {
            try {
                URL url = new URL("https://www.traffic.taichung.gov.tw/bus_price/showBusprice.inc.asp?m2=163&id=" + priceCode); // 網址
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setReadTimeout(120000);
                connection.setConnectTimeout(120000);

                InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStream); // 讀取輸入資料
                String result = "", line;

                while ((line = reader.readLine()) != null)
                    result += line;
                reader.close();

                // Only <option> tags after the first "DEST" are taken as stop names.
                int stopIndex1 = result.indexOf("DEST"); // option DEST定義開始的位置
                while (result.indexOf("<option>", stopIndex1) != -1) {
                    // Adding 8 skips the "<option>" tag itself. Each pass moves stopIndex1
                    // forward, so the loop ends once no tag remains. Each name is the text up to
                    // the next "</".
                    stopIndex1 = result.indexOf("<option>", stopIndex1) + 8;
                    int stopIndex2 = result.indexOf("</", stopIndex1);
                    String stop = result.substring(stopIndex1, stopIndex2); // 站名
                    fetchedStops.add(stop);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latestFetch != StopFetchThread.this) return;
                        progressDialog.dismiss();
                        stops.clear(); // 增加前先清空
                        stops.addAll(fetchedStops);
                        // stopNames is only appended to here; routeSelectedListener has already
                        // reset it to the header alone before starting this thread.
                        stopNames.addAll(stops);
                        stopAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latestFetch != StopFetchThread.this) return;
                        progressDialog.dismiss();
                        Toast.makeText(BusPriceActivity.this, "發生錯誤，無法取得站牌資訊\n請檢查網路狀態或稍後再試", Toast.LENGTH_LONG).show();
                    }
                });

                EventTracker.logEvent(BusPriceActivity.this, "台中票價", "查詢路線失敗", routeName);
            }
        }
    }

    // 過濾路線 Spinner
    AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Any filter change clears the results and both dependent spinners before the route
            // list is rebuilt.
            results.clear(); // 清空結果
            resultAdapter.notifyDataSetChanged();

            routeNames.clear(); // 清空之前的結果
            routeNames.add("請選擇乘車路線");
            routeSpinner.setSelection(0);

            stopNames.clear();
            stopNames.add("請選擇上車站牌");
            stopSpinner.setSelection(0);
            stopSpinner.setEnabled(false);
            stopAdapter.notifyDataSetChanged();

            if (routes == null) {
                Toast.makeText(BusPriceActivity.this, "發生錯誤，無法從資料庫取得路線資訊", Toast.LENGTH_LONG).show();
            } else {
                if (position == 0) { // 全部路線顯示
                    for (int i = 0; i < routes.size(); i++)
                        routeNames.add(routes.get(i).get("RouteName"));
                    filteredRoutes = routes;
                } else { // 篩選路線
                    filteredRoutes = new ArrayList<>();
                    for (int i = 0; i < routes.size(); i++) {
                        String route = routes.get(i).get("RouteName");
                        // Matching is by prefix only, so filter 1 keeps routes named "1", "16" or
                        // "160" alike.
                        if (route.startsWith(Integer.toString(position))) {
                            routeNames.add(route);
                            filteredRoutes.add(routes.get(i));
                        }
                    }
                }
            }
            // Also runs when routes is null, so the spinner shows just the header.
            routeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            /* 不使用 */
        }
    };

    // 搭乘的路線 Spinner
    AdapterView.OnItemSelectedListener routeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Position 0 is the header and is ignored, leaving the current stops and results as
            // they are.
            if (position > 0) {
                results.clear(); // 清空結果
                resultAdapter.notifyDataSetChanged();

                stopNames.clear();
                stopNames.add("請選擇上車站牌");
                stopAdapter.notifyDataSetChanged();
                stopSpinner.setSelection(0);
                stopSpinner.setEnabled(true);

                // Kept in the field because stopSelectedListener later passes the same code to
                // PriceFetchThread.
                priceCode = filteredRoutes.get(position - 1).get("PriceCode");
                (latestFetch = new StopFetchThread(priceCode)).start();
                progressDialog.show();

                // routeName is used only as a label for event logging; a name such as "160 abc" is
                // cut to "160".
                routeName = filteredRoutes.get(position - 1).get("RouteName");
                if (routeName.contains(" "))
                    routeName = routeName.substring(0, routeName.indexOf(" "));
                EventTracker.logEvent(BusPriceActivity.this, "台中票價", "查詢路線", routeName);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            /* 不使用 */
        }
    };

    // 上車站牌
    AdapterView.OnItemSelectedListener stopSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The header at position 0 starts no lookup.
            if (position > 0) {
                (latestFetch = new PriceFetchThread(priceCode, position - 1)).start();
                progressDialog.show();

                // Read from stopNames at the unshifted position, because the header occupies index
                // 0.
                stopName = stopNames.get(position);
                String label = routeName + "/" + stopName;
                EventTracker.logEvent(BusPriceActivity.this, "台中票價", "查詢站牌", label);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            /* 不使用 */
        }
    };
}
