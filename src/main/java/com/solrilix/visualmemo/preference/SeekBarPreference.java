/*
 * Dialog preference that lets the user pick an integer with a seek bar, stores it as a persisted
 * int and shows it with a percent sign. Minimum and maximum come from XML attributes in the
 * class's own namespace, and the default from android:defaultValue, falling back to 0, 100 and 50.
 */
package com.solrilix.visualmemo.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrilix.visualmemo.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String PREFERENCE_NS = "http://schemas.android.com.solrilix.visualmemo.preference.SeekBarPreference";

    private static final String ATTR_MIN_VALUE = "minValue";
    private static final String ATTR_MAX_VALUE = "maxValue";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";

    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_CURRENT_VALUE = 50;

    private final int mMaxValue;
    private final int mMinValue;
    private final int mDefaultValue;
    /**
     * Value chosen in the dialog, already offset by mMinValue; it is reloaded from storage each
     * time the dialog opens.
     */
    private int mCurrentValue;

    private TextView mValueText;
    private SeekBar mSeekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
        mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
        mDefaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
    }

    @Override
    protected View onCreateDialogView() {
        mCurrentValue = getPersistedInt(mDefaultValue);
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.seekbar_preference, null);
        mSeekBar = view.findViewById(R.id.seek_bar);
        // The SeekBar starts at zero, so its range is shifted by the minimum: with min 10 and max
        // 90 the bar runs 0 to 80, and a stored 50 sits at progress 40.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        mValueText = view.findViewById(R.id.current_value);
        mValueText.setText(mCurrentValue + "%");

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) {
            return;
        }

        if (shouldPersist()) {
            persistInt(mCurrentValue);
        }
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Maps the bar position back to the value: progress 40 with min 10 gives 50.
        mCurrentValue = newValue + mMinValue;
        mValueText.setText(mCurrentValue + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) { }

    @Override
    public void onStopTrackingTouch(SeekBar seek) { }
}
