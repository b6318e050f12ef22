/*
 * A typed preference that pairs a key with a default value. The subclasses are package-private and
 * final, so outside code gets instances only through the static factories, which return them as
 * the generic base type. The key and the default are set once in the constructor and cannot
 * change.
 */
package app.prefs;

/**
 * A typed preference: a key and its default value.
 * @param <T> Any general SharedPreference type, such as a String, Long, Float, etc.
 */
public abstract class Preference<T> {

	/**
	 * Static, so one lock object is shared by every preference of every type.
	 */
	private static final Object lock = new Object();

	/**
	 * Default {@code String} preference
	 * @param key Key of the {@code String} preference
	 * @param defaultValue Default value of the preference
	 * @return A new preference associated with {@code defaultValue}
	 */
	public static Preference<String> newStringPref(	String key,
													String defaultValue) {
		return new StringPref(key, defaultValue);
	}


	/**
	 * Default {@code Integer} preference
	 * @param key Key of the {@code Integer} preference
	 * @param defaultValue Default value of the preference
	 * @return A new preference associated with {@code defaultValue}
	 */
	public static Preference<Integer> newIntPref(	String key,
													Integer defaultValue) {
		return new IntPref(key, defaultValue);
	}


	/**
	 * Default {@code Float} preference
	 * @param key Key of the {@code Float} preference
	 * @param defaultValue Default value of the preference
	 * @return A new preference associated with {@code defaultValue}
	 */
	public static Preference<Float> newFloatPref(	String key,
													Float defaultValue) {
		return new FloatPref(key, defaultValue);
	}


	/**
	 * Default {@code Long} preference
	 * @param key Key of the {@code Long} preference
	 * @param defaultValue Default value of the preference
	 * @return A new preference associated with {@code defaultValue}
	 */
	public static Preference<Long> newLongPref(	String key,
												Long defaultValue) {
		return new LongPref(key, defaultValue);
	}


	/**
	 * Default {@code Boolean} preference
	 * @param key Key of the {@code Boolean} preference
	 * @param defaultValue Default value of the preference
	 * @return A new preference associated with {@code defaultValue}
	 */
	public static Preference<Boolean> newBooleanPref(	String key,
														boolean defaultValue) {
		// This factory takes a primitive boolean, which is autoboxed, so its default is never
		// null, while the other factories accept a null default.
		return new BooleanPref(key, defaultValue);
	}


	/**
	 * Held per instance and starts null.
	 */
	private T cachedValue = null;

	protected final String key;
	protected final T defaultValue;


	/**
	 * Neither argument is checked, so a null key or a null default is stored as given.
	 */
	protected Preference(	String key,
							T defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}
}
