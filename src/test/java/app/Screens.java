/*
 * Static helpers that let tests read and tap views the way a user would. waitFor runs the main
 * looper in a loop until a condition holds. text walks a view tree and collects the visible texts,
 * and row and rows render adapter rows through the same walk. click and find search a tree depth
 * first in child order and stop at the first match.
 */
package app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives screens as a user would: waits for background work, reads and taps what shows. */
public class Screens {

	/** runs the main looper until the condition holds, while background threads work */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is 15 seconds of wall time, so a condition that never holds fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs the work posted to the main thread, including anything background
			// threads posted, before the condition is checked.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep gives background threads time to progress between looper passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** all the text a view shows, its children's joined by newlines */
	public static String text(View view) {
		// A TextView's own text is returned even when the view is hidden; only children are
		// filtered by visibility.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Only VISIBLE children count, so INVISIBLE and GONE subtrees are skipped, and
				// empty texts add no blank line.
				if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
					String t = text(group.getChildAt(i));
					if (!t.isEmpty()) {
						b.append(b.length() > 0 ? "\n" : "").append(t);
					}
				}
			}
		}
		return b.toString();
	}

	/** one row of a list as it shows, its texts joined by "|" */
	public static String row(AdapterView<?> list, int position) {
		// Asks the adapter for a new row view with no recycled view, so the row shows the
		// adapter's current data.
		return text(list.getAdapter().getView(position, null, list)).replace('\n', '|');
	}

	/** every row of a list, one a line */
	public static String rows(AdapterView<?> list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(row(list, i)).append('\n');
		}
		return b.toString();
	}

	public static String text(Dialog dialog) {
		return text(dialog.getWindow().getDecorView());
	}

	/** taps the first visible view in the tree that shows exactly this text */
	public static boolean click(View root, String label) {
		// The text is trimmed before the exact compare, so padding spaces in the view do not
		// matter. The visibility check looks at this view only, not its parents.
		if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(label)
				&& root.getVisibility() == View.VISIBLE) {
			boolean clicked = root.performClick();
			ShadowLooper.idleMainLooper();
			return clicked;
		}
		if (root instanceof AbsListView && ((AbsListView) root).getAdapter() != null) {
			AbsListView list = (AbsListView) root;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// List items match by their toString value. The click is sent with no view and
				// uses the position as the id.
				if (String.valueOf(list.getAdapter().getItem(i)).equals(label)) {
					list.performItemClick(null, i, i);
					ShadowLooper.idleMainLooper();
					return true;
				}
			}
		}
		// AbsListView is also a ViewGroup, so its shown children are searched too when no item
		// matched.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (click(group.getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	/** the first view of the type in the tree */
	public static <T extends View> T find(View root, Class<T> type) {
		// The root itself counts, so a root of the type is returned at once.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean click(Dialog dialog, String label) {
		return click(dialog.getWindow().getDecorView(), label);
	}
}
