/*
 * A CheckBoxPreference given the preference_widget_radio layout, whose override of m only ever
 * passes true onward, gated by O and a(true).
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
		G = R.layout.preference_widget_radio;
		s = false;
	}

	@Override
	public final void m() {
		if (!O && a(true)) {
			A(true);
		}
	}

}
