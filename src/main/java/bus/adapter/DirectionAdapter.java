/*
 * Lists one row per Stop with the route name, a "往" destination line and an estimated-arrival
 * view, reusing recycled rows and rebinding every field on each call.
 */
package bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import model.Stop;
import app.R;
import tw.valnolix.bus.view.EstTimeView;

public class DirectionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Stop> items;
	
	public DirectionAdapter(Context ctx, List<Stop> _items) {
		items = _items;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View row = v;
		if (row == null) {
			row = inflater.inflate(R.layout.direction_row, parent, false);
		}
		// getCount reports items.size(), so the list only asks for positions inside the list.
		Stop item = items.get(position);
		TextView textView = (TextView)row.findViewById(R.id.title_text);
		textView.setText(item.routeName);
		textView = (TextView)row.findViewById(R.id.direction_text);
		// The fixed prefix is joined by string concatenation, so a null destination prints as the
		// text null.
		textView.setText("往  " + item.destination);
		((EstTimeView)row.findViewById(R.id.est_time_view)).bind(item);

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
