/*
 * Lets the user pick a time of day with plus and minus buttons for the hour and the minute, and
 * reports it as an HH:mm:00 string. Each button carries the TextView it changes as its tag, so one
 * onClick serves all four buttons. setValue records the starting time, and haveChange compares it
 * with getValue.
 */
package com.obmedor.anclock.alerts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmedor.anclock.R;

public class SelectTimeView extends LinearLayout implements View.OnClickListener {

    private TextView mHour, mMinute;
    private String oldTime;

    public SelectTimeView(Context context) {
        super(context);
    }

    public SelectTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHour = (TextView) findViewById(R.id.hour_value);
        mMinute = (TextView) findViewById(R.id.minute_value);
        Button bt;
        bt = (Button) findViewById(R.id.hour_add);
        bt.setOnClickListener(this);
        // The tag tells onClick which field to change, and the button id tells it the direction.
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

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // -1 marks an unknown button id and leaves the text unchanged.
        int value = -1;
        TextView tv = (TextView) v.getTag();
        if (tv != null) {
            String txt = tv.getText().toString();
            switch (id) {
                case R.id.hour_add:
                    // Values wrap around: hour 23 plus one gives 0, shown as "00", and minute 00
                    // minus one gives 59. Text that is not a number makes Integer.valueOf throw
                    // NumberFormatException.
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
        StringBuffer buf = new StringBuffer();
        buf.append(mHour.getText()).append(":").append(mMinute.getText()).append(":00");
        return buf.toString();
    }

    /**
     * Expects at least "HH:mm"; without a colon, array[1] throws. Before inflation mHour is null
     * and the call is ignored, including the baseline.
     */
    public void setValue(String time) {
        if (mHour != null) {
            oldTime = time;
            String[] array = time.split(":");
            mHour.setText(array[0]);
            mMinute.setText(array[1]);
        }
    }

    /**
     * getValue always ends in ":00", so only a baseline given as HH:mm:00 can compare equal.
     * oldTime is null until setValue runs after inflation.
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
