package res;

import app.R;

/** Theme attribute ids that the support library declares. */
public final class AttrIds {
	public static final int colorPrimaryDark = R.attr.colorPrimaryDark;
}
