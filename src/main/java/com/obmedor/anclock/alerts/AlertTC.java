/*
 * Alert edit screen for BasePanel.AlertType.AT_COUNTRY, built on AlertBase. A new alert is seeded
 * with the one-time LT_ONE loop before the base builds its rows. Outside detail mode, the date,
 * time, remark and ringtone rows and the vibrate control are appended in that order. Saving,
 * dialogs and clicks are left to the base class.
 */
package com.obmedor.anclock.alerts;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

public class AlertTC extends AlertBase {

	public AlertTC() {
		super(BasePanel.AlertType.AT_COUNTRY);
	}

	@Override
	protected int getAlertData(ContentValues cv) {
		// Any non-zero base code, including a negative one, is returned as is; otherwise the
		// result is 0.
		int rt = super.getAlertData(cv);
		if (rt != 0) {
			return rt;
		}
		rt = 0;
		return rt;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rt = null;
		switch (id) {
		default:
			rt = super.onCreateDialog(id);
			break;
		}
		return rt;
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
		// Set before super.setAlertBook so the base sees the one-time loop; existing alerts keep
		// their stored loop.
		if (iPageStatus == IS_NEW_ALERT) {
			dlgLoopType.setValue(BasePanel.LoopType.LT_ONE, 0, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {
			if (mRemark == null) {
				mRemark = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REMARK,
						this, getString(R.string.no_data_remark));
			}
			if (mMusic == null) {
				// Null when no default alarm ringtone is set, in which case the row shows "no
				// music".
				Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC,
							this, "no music");
				} else {
					// 获得默认的闹钟铃声
					Ringtone ringtone = RingtoneManager.getRingtone(this, alert);
					mMusic = SelectMoreView
							.createView(this, SelectMoreView.MoreType.SM_MUSIC, this,
									ringtone.getTitle(this));
				}
			}
			if (mDate == null) {
				mDate = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_DATE, this,
						getString(R.string.no_data_date));
			}
			// Views are added in this order, so the date row sits above the time row.
			mAlertEditItems.addView(mDate);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if (iPageStatus != IS_NEW_ALERT) {
			// No column is read from this cursor here; it is only closed.
			Cursor c = query();
			if (c != null) {
				c.close();
			}
		}
	}
}
