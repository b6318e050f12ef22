/*
 * Joins the plate codes of a stop's attached buses, two spaces apart. The text shows only when
 * showCars is set and at least one plate exists; otherwise the view is GONE and takes no space.
 */
package tw.valnolix.bus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import model.ArrivalTime;
import model.Stop;

/**
 * The plates of the buses at a stop, shown while the screen's "show cars" box is checked.
 */
public class CarsIdView extends TextView {

	public CarsIdView(Context context) {
		super(context);
	}

	public CarsIdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(Stop stop, boolean showCars) {
		StringBuilder plates = new StringBuilder();
		// arrivals stays null until a bus is attached, so a null list just gives empty text.
		if (stop.arrivals != null) {
			for (ArrivalTime bus : stop.arrivals) {
				plates.append(plates.length() == 0 ? "" : "  ").append(bus.code);
			}
		}
		setText(plates);
		setVisibility(showCars && plates.length() > 0 ? VISIBLE : GONE);
	}
}
