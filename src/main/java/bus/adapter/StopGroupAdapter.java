/*
 * Lists groups of stops at one place, each row showing the first stop's name and the distinct
 * route names it serves. In NearbyStops mode a row shows the distance and an add button that saves
 * the group's first stop as a favorite. In MyStops mode the distance block is removed and the
 * button deletes the group, then rewrites the saved stop list. For both handlers the button
 * carries its row position as a tag.
 */
package bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import model.Stop;
import model.StopList;
import app.R;
import app.bus.core.Preferences;

public class StopGroupAdapter extends BaseAdapter {

	public enum ListMode {MyStops, NearbyStops}
	private LayoutInflater inflater;
	private ArrayList<StopList> groups;
	private ListMode mode;
	private Context context;

	View.OnClickListener nearbyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = (Integer) v.getTag(R.id.item_tag);
			// The bounds check ignores clicks whose tagged position no longer exists, and an empty
			// group adds nothing.
			if (groups.size() > i) {
				StopList l = groups.get(i);
				if (!l.isEmpty()) {
					Stop s = l.getFirst();
					Preferences.addFavoriteStop(context, s);
				}
			}
		}
	}; 

	View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = (Integer) v.getTag(R.id.item_tag);
			// i is an int, so this removes by index rather than removing an object.
			groups.remove(i);
			// Each remaining stop is saved as "region_,name_|"
			String toSave = "";
			for (StopList l : groups) {
				if (!l.isEmpty()) {
					Stop s = l.getFirst();
					// For example region 1 and name Station give "1_,Station_|". Empty groups are
					// left out.
					toSave = toSave + s.region + "_," + s.name + "_|";
				}
			}
			Preferences.setMyStops(context, toSave);
			notifyDataSetChanged();
		}
	}; 

	
	public StopGroupAdapter(Context ctx, ArrayList<StopList> _groups, ListMode m) {
		groups = _groups;
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		mode = m;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(R.layout.stop_group_row, parent, false);
		}
		StopList g = groups.get(position);

		TextView textView = (TextView)row.findViewById(R.id.name_text);
		textView.setText(g.getFirst().name);
		StringBuilder builder = new StringBuilder();
		// Route names are joined in first-seen order with " , " and duplicates are skipped, so
		// routes 307, 307 and 12 give "307 , 12".
		HashSet<String> alreadySeen = new HashSet<String>();
		for (Stop st : g) {
			if (!alreadySeen.contains(st.routeName)) {
				if (builder.length() ==0) {
					builder.append(st.routeName);
				}
				else {
					builder.append(" , ");
					builder.append(st.routeName);
				}
				alreadySeen.add(st.routeName);
			}
		}
		textView = (TextView)row.findViewById(R.id.routes_text);
		textView.setText(builder.toString());
		if (mode == ListMode.NearbyStops) {
			textView = (TextView)row.findViewById(R.id.distance_text);
			// The distance is printed with one decimal and a meters suffix, so 123.46 gives "123.5
			// 公尺".
			textView.setText(String.format("%.1f 公尺", g.getFirst().distance));
			ImageButton ib = (ImageButton)row.findViewById(R.id.action_button);
			ib.setOnClickListener(nearbyClickListener);
			ib.setTag(R.id.item_tag, position);		
			ib.setImageResource(R.drawable.add_icon);
		}
		else {
			LinearLayout ll = (LinearLayout)row.findViewById(R.id.distance_layout);
			// The layout is removed from the row itself. A recycled row no longer contains it, and
			// findViewById then returns null, which this check handles.
			if (ll != null) {
				ViewGroup parentView = (ViewGroup)ll.getParent();
				parentView.removeView(ll);
			}
			ImageButton ib = (ImageButton)row.findViewById(R.id.action_button);
			ib.setOnClickListener(removeClickListener);
			ib.setTag(R.id.item_tag, position);		
			ib.setImageResource(R.drawable.remove_icon);
		}
		return row;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
