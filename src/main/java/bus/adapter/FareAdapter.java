/*
 * Shows a fare table in which each row comes from one map of string fields for a stop. A row shows
 * the stop name and a single line of cash and card fares, and rows are reused from the list's
 * recycled views.
 */
package bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.R;

public class FareAdapter extends BaseAdapter  {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> items;

	public FareAdapter(Context ctx, ArrayList<HashMap<String, String>> _items) {
		items = _items;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(R.layout.fare_row, parent, false);
		}
		HashMap<String, String> item = items.get(position); 
		((TextView)row.findViewById(R.id.name_text)).setText(item.get("StopName"));
		StringBuilder builder = new StringBuilder();
		builder.append("投現：全");
		builder.append(item.get("CoinAdult"));
		builder.append("/半");
		builder.append(item.get("CoinHalf"));
		// A card fare of exactly "0" replaces both card amounts with the free label. equals is
		// called on the CardAdult value, so every map needs that key.
		if (item.get("CardAdult").equals("0")) {
			builder.append("　刷卡：免費");
		}
		else {
			builder.append("　刷卡：全");
			builder.append(item.get("CardAdult"));
			builder.append("/半");
			builder.append(item.get("CardHalf"));
		}
		
		((TextView)row.findViewById(R.id.fare_text)).setText(builder.toString());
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
