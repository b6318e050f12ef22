/*
 * Callback that RatePrompt calls after it has saved the preferences for the pressed button.
 */
package rate;

/**
 * Hears which button of the rate dialog was pressed: DialogInterface.BUTTON_POSITIVE, _NEUTRAL or
 * _NEGATIVE.
 */
public interface RateListener {
	void onButtonClick(int which);
}
