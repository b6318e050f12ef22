/*
 * An Integer Preference built through Preference.newIntPref.
 */
package app.prefs;

final class IntPref extends Preference<Integer> {

	IntPref(String key, Integer defaultValue) {
		super(key, defaultValue);
	}
}
