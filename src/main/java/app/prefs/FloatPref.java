/*
 * A Float Preference built through Preference.newFloatPref.
 */
package app.prefs;

final class FloatPref extends Preference<Float> {

	FloatPref(String key, Float defaultValue) {
		super(key, defaultValue);
	}
}
