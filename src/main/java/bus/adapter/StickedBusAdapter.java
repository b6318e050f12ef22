/*
 * Shows a list of pinned vehicles, each row giving its code or alias, a colored route label and a
 * live status, with a button that removes the entry. A removal rewrites the "stickedBuses"
 * preference from the list held here and then refreshes the view. When hiding is on, offline
 * vehicles collapse into a placeholder row. Two row layouts are inflated and told apart by a
 * string tag.
 */
package bus.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import model.ArrivalTime;
import app.R;
import app.bus.core.RouteInfo;

public class StickedBusAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<ArrivalTime> buses;
	/**
	 * When true, entries with routeId -1 render as the placeholder row. setHideUnavailable does
	 * not refresh the list by itself.
	 */
	boolean hideUnavailable = false;
	SharedPreferences prefs;


	View.OnClickListener removeClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			try {
				// The tag holds the position set at the last bind. Any failure, such as a position
				// past the end of the list, is printed and ignored.
				int position = (Integer) v.getTag(R.id.item_tag);
				buses.remove(position);
				saveStickedBuses();
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public StickedBusAdapter(Context ctx, ArrayList<ArrivalTime> _buses) {
		context = ctx;
		buses = _buses;
		inflater = LayoutInflater.from(ctx);
		prefs =  PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * For example code 512 with alias work is saved as "512,work_|", and with no alias it is saved
	 * as "512,_|".
	 */
	public void saveStickedBuses() {
		// Each entry is saved as "plate,alias_|"; an empty list is saved as "_|"
		String valueToSave = "";
		for (ArrivalTime t: buses) {
			// Only entries flagged custom are written and null entries are skipped. An empty
			// alias is saved the same as none.
			if (t != null && t.custom) {
				if (t.alias != null && !t.alias.equals("")) {
					valueToSave += t.code + "," + t.alias + "_|";
				}
				else {
					valueToSave += t.code + ",_|";
				}
				
			}
		}
		// Every saved entry ends in "_|", so this only applies when no entry was custom.
		if (!valueToSave.contains("_|")) {
			valueToSave = "_|";
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("stickedBuses", valueToSave);
		// commit writes synchronously and returns only after the preference has been stored.
		editor.commit();
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ArrivalTime at = buses.get(position);
		if (at.routeId == -1 && hideUnavailable) { 
			// A recycled row of the other layout is replaced rather than reused, because the two
			// layouts hold different views.
			if (row == null || !row.getTag().equals("hidden")) {
				row = inflater.inflate(R.layout.hidden_row, parent, false);
				row.setTag("hidden");
			}
			return row;	
		}
		if (row == null || !row.getTag().equals("visible")) {
			row = inflater.inflate(R.layout.sticked_bus_row, parent, false);
			row.setTag("visible");
		}
		TextView routeNameTextView = (TextView)row.findViewById(R.id.route_name_text);
		// For example alias work and code 512 show as "work (512)".
		if (at.alias != null && !at.alias.equals("")) {
			routeNameTextView.setText(at.alias + " (" + at.code + ")");
		}
		else {
			routeNameTextView.setText(at.code);
		}
		TextView routeInfoTextView = (TextView)row.findViewById(R.id.route_info_text);
		routeInfoTextView.setText(RouteInfo.routeName(at.region, at.operatorId, false));
		routeInfoTextView.setTextColor(RouteInfo.routeColor(at.region, at.operatorId));

		// Status code -1 means the vehicle is offline, -50 means data is still loading
		TextView statusTextView = (TextView)row.findViewById(R.id.status_text);
		if (at.routeId == -1) {
			statusTextView.setText("車輛離線");
		}
		else if (at.routeId == -50) {
			statusTextView.setText("動態取得中");
		}
		else { 
			statusTextView.setText(at.label);
		}
		ImageButton removeButton = (ImageButton)row.findViewById(R.id.action_button);
		removeButton.setOnClickListener(removeClickListener);
		// Removal uses this position. Rebinding a recycled row overwrites it with that row's
		// current position.
		removeButton.setTag(R.id.item_tag, position);
		if (at.routeId == -1 && hideUnavailable) {
			routeNameTextView.setVisibility(View.GONE);
			routeInfoTextView.setVisibility(View.GONE);
			statusTextView.setVisibility(View.GONE);
			removeButton.setVisibility(View.GONE);
		}
		else {
			routeNameTextView.setVisibility(View.VISIBLE);
			routeInfoTextView.setVisibility(View.VISIBLE);
			statusTextView.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
		}
		return row;
	}

	public void setHideUnavailable(boolean hide) {
		hideUnavailable = hide;
	}
	
	@Override
	public int getCount() {
		return buses.size();
	}

	@Override
	public Object getItem(int position) {
		return buses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
