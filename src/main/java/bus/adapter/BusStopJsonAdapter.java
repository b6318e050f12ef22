/*
 * Shows raw JSON stop records in a list, each row giving the stop name, the arrival estimate in
 * whole minutes and an optional destination line. Rows are recycled from the list's view pool. A
 * JSON read failure is printed and leaves the row only partly filled.
 */
package bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import app.R;

public class BusStopJsonAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<JSONObject> items;
	private Context context;

	public BusStopJsonAdapter(Context ctx, ArrayList<JSONObject> _items) {
		context = ctx;
		items = _items;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		if (row == null) {
			row = inflater.inflate(R.layout.bus_stop_json_row, parent, false);
		}
		JSONObject item = items.get(position);
		try {
			String stopName = item.getString("nameZh");
			// Integer division by 60 floors the value, so 150 shows as 2 and anything under 60
			// shows as 0.
			int arrivalTime = item.getInt("stopTTE") / 60;

			((TextView)row.findViewById(R.id.name_text)).setText(stopName);
			((TextView)row.findViewById(R.id.minutes_text)).setText(Integer.toString(arrivalTime));
			// The destination view is hidden explicitly when the key is absent, because a recycled
			// row may still show the destination of an earlier item.
			if (item.has("destination")) {
				TextView tv  =(TextView)row.findViewById(R.id.destination_text);
				tv.setVisibility(View.VISIBLE);
				tv.setText(item.getString("destination"));
			}
			else {
				row.findViewById(R.id.destination_text).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return row;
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
