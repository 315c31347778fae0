/*
 * A CheckBoxPreference given the preference_widget_radio layout, whose override of onClick only
 * ever passes true onward, gated by isChecked and callChangeListener(true).
 */
package org.garvelia.overlay;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

/**
 * A checkbox that a click can only check, never uncheck, like a radio
 * button.
 */
public class RadioPreference extends CheckBoxPreference {

	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_widget_radio);
		setPersistent(false);
	}

	@Override
	public final void onClick() {
		if (!isChecked() && callChangeListener(true)) {
			setChecked(true);
		}
	}

}
