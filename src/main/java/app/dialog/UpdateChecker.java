/*
 * Asks a server for the newest app and route-database versions and offers the matching action.
 * checkForUpdate optionally shows the spinner and starts VersionCheckTask, whose reply has the
 * form "appVersion,dbVersion,dbDate". A newer app version opens the store page. Otherwise a newer
 * database version offers RouteDbDownloadTask, which downloads the database, checks it, copies it
 * over the live file and records the version under "currentRouteDB". The progressDialog field is
 * shared: the instance built in the constructor serves the version check, and each download
 * replaces it with a new one. The context is used to build and show every dialog.
 */
package app.dialog;

import app.R;

import app.bus.core.AppInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class UpdateChecker{

    Context context;
    SharedPreferences prefs;
    /**
     * Both values are read once in the constructor. The download task updates the preference but
     * not currentRouteDb.
     */
    int currentRouteDb, installedVersion;
    ProgressDialog progressDialog;


    public UpdateChecker(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // parseInt throws NumberFormatException unless meta_version holds a plain integer.
        installedVersion = Integer.parseInt(context.getString(R.string.meta_version));
        // Defaults to 0 when no version has been recorded, so any positive server version counts
        // as newer.
        currentRouteDb = prefs.getInt("currentRouteDB", 0);

        // Initialization progressDialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("檢查更新中");
        progressDialog.setMessage("連線至伺服器檢查更新中\n請稍候\n");
        progressDialog.setCancelable(false);
        // The neutral button only hides the spinner; the request keeps running and its result
        // still appears.
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "隱藏",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                }
        );
    }


    private void showUpdateDialog(int remoteVersion){
        AlertDialog.Builder alert_box = new AlertDialog.Builder (context);
        alert_box.setCancelable(false);
        alert_box.setTitle("已有更新版本");
        alert_box.setMessage("是否要立刻至GooglePlay下載新版應用程式？");
        alert_box.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppInfo.getPackageName(context)));
                context.startActivity(i);
            }
        });
        alert_box.setNegativeButton("否", null);
        alert_box.show();
    }


    private void showRouteDbDialog(final int version, String releaseDate) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder (context);
        alert_box.setCancelable(false);
        alert_box.setTitle("已有新版路線資料庫");
        // Shows the step from the installed version to the new one, e.g. "3->5".
        alert_box.setMessage("版本更新：" + currentRouteDb + "->" + version + "\n發布日期：" + releaseDate + "\n\n" + "是否立即更新？");
        alert_box.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The version is passed so the task can record it once the install succeeds.
                new RouteDbDownloadTask().execute(version);
            }
        });
        alert_box.setNegativeButton("否", null);
        alert_box.show();
    }


    private class RouteDbDownloadTask extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * Kept so that the retry in onPostExecute downloads the same version again.
         */
        int targetVersion;

        @Override
        protected void onPreExecute() {
            // Replaces the shared field; VersionCheckTask has already dismissed the earlier
            // instance before this dialog can be shown.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("更新中，請稍候\n");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                targetVersion = params[0];

                // The URL depends only on the database name and not on the version; the version
                // number is only recorded on the device.
                URL url = new URL("https://updates.example/android/" + AppInfo.getDatabaseName(context) + ".db");
                URLConnection conexion = url.openConnection();
                conexion.connect();

                InputStream input = conexion.getInputStream();
                // The download goes to a separate file, so a broken download never overwrites the
                // live database.
                File downloadedFile = context.getDatabasePath("routesN.db");
                OutputStream output = new FileOutputStream(downloadedFile);

                byte data[] = new byte[8192];
                int count;

                // read() returns -1 at end of stream, which ends the loop; each pass writes only
                // the count bytes actually read.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    output.flush();
                }

                input.close();
                output.close();

                //validate
                SQLiteDatabase routeDB = new RouteDbHelper(context.getApplicationContext(), "routesN.db", null, 1).getWritableDatabase();
                // These queries throw if the file is not a database with a Routes table (and a
                // Stops table when the stops flag is non-zero), which jumps to the catch before
                // the live file is touched.
                routeDB.rawQuery("SELECT * FROM Routes ORDER BY id ASC;", null).close();
                if(AppInfo.getStopsFlag (context) != 0)
                    routeDB.rawQuery("SELECT * FROM Stops ORDER BY id ASC;", null).close();
                routeDB.close();

                //copy the new file
                String filename = AppInfo.getDatabaseName(context) + ".db";
                // The live database file is overwritten only after the check above has passed, and
                // the temporary file is then deleted.
                File databaseFile = context.getDatabasePath(filename);
                InputStream in = new FileInputStream (downloadedFile);
                OutputStream out = new FileOutputStream (databaseFile);

                byte[] buf2 = new byte[8192];
                int len2;

                while ((len2 = in.read(buf2)) > 0) {
                    out.write(buf2, 0, len2);
                    out.flush();
                }
                in.close();
                out.close();
                downloadedFile.delete();

                //update settings
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("currentRouteDB", targetVersion);
                editor.apply();


            } catch (Exception e){
                e.printStackTrace();

                //error dialog, shown on the main thread
                final String message = e.getMessage();
                // doInBackground runs off the UI thread, so this dialog is posted to the main
                // looper. The retry dialog from onPostExecute also appears when a download fails.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert_box = new AlertDialog.Builder (context);
                        alert_box.setCancelable(false);
                        alert_box.setTitle("請將本畫面截圖，傳至公車通粉絲團");
                        alert_box.setMessage(message);
                        alert_box.setPositiveButton("關閉", null);
                        alert_box.show();
                    }
                });

                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            //progress dialog
            try {
                progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
                return;
            }

            if (result)
                Toast.makeText(context.getApplicationContext(), "路線資料庫更新成功", Toast.LENGTH_SHORT).show();
            else {
                AlertDialog.Builder alert_box = new AlertDialog.Builder (context);
                alert_box.setCancelable(false);
                alert_box.setTitle("發生錯誤");
                alert_box.setMessage("無法完成下載或驗證資料庫時發生錯誤，是否再次嘗試？");
                alert_box.setPositiveButton("重試", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // A new task is created because an AsyncTask instance can run only once.
                        new RouteDbDownloadTask().execute(targetVersion);
                    }
                });
                alert_box.setNegativeButton("取消", null);
                alert_box.show();
            }

            super.onPostExecute(result);
        }

    }



    private class VersionCheckTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {

            String url = "http://updates.example/app.php?app=Android_" + context.getString(R.string.meta_app_id);

            HttpGet request = new HttpGet(url);
            // no-cache asks caches along the way to fetch a fresh answer rather than serve a
            // stored one.
            Header header = new BasicHeader("Cache-Control", "no-cache");
            request.setHeader(header);

            try {
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);

                // A non-200 status or any exception yields null; split() on null then throws in
                // onPostExecute, which ends in the "cannot check" toast.
                if (response.getStatusLine().getStatusCode() == 200)
                    return EntityUtils.toString(response.getEntity());
                else
                    return null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }


        @Override
        protected void onPostExecute(String response){
            // Called whether or not checkForUpdate showed the spinner.
            progressDialog.dismiss();

            try {
                // For example, with the reply "120,45,x", installedVersion 120 and currentRouteDb
                // 44, the app is current and the database dialog offers 44->45. A reply with fewer
                // than three fields throws and falls through to the toast.
                String[] infoArray = response.split(",");

                int appVer = Integer.parseInt(infoArray[0]);
                int dbVer = Integer.parseInt(infoArray[1]);
                String dbDate = infoArray[2];


                // An app update takes priority; a database update is offered only when the app is
                // already current.
                if (installedVersion < appVer)
                    showUpdateDialog(appVer);
                else if (currentRouteDb < dbVer)
                    showRouteDbDialog(dbVer, dbDate);
                else
                    Toast.makeText(context.getApplicationContext(), "您的公車通目前是最新版本", Toast.LENGTH_SHORT).show();

            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "目前無法檢查程式更新", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(response);
        }
    }


    /**
     * showMessage controls only the spinner; the result toast or dialog appears either way.
     */
    public void checkForUpdate(boolean showMessage){

        if(showMessage)
            progressDialog.show();

        new VersionCheckTask().execute("");
    }


}
