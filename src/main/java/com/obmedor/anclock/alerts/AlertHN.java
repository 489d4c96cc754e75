/*
 * Edits a conference alert. For a new alert the loop type is set to LT_ONE before the base class
 * builds the page. Outside detail mode, date, time, days-before, remark, music and vibrate rows
 * follow in that order. Saving and dialogs go through the base class unchanged.
 */
package com.obmedor.anclock.alerts;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

public class AlertHN extends AlertBase {

	public AlertHN() {
		super(BasePanel.AlertType.AT_CONFERENCE);
	}

	@Override
	protected int getAlertData(ContentValues cv) {
		// Returns the base code when it is non-zero and 0 otherwise.
		int err = super.getAlertData(cv);
		if (err != 0)
			return err;
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void firstClick(SelectMoreView mv) {
		super.firstClick(mv);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void setAlertBook() {
		// The preset must come before super.setAlertBook so the base class builds the page with
		// LT_ONE; only new alerts are preset.
		if (iPageStatus == IS_NEW_ALERT) {
			dlgLoopType.setValue(BasePanel.LoopType.LT_ONE, 0, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {
			// The days-before row starts with the not_before string and, like the other rows, is
			// created only when still null.
			if (mBeforeDays == null) {
				mBeforeDays = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_BEFORE_DAYS, this,this.getString(R.string.not_before));
			}
			if (mRemark == null) {
				mRemark = SelectMoreView
						.createView(this, SelectMoreView.MoreType.SM_REMARK,
								this, this.getString(R.string.no_data_remark));
			}
			// Without a default alarm ringtone the music row reads "no music"; otherwise it shows
			// the ringtone's title.
			if (mMusic == null) {
				Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					mMusic = SelectMoreView.createView(this,
							SelectMoreView.MoreType.SM_MUSIC, this, "no music");
				} else {
					mMusic = SelectMoreView.createView(this,
							SelectMoreView.MoreType.SM_MUSIC, this,
							RingtoneManager.getRingtone(this, alert).getTitle(
									this));
				}
			}
			if (mDate == null) {
				mDate = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_DATE, this,
						this.getString(R.string.no_data_date));
			}
			mAlertEditItems.addView(mDate);
			this.createTime(mAlertEditItems);
			mAlertEditItems.addView(mBeforeDays);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			this.createVibrate(mAlertEditItems);
		}
		if (iPageStatus != IS_NEW_ALERT) {
			// query may return null; only a cursor that is not null is closed.
			Cursor c = this.query();
			if (c != null)
				c.close();
		}
	}

}
