package res;

import app.R;

/** Theme attribute ids of this app. */
public final class AttrResources {
	public static final int lineColor = R.attr.line_color;
}
