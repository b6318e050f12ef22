/*
 * Builds a dialog whose content is one LinearLayout of text rows, added one at a time through
 * addActionItem. Each row captures its position and action id when it is added, so the listener
 * receives those values. The listener itself is read at click time, so it may be set after the
 * items.
 */
package popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small menu of actions shown for the tapped row; it closes when an action is picked.
 */
public class ActionListDialog extends Dialog {

	public interface ActionListener {
		void onAction(ActionListDialog source, int position, int actionId);
	}

	public static final int HORIZONTAL = 0;

	LinearLayout container;
	ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	ActionListener listener;

	public ActionListDialog(Context context, int orientation) {
		super(context);
		container = new LinearLayout(context);
		// Any orientation other than HORIZONTAL gives a vertical list.
		container.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		setContentView(container);
	}

	public void addActionItem(ActionItem item) {
		final int position = items.size();
		final int actionId = item.actionId;
		items.add(item);
		TextView view = new TextView(getContext());
		view.setText(item.title);
		view.setPadding(24, 0, 24, 0);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, even when no listener is set.
				dismiss();
				if (listener != null) {
					listener.onAction(ActionListDialog.this, position, actionId);
				}
			}
		});
		container.addView(view);
	}

	public void setOnActionListener(ActionListener listener) {
		this.listener = listener;
	}

	/** shows the menu for the tapped view */
	public void show(View anchor) {
		show();
	}
}
