/*
 * The value moves from storage into mValue, from mValue into a new SeekBar each time the dialog
 * opens, and back through setValue only when the dialog closes with the positive button and the
 * change listener accepts the new progress.
 */
package next.wt.bubble.lwp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A preference that stores an int (the wallpaper reads it with getInt), chosen with a SeekBar
 * from 0 to android:max.
 */
public class NextSeekBarPreference extends DialogPreference {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int mMax;
	private int mValue;
	private SeekBar mSeekBar;

	public NextSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The maximum is read from the android namespace of the XML attributes; without it the bar
		// runs from 0 to 100.
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// On first use the XML default is stored; otherwise the stored int is read back, with the
		// current mValue as the fallback.
		setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
			setValue(mSeekBar.getProgress());
		}
	}

	private void setValue(int value) {
		mValue = value;
		persistInt(value);
		setSummary(String.valueOf(value));
	}
}
