/*
 * Indents a checkbox row by 32dp each time it is bound, always measuring from the start padding
 * recorded the first time that view was bound. The other padding edges are kept as they are.
 */
package org.garvelia.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

/**
 * A checkbox row indented further than other rows, to show that it
 * belongs to the row above it.
 */
public class SubCheckBoxPreference extends CheckBoxPreference {

	public SubCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View view = holder.itemView;
		/* The original padding is kept in a tag, so that binding the
		 * row again does not add the indent twice. */
		Object originalPadding = view.getTag(R.id.original_padding_start);
		if (!(originalPadding instanceof Integer)) {
			originalPadding = view.getPaddingStart();
			view.setTag(R.id.original_padding_start, originalPadding);
		}
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		/* 32dp of extra indent. */
		int extraPadding = Math.round(32 * metrics.density);
		// setPaddingRelative applies the indent to the start edge, which is the right side in
		// right-to-left layouts.
		view.setPaddingRelative((Integer) originalPadding + extraPadding, view.getPaddingTop(),
				view.getPaddingEnd(), view.getPaddingBottom());
	}

}
