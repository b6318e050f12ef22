package res;

import app.R;

/** The six themes, in the order of the theme picker. */
public final class ThemeResources {
	public static final int themeFullDark = R.style.theme_full_dark;
	public static final int themeDark = R.style.theme_dark;
	public static final int themeDarkBlue = R.style.theme_dark_blue;
	public static final int themeDarkCyan = R.style.theme_dark_cyan;
	public static final int themeDarkGreen = R.style.theme_dark_green;
	public static final int themeLight = R.style.theme_light;
}
