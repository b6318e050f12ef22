/*
 * Lists routes with a title, a subtitle built from whichever fields are present, a city label and
 * a favorite toggle. Toggling flips the route's own favorite flag and updates a key set. The set
 * is then saved through Preferences as a "|"-joined string, reloaded, and the list is refreshed.
 * The set is first read in the constructor and replaced after every save.
 */
package bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import model.RouteInfo;
import app.R;
import app.bus.core.Preferences;

public class StopFavoriteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<RouteInfo> items;
	HashSet<String> favorites;

	/**
	 * Indexed by item.region, so region must be 0 to 10; empty entries show no label.
	 */
	final String[] cityNames = {"", "台北", "新北", "桃園", "", "台中", "", "台南", "高雄", "", "客運"};

	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(R.layout.route_row, parent, false);
		}
		RouteInfo item = items.get(position);

		TextView textView = (TextView)row.findViewById(R.id.title_text);
		textView.setText(item.name);
		textView = (TextView)row.findViewById(R.id.subtitle_text);
		// The subtitle uses the first field present: description, then "departure - destination",
		// then the "往" destination form.
		if (item.description != null) {
			textView.setText(item.description);
		}
		else if (item.departure != null) {
			textView.setText(item.departure + " - " + item.destination);
		}
		else {
			textView.setText(String.format("往  %s", item.destination));
		}
		
		textView = (TextView)row.findViewById(R.id.city_text);
		// Region 0 with its own district shows that name instead of the table entry.
		if (item.region == 0 && item.district != null) {
			textView.setText(item.district);
		}
		else {
			textView.setText(cityNames[item.region]);
		}
		ImageButton fb = (ImageButton)row.findViewById(R.id.action_button);
		fb.setOnClickListener(favoriteClickListener);
		// The RouteInfo itself is tagged on the button, so the click handler changes the same
		// object that the row displays.
		fb.setTag(R.id.item_tag, item);
		if (item.favorite) {
			fb.setImageResource(R.drawable.favorite_on);
		}
		else {
			fb.setImageResource(R.drawable.favorite_off);
		}
		return row;
	}

	View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RouteInfo r = (RouteInfo) v.getTag(R.id.item_tag);
			// Routes without a numeric id are keyed by their route key instead
			String key;
			// For example region 1 with routeId 300 gives "1,300".
			if (r.routeId == -1 && r.uid != null) {
				key = String.format("%d,%s", r.region, r.uid);
			}
			else {
				key = String.format("%d,%d", r.region, r.routeId);
			}
			// The row's own favorite flag decides whether to add or remove, not whether the key is
			// already in the set.
			if (r.favorite) {
				r.favorite = false;
				favorites.remove(key);
			}
			else {
				r.favorite = true;
				favorites.add(key);
			}
			// Keys come out in HashSet iteration order, so "1,300" and "2,15" may be saved as
			// "1,300|2,15|" or as "2,15|1,300|".
			String toSave = "";
			for (String f : favorites) {
				toSave += f + "|";
			}
			Preferences.setStickyRoutes(context, toSave);
			// The set is reloaded from Preferences rather than kept, so the next toggle starts
			// from the stored set.
			favorites = Preferences.getStickyRoutes(context);
			notifyDataSetChanged();
		}
	};
	
	public StopFavoriteAdapter(Context ctx, ArrayList<RouteInfo> _items, int city) {
		context = ctx;
		items = _items;
		inflater = LayoutInflater.from(ctx);
		favorites = Preferences.getStickyRoutes(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
