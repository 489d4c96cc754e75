/*
 * Edits a one-time ring alert. For a new alert, setAlertBook presets the loop type to LT_ONE
 * before the base class builds the page. Outside detail mode it then adds date, time, remark,
 * music and vibrate rows, with no repeat row, while saving and dialogs stay with the base class.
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

public class AlertDCLZ extends AlertBase {

	public AlertDCLZ() {
		super(BasePanel.AlertType.AT_RING_ONE);
	}

	@Override
	protected int getAlertData(ContentValues cv) {
		// Any non-zero base code is returned unchanged; otherwise 0.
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
		// The preset has to come before super.setAlertBook so the base class builds the page with
		// it; only new alerts are preset.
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
			// With no default alarm ringtone the music row reads "no music"; otherwise it shows
			// that ringtone's title.
			if (mMusic == null) {
				Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					mMusic = SelectMoreView.createView(this,
							SelectMoreView.MoreType.SM_MUSIC, this,
							"no music");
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
			// query may return null, so only a real cursor is closed.
			Cursor c = this.query();
			if (c != null)
				c.close();
		}
	}

}
