/*
 * A String Preference built through Preference.newStringPref.
 */
package app.prefs;

final class StringPref extends Preference<String> {

	StringPref(String key, String defaultValue) {
		super(key, defaultValue);
	}
}
