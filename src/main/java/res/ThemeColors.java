package res;

import app.R;

/** The colour of each theme in the theme picker. */
public final class ThemeColors {
	public static final int COLOR_0 = R.color.theme_color_0;
	public static final int COLOR_1 = R.color.theme_color_1;
	public static final int COLOR_2 = R.color.theme_color_2;
	public static final int COLOR_3 = R.color.theme_color_3;
	public static final int COLOR_4 = R.color.theme_color_4;
	public static final int COLOR_5 = R.color.theme_color_5;
}
