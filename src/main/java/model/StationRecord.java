/*
 * Holds one bike station's counts and location, and turns them into map marker text, marker style
 * and info text. The rent flag picks what the icon counts: bikes to rent or docks to return to. A
 * station out of service shows a fixed marker instead of a count.
 */
package model;

import android.location.Location;

import com.google.maps.android.ui.IconGenerator;

import java.io.Serializable;
import java.util.Locale;

import app.bus.core.RouteDatabase;

/**
 * One public-bike station as the transit server gives it.
 */
public class StationRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public int region;
	public int stationId;
	public String name;
	public String address;
	/** bikes there to rent */
	public int availableBikes;
	/** free docks to return a bike to */
	public int freeDocks;
	/** 1 while the station is in service */
	public int status;
	public double latitude;
	public double longitude;
	/** all docks of the station */
	public int totalDocks;

	public StationRecord(int region) {
		this.region = region;
	}

	public String getIconText(boolean rent) {
		if (status != 1) {
			return "停";
		}
		return Integer.toString(rent ? availableBikes : freeDocks);
	}

	/** IconGenerator style, a function of the icon text alone: red for none, orange for few, green */
	public int getIconStyle(boolean rent) {
		String text = getIconText(rent);
		// The out-of-service marker and a zero count are both red. For example, 3 bikes gives
		// orange and 4 gives green.
		if (text.equals("停") || text.equals("0")) {
			return IconGenerator.STYLE_RED;
		}
		return Integer.parseInt(text) < 4 ? IconGenerator.STYLE_ORANGE : IconGenerator.STYLE_GREEN;
	}

	public String getDescription() {
		return String.format(Locale.TAIWAN, "可借 %d / 可還 %d", availableBikes, freeDocks);
	}

	public String getInfo(Location loc) {
		String info = String.format(Locale.TAIWAN, "%s\n%s\n可借 %d 輛，可還 %d 位", name, address, availableBikes, freeDocks);
		if (status != 1) {
			info += "（暫停服務）";
		}
		// The distance line is added only when a location is given, and the %.0f format rounds it
		// to whole meters.
		if (loc != null) {
			info += String.format(Locale.TAIWAN, "\n距離 %.0f 公尺",
					RouteDatabase.distanceMeter(loc.getLatitude(), loc.getLongitude(), latitude, longitude));
		}
		return info;
	}
}
