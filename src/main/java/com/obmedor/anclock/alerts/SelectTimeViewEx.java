/*
 * Picks a time of day with hour and minute steppers, and adds a rest check box that replaces the
 * time with a rest label. Checking the box hides the separator and both stepper rows, and getValue
 * then returns "". Unchecking the box restores the baseline time from setValue, or 08:00 if there
 * is none. haveChange compares that baseline with getValue.
 */
package com.obmedor.anclock.alerts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmedor.anclock.R;

public class SelectTimeViewEx extends LinearLayout implements View.OnClickListener {

    private TextView mHour, mMinute, mTimeSep;
    /**
     * Rows that hold the plus and minus buttons; they are hidden together while rest is checked.
     */
    private LinearLayout ll_adds, ll_decs;
    /**
     * Baseline from setValue, with "" for a rest day. It is also the time restored when rest is
     * unchecked.
     */
    private String oldTime;
    private CheckBox mCheckRest;

    public SelectTimeViewEx(Context context) {
        super(context);
    }

    public SelectTimeViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectTimeViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHour = (TextView) findViewById(R.id.hour_value);
        mMinute = (TextView) findViewById(R.id.minute_value);
        mTimeSep = (TextView) findViewById(R.id.time_flag);
        Button bt;
        bt = (Button) findViewById(R.id.hour_add);
        bt.setOnClickListener(this);
        bt.setTag(mHour);
        bt = (Button) findViewById(R.id.minute_add);
        bt.setOnClickListener(this);
        bt.setTag(mMinute);
        bt = (Button) findViewById(R.id.hour_dec);
        bt.setOnClickListener(this);
        bt.setTag(mHour);
        bt = (Button) findViewById(R.id.minute_dec);
        bt.setOnClickListener(this);
        bt.setTag(mMinute);
        ll_adds = (LinearLayout) findViewById(R.id.adds);
        ll_decs = (LinearLayout) findViewById(R.id.decs);
        mCheckRest = (CheckBox) findViewById(R.id.check_rest);
        // This is a click listener, not a checked-change listener, so setChecked in setValue does
        // not trigger it. That is why setValue sets the same texts and visibility itself.
        mCheckRest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when this runs, so isChecked gives the new state.
                CheckBox cb = (CheckBox) v;
                boolean check = cb.isChecked();
                if (check) {
                    mHour.setText(R.string.rest);
                    mMinute.setText("");
                } else {
                    // With a rest-day or unset baseline, unchecking starts from 08:00. Otherwise
                    // the baseline's hour and minute return, and any stepper edits made before
                    // rest was checked are lost.
                    if (TextUtils.isEmpty(oldTime)) {
                        mHour.setText("08");
                        mMinute.setText("00");
                    } else {
                        String[] array = oldTime.split(":");
                        mHour.setText(array[0]);
                        mMinute.setText(array[1]);
                    }
                }
                // Hiding the steppers means onClick never parses the rest label as a number.
                mTimeSep.setVisibility(check ? View.GONE : View.VISIBLE);
                ll_adds.setVisibility(check ? View.GONE : View.VISIBLE);
                ll_decs.setVisibility(check ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Same stepping as the plain time view: -1 marks an unknown id, hour 00 minus one becomes
        // "23", and minute 59 plus one becomes "00".
        int value = -1;
        TextView tv = (TextView) v.getTag();
        if (tv != null) {
            String txt = tv.getText().toString();
            switch (id) {
                case R.id.hour_add:
                    value = Integer.valueOf(txt) + 1;
                    if (value > 23) {
                        value = 0;
                    }
                    break;
                case R.id.minute_add:
                    value = Integer.valueOf(txt) + 1;
                    if (value > 59) {
                        value = 0;
                    }
                    break;
                case R.id.hour_dec:
                    value = Integer.valueOf(txt) - 1;
                    if (value < 0) {
                        value = 23;
                    }
                    break;
                case R.id.minute_dec:
                    value = Integer.valueOf(txt) - 1;
                    if (value < 0) {
                        value = 59;
                    }
                    break;
            }
            if (value != -1) {
                if (value < 10) {
                    tv.setText("0" + String.valueOf(value));
                } else {
                    tv.setText(String.valueOf(value));
                }
            }
        }
    }

    public String getValue() {
        String ret;
        // Returns "" for a rest day whatever the hidden fields hold; otherwise it returns HH:mm:00
        // built from the two fields.
        if (mCheckRest.isChecked()) {
            ret = "";
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append(mHour.getText()).append(":").append(mMinute.getText()).append(":00");
            ret = buf.toString();
        }
        return ret;
    }

    /**
     * An empty or null time means a rest day and checks the box. oldTime keeps the argument as
     * given, with "" for null, which getValue also returns for a rest day.
     */
    public void setValue(String time) {
        oldTime = time == null ? "" : time;
        if (TextUtils.isEmpty(time)) {
            mCheckRest.setChecked(true);
            mTimeSep.setVisibility(View.GONE);
            ll_adds.setVisibility(View.GONE);
            ll_decs.setVisibility(View.GONE);
            mHour.setText(R.string.rest);
            mMinute.setText("");
        } else {
            mCheckRest.setChecked(false);
            // A non-empty time needs at least one colon, or array[1] throws.
            String[] array = time.split(":");
            mHour.setText(array[0]);
            mMinute.setText(array[1]);
            mTimeSep.setVisibility(View.VISIBLE);
            ll_adds.setVisibility(View.VISIBLE);
            ll_decs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * oldTime is null until setValue is called, and then this throws NullPointerException. A
     * baseline without seconds always counts as changed.
     */
    public boolean haveChange() {
        return !oldTime.equals(getValue());
    }

    /**
     * Uses GONE, so an empty or null title takes no space in the layout.
     */
    public void setTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }
}
