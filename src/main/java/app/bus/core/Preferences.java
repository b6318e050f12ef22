package app.bus.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import model.Stop;

import java.util.Arrays;
import java.util.HashSet;

public class Preferences {

    // append a stop to the user's myStops
    public static void addFavoriteStop(Context ctx, Stop p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String prev = prefs.getString("myStops", "");
        // Each entry is stored as "region_,name_|", e.g. region 5 and stop 科博館 append
        // "5_,科博館_|". Nothing checks for duplicates, so adding a stop twice stores it twice.
        prev += p.region + "_," + p.name + "_|";

        prefs.edit().putString("myStops", prev).commit();
        Toast.makeText(ctx, "已新增常用站牌", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the whole list, so str must already use the entry format written by
     * addFavoriteStop.
     */
    public static void setMyStops(Context ctx, String str) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("myStops", str).commit();
    }



    // using the user's sticky routes
    public static HashSet<String> getStickyRoutes(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String prev = prefs.getString("stickyRoutes", "");
        // A stored value without any "|" yields an empty set, even if it holds a single id.
        if (!prev.contains("|"))
            return new HashSet<String>();
        // split drops trailing empty strings, so "a|b|" gives {a, b}.
        String[] rids = prev.split("\\|");

        HashSet<String> set = new HashSet<String>();
        set.addAll(Arrays.asList(rids));
        return set;
    }

    public static void setStickyRoutes(Context ctx, String str) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("stickyRoutes", str).commit();
    }
}
