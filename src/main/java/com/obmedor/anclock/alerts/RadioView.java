/*
 * Wraps a radio group of up to three buttons so callers can set a starting index, read the checked
 * index back and ask whether it moved. setValue records the baseline that haveChange compares
 * against. setValue and getValue both rely on mGroup, which is found only once inflation has
 * finished.
 */
package com.obmedor.anclock.alerts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obmedor.anclock.R;

/**
 * Up to three radio buttons (R.layout.vibrate). The value is the index of the checked button, -1
 * while none is checked.
 */
public class RadioView extends LinearLayout {
    /**
     * The position in this array is the value: the button id at index i maps to value i in both
     * directions.
     */
    private static final int[] RADIOS = {R.id.radio0, R.id.radio1, R.id.radio2};

    private RadioGroup mGroup;
    private int oldValue = -1;

    public RadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGroup = (RadioGroup) findViewById(R.id.radioGroup);
    }

    /**
     * Labels the buttons from string ids; a 0 hides that button.
     */
    public void setTitle(int title0, int title1, int title2) {
        int[] titles = {title0, title1, title2};
        for (int i = 0; i < RADIOS.length; i++) {
            RadioButton rb = (RadioButton) findViewById(RADIOS[i]);
            if (titles[i] == 0) {
                rb.setVisibility(GONE);
            } else {
                rb.setText(titles[i]);
            }
        }
    }

    /**
     * Checks button value and takes it as the unchanged value.
     */
    public void setValue(int value) {
        // value must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException before the
        // baseline is touched.
        mGroup.check(RADIOS[value]);
        oldValue = value;
    }

    public int getValue() {
        int checked = mGroup.getCheckedRadioButtonId();
        for (int i = 0; i < RADIOS.length; i++) {
            if (RADIOS[i] == checked) {
                return i;
            }
        }
        // Reached when no button is checked.
        return -1;
    }

    public boolean haveChange() {
        // Before any setValue the baseline is -1, so any checked button counts as a change.
        return getValue() != oldValue;
    }
}
