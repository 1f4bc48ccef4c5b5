/*
 * Keeps one checked flag for a RelativeLayout row. When the flag is set, the row adds
 * state_checked to its drawable state. The flag is also copied into the row's CheckBox, found by
 * id, if the row has one. toggle goes through setChecked.
 */
package com.obrafen.philips.speakerset;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * List row that a ListView in CHOICE_MODE_MULTIPLE can check: the state shows in the drawable
 * state (state_checked) and in the row's CheckBox.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is rebuilt only when the flag changes, and onCreateDrawableState then
		// reads the new value.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
		// The CheckBox is updated on every call, even when the flag already had this value, so it
		// always matches what the list sets.
		CheckBox checkBox = (CheckBox) findViewById(R.id.listitem_speaker_checkbox_cb);
		if (checkBox != null) {
			checkBox.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that state_checked fits when it is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
