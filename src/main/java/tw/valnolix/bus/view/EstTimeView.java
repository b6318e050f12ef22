/*
 * Turns a stop's eta into display text with the static estimateText, and bind adds the note and
 * sets the color.
 */
package tw.valnolix.bus.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import model.Stop;

/**
 * A stop's arrival estimate: minutes, or the text of a code, with the server's note after it.
 */
public class EstTimeView extends TextView {

	public EstTimeView(Context context) {
		super(context);
	}

	public EstTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** the estimate as shown, from seconds or a negative code */
	public static String estimateText(int eta) {
		// Under one minute and under three minutes each get a fixed text. Otherwise the minutes
		// round down, so 299 seconds shows 4.
		if (eta >= 0) {
			if (eta < 60) {
				return "進站中";
			} else if (eta < 180) {
				return "將到站";
			}
			return (eta / 60) + " 分";
		}
		switch (eta) {
			case -50:
				return "更新中";
			case -1:
				return "尚未發車";
			case -2:
				return "交管不停靠";
			case -3:
				return "末班車已過";
			case -4:
				return "今日未營運";
			// Any other negative code, including -99, shows the no-data text.
			default:
				return "無資料";
		}
	}

	public void bind(Stop stop) {
		String text = estimateText(stop.eta);
		// The note is skipped when it is null, empty or the literal text null.
		if (stop.note != null && !stop.note.isEmpty() && !stop.note.equals("null")) {
			text += " " + stop.note;
		}
		setText(text);
		// Red is used only for the two fixed near-arrival texts under 180 seconds; codes and
		// minute counts are gray.
		setTextColor(stop.eta >= 0 && stop.eta < 180 ? Color.RED : Color.GRAY);
	}
}
