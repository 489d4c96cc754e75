package com.obmedor.anclock.alerts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlertTextView extends TextView {
	private CharSequence oldValue = null;
	

	public AlertTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlertTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlertTextView(Context context) {
		super(context);
	}

	/**
	 * Records s as the baseline, so only later setText calls count as changes.
	 */
	public final void setValue(CharSequence s) {
		setText(s);
		oldValue = s;
	}
	public boolean haveChange(){
		// With a null baseline, any non-empty text is a change. Otherwise the texts are compared,
		// whatever styling the shown one carries.
		return oldValue==null ? !TextUtils.isEmpty(getText()) : !oldValue.toString().equals(getText().toString());
	}

}
