/*
 * Shows one field of an alert form as a text value with a tip icon and an optional edit button.
 * createView inflates the alert_more layout and sets the icon and button from the MoreType. A
 * click on the text, the icon or the button goes to the ClickEvent's firstClick. getEditDialog
 * builds a date picker for SM_DATE and a text-entry dialog for every other type, and both write
 * the result back into the shown text. setValue with init true records a baseline, and haveChange
 * compares getValue against it.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmedor.anclock.R;

import java.util.Calendar;

public class SelectMoreView extends LinearLayout implements View.OnClickListener {
    /**
     * Callbacks to the owner: firstClick runs on any click of the text, icon or button, and
     * onDateChange runs with the formatted yyyy-MM-dd text after a date is picked in the SM_DATE
     * dialog.
     */
    public static interface ClickEvent {
        public void firstClick(SelectMoreView view);

        public void onDateChange(CharSequence dd);
    }

    public static enum MoreType {
        SM_REMARK, SM_TITLE, SM_MUSIC, SM_BEFORE_DAYS, SM_REPEAT_WEEK, SM_SNOOZE, SM_RINGTIME,
        SM_SPECIAL, SM_QINYOU, SM_BANK, SM_LOANTYPE, SM_FIRST, SM_SECOND, SM_DAY1, SM_DAY2,
        SM_DAY3, SM_DAY4, SM_STATEDATE, SM_WEEKLY, SM_MONTHLY, SM_REPEAT, SM_DATE, SM_REPEAT_EX,
        SM_NEED_DAYS,
    }

    private TextView mValue;
    private ImageView mTipInfo;
    private Button mBtEdit;
    private MoreType mType;
    /**
     * Baseline text, recorded only by setValue with init true, and null until then.
     */
    private CharSequence oldValue;
    /**
     * Created by the first SM_DATE dialog and reused by later ones.
     */
    private DatePickerDialog.OnDateSetListener mDateListener = null;
    /**
     * May be null, in which case onClick does nothing. It must be set before a date is picked,
     * because the date listener calls it without a check.
     */
    private ClickEvent event;

    public SelectMoreView(Context context) {
        super(context);
    }

    public SelectMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs once the layout's children exist, so createView can use mTipInfo and mBtEdit as soon as
     * inflation returns.
     */
    @Override
    public void onFinishInflate() {
        mValue = (TextView) findViewById(R.id.edit_content);
        mTipInfo = (ImageView) findViewById(R.id.edit_tip);
        mBtEdit = (Button) findViewById(R.id.edit_bt);
        mBtEdit.setOnClickListener(this);
        mTipInfo.setOnClickListener(this);
        mValue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (event != null) {
            event.firstClick(this);
        }
    }

    /**
     * An empty sample leaves the shown text as it is. With init true it still resets the baseline
     * to "", so haveChange then compares against an empty string.
     */
    public void setValue(CharSequence sample, boolean init) {
        if (!TextUtils.isEmpty(sample)) {
            mValue.setText(sample);
            if (init) {
                oldValue = sample;
            }
        } else if (init) {
            oldValue = "";
        }
    }

    /**
     * oldValue is set only by setValue with init true. Call that first, or this throws
     * NullPointerException. The texts are compared, whatever styling the shown one carries.
     */
    public boolean haveChange() {
        CharSequence newValue = getValue();
        return !oldValue.toString().equals(newValue.toString());
    }

    /**
     * Returns "" while mValue is unset, before inflation has finished; otherwise it returns the
     * TextView's live CharSequence.
     */
    public CharSequence getValue() {
        try {
            if (mValue != null) {
                return mValue.getText();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Builds the view with the three-argument form, then sets a non-empty value as the baseline
     * and makes the view fill its parent with a 10-pixel bottom margin. An empty value sets no
     * baseline, so haveChange needs a later setValue with init true.
     */
    public static SelectMoreView createView(Context context, MoreType type, ClickEvent event,
            CharSequence value) {
        SelectMoreView mv = createView(context, type, event);
        if (!TextUtils.isEmpty(value)) {
            mv.setValue(value, true);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.bottomMargin = 10;
        mv.setLayoutParams(params);
        return mv;
    }

    public static SelectMoreView createView(Context context, MoreType type, ClickEvent event) {
        // This cast needs the alert_more layout's root to be a SelectMoreView. Inflating runs
        // onFinishInflate, so the child fields are ready for the code below.
        SelectMoreView mv = (SelectMoreView) View.inflate(context, R.layout.alert_more, null);
        mv.event = event;
        mv.mType = type;
        int tip_id = 0, bt_id = 0;
        // Only SM_REMARK, SM_TITLE and SM_MUSIC get a tip image, and only SM_MUSIC gets a visible
        // edit button. Every other listed type keeps the layout's own tip and button look.
        switch (type) {
            case SM_REMARK:
                tip_id = R.drawable.tip_content;
                break;
            case SM_MUSIC:
                tip_id = R.drawable.tip_music;
                bt_id = R.drawable.bt_music;
                break;
            case SM_TITLE:
                tip_id = R.drawable.tip_title;
                break;
            case SM_BEFORE_DAYS:
                tip_id = 0;
                break;
            case SM_REPEAT_WEEK:
                tip_id = 0;
                break;
            case SM_SNOOZE:
                tip_id = 0;
                break;
            case SM_RINGTIME:
                tip_id = 0;
                break;
            case SM_SPECIAL:
                tip_id = 0;
                break;
            case SM_QINYOU:
                tip_id = 0;
                break;
            case SM_BANK:
                tip_id = 0;
                break;
            case SM_LOANTYPE:
                tip_id = 0;
                break;
            case SM_FIRST:
                tip_id = 0;
                break;
            case SM_SECOND:
                tip_id = 0;
                break;
            case SM_DAY1:
                tip_id = 0;
                break;
            case SM_DAY2:
                tip_id = 0;
                break;
            case SM_DAY3:
                tip_id = 0;
                break;
            case SM_DAY4:
                tip_id = 0;
                break;
            case SM_STATEDATE:
                tip_id = 0;
                break;
            case SM_WEEKLY:
                tip_id = 0;
                break;
            case SM_MONTHLY:
                tip_id = 0;
                break;
            case SM_REPEAT:
                tip_id = 0;
                break;
            case SM_DATE:
                tip_id = 0;
                break;
            case SM_REPEAT_EX:
                tip_id = 0;
                break;
            case SM_NEED_DAYS:
                tip_id = 0;
                break;
            default:
                return null;
        }
        // A zero id means no image was chosen, so the layout's default stays.
        if (tip_id != 0) {
            mv.mTipInfo.setBackgroundResource(tip_id);
        }
        if (bt_id != 0) {
            mv.mBtEdit.setBackgroundResource(bt_id);
            mv.mBtEdit.setVisibility(VISIBLE);
        } else {
            mv.mTipInfo.setOnClickListener(mv);
        }
        return mv;
    }

    /**
     * Builds the dialog but does not show it; the caller must show it. The title is used only by
     * the text dialog.
     */
    public Dialog getEditDialog(int title) {
        final AlertDialog dialog;
        if (mType == MoreType.SM_DATE) {
            // the stored value has the form yyyy-MM-dd
            String[] ss = mValue.getText().toString().split("-");
            int year, month, day;
            // If the text does not split into three dash-separated parts, the picker opens on
            // today. Three parts that are not numbers make Integer.valueOf throw
            // NumberFormatException.
            if (ss != null && ss.length == 3) {
                year = Integer.valueOf(ss[0]);
                // Calendar and DatePickerDialog count months from 0, so a stored "03" becomes 2
                // here, and onDateSet adds the 1 back.
                month = Integer.valueOf(ss[1]) - 1;
                day = Integer.valueOf(ss[2]);
            } else {
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            if (mDateListener == null) {
                mDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(year);
                        // Pads the month and the day to two digits so the text matches the form
                        // parsed above. For example, monthOfYear 2 becomes 3 and is written "-03",
                        // and dayOfMonth 15 is written "-15".
                        monthOfYear++;
                        if (monthOfYear < 10) {
                            buf.append("-0");
                            buf.append(monthOfYear);
                        } else {
                            buf.append("-");
                            buf.append(monthOfYear);
                        }
                        if (dayOfMonth < 10) {
                            buf.append("-0");
                            buf.append(dayOfMonth);
                        } else {
                            buf.append("-");
                            buf.append(dayOfMonth);
                        }
                        // Shows the new date first, then tells the owner.
                        mValue.setText(buf);
                        event.onDateChange(buf);
                    }
                };
            }
            dialog = new DatePickerDialog(getContext(), mDateListener, year, month, day);
        } else {
            // The field starts with the current text. Only the OK button copies the edited text
            // back, so dismissing the dialog keeps the old value, and no ClickEvent callback fires
            // on this path.
            EditText et = new EditText(getContext());
            et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            dlg.setTitle(title);
            dlg.setView(et);
            et.setText(mValue.getText());
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mValue.setText(et.getText());
                }
            });
            dialog = dlg.create();
        }
        return dialog;
    }

}
