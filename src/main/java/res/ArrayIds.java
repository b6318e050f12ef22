package res;

import app.R;

/** String array resource ids. */
public final class ArrayIds {
	public static final int satisfactionLevels = R.array.satisfaction_levels;
	public static final int district_names = R.array.district_names;
	public static final int more_types = R.array.more_types;
	public static final int THEME_NAMES = R.array.theme_names;
}
