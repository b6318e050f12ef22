/*
 * Feeds a list view with one row per Stop, showing the stop name, an estimated-arrival view and a
 * vehicle-id view. A recycled row is reused when the list passes one back, and each call rebinds
 * all three widgets from the stop at that position.
 */
package bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import model.Stop;
import app.R;
import tw.valnolix.bus.view.CarsIdView;
import tw.valnolix.bus.view.EstTimeView;

public class ArrivalAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Stop> items;
	/**
	 * Passed to every CarsIdView bind. setShowCars does not refresh the list, so rows already on
	 * screen keep the old value until they are rebound.
	 */
	boolean showCars = false;
	
	public ArrivalAdapter(Context ctx, ArrayList<Stop> _items) {
		items = _items;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(R.layout.arrival_row, parent, false);
		}
		Stop item = items.get(position);

		((TextView)row.findViewById(R.id.name_text)).setText(item.name);
		((EstTimeView)row.findViewById(R.id.est_time_view)).bind(item);
		((CarsIdView)row.findViewById(R.id.cars_id_view)).bind(item, showCars);
		return row;
	}

	public void setShowCars(boolean showCars) {
		this.showCars = showCars;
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
