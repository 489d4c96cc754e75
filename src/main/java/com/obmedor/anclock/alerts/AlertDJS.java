/*
 * Edits a countdown alert. For a new alert, setAlertBook sets the loop type to LT_ONE before the
 * base class builds the page. Outside detail mode it adds date, time, remark, music and vibrate
 * rows, created only if still null, and it adds no repeat row.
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

public class AlertDJS extends AlertBase {

	public AlertDJS() {
		super(BasePanel.AlertType.AT_COUNT_DONW);
	}

	@Override
	protected int getAlertData(ContentValues cv) {
		// Returns any non-zero base code as is and 0 otherwise.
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
		// Done before super.setAlertBook so the base class uses LT_ONE; existing alerts are not
		// preset here.
		if(iPageStatus == IS_NEW_ALERT){
			dlgLoopType.setValue(BasePanel.LoopType.LT_ONE, 0, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {
			if (mRemark == null) {
				mRemark = SelectMoreView
						.createView(this, SelectMoreView.MoreType.SM_REMARK,
								this, this.getString(R.string.no_data_remark));
			}
			// The music label falls back to "no music" when the system has no default alarm
			// ringtone.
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
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			this.createVibrate(mAlertEditItems);
		}
		if (iPageStatus != IS_NEW_ALERT) {
			// query may return null; a returned cursor is closed at once.
			Cursor c = this.query();
			if (c != null)
				c.close();
		}
	}

}
