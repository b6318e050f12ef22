/*
 * A Long Preference built through Preference.newLongPref.
 */
package app.prefs;

final class LongPref extends Preference<Long> {

	LongPref(String key, Long defaultValue) {
		super(key, defaultValue);
	}
}
