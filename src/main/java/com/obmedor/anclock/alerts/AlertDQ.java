/*
 * Edits a greeting alert. Its repeat dialog offers only daily, weekly and monthly. Outside detail
 * mode, setAlertBook adds time, repeat, remark, music and vibrate rows, with no date row. Unlike
 * the one-time types, it presets no loop type for a new alert.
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

public class AlertDQ extends AlertBase {

	public AlertDQ() {
		super(BasePanel.AlertType.AT_GREETING);
	}

	@Override
	protected int getAlertData(ContentValues cv) {
		// A non-zero base code passes through unchanged; otherwise 0.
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
		// The loop dialog limits the repeat choices to daily, weekly and monthly. Other ids go to the
		// base class.
		case LOOP_DIALOG_ID:
			BasePanel.LoopType[] types = new BasePanel.LoopType[] { 
					BasePanel.LoopType.LT_BY_DAY,
					BasePanel.LoopType.LT_BY_WEEK,
					BasePanel.LoopType.LT_BY_MONTH
			};
			dialog = dlgLoopType.getLoopDialog(types);
			break;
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
		super.setAlertBook();
		// Rows are created only when still null, so rebuilding after leaving detail mode reuses
		// them; the repeat row starts with the current title from dlgLoopType.
		if (iPageStatus != IS_DETAIL_ALERT) {
			if (mRemark == null) {
				mRemark = SelectMoreView
						.createView(this, SelectMoreView.MoreType.SM_REMARK,
								this, this.getString(R.string.no_data_remark));
			}
			if (mLoopType == null) {
				mLoopType = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_REPEAT, this,
						dlgLoopType.getLtTitle());
			}
			// The music row shows the default alarm ringtone's title, or "no music" when none is
			// set.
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
			this.createTime(mAlertEditItems);
			mAlertEditItems.addView(mLoopType);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			this.createVibrate(mAlertEditItems);
		}
		if (iPageStatus != IS_NEW_ALERT) {
			// query may return null; a cursor that is not null is closed immediately.
			Cursor c = this.query();
			if (c != null)
				c.close();
		}
	}

}
