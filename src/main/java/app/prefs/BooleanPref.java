/*
 * A Boolean Preference built through Preference.newBooleanPref.
 */
package app.prefs;

final class BooleanPref extends Preference<Boolean> {

	BooleanPref(String key, Boolean defaultValue) {
		super(key, defaultValue);
	}
}
