/*
 * Builds the edit page for an alert that repeats every N weeks. For a new alert, setAlertBook
 * presets LT_N_WEEKS with parameter 1, then lays out the date, time, repeat, remark, music and
 * vibrate rows. Tapping the repeat row asks for LOOP_N_WEEK_DIALOG_ID, and onCreateDialog serves
 * that id from dlgLoopType.getNofWeekDialog(). getAlertData stops with 11 when the loop parameter
 * is not positive.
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

public class AlertW2 extends AlertBase {
	/**
	 * This id is checked before the call is passed to the base, so a base dialog with the same id
	 * would never be reached from here.
	 */
	final private int LOOP_N_WEEK_DIALOG_ID = 100;

	public AlertW2() {
		super(BasePanel.AlertType.AT_INTERVAL);
	}

	@Override
	protected int getAlertData(ContentValues alertBook) {
		int ret = 0;
		// The preset parameter of 1 passes this check. A parameter of 0 or below returns 11, and
		// the base never collects values.
		if (dlgLoopType.getLoopParam() <= 0) {
			ret = 11;
		} else {
			ret = super.getAlertData(alertBook);
			if (ret != 0) {
				return ret;
			}
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (LOOP_N_WEEK_DIALOG_ID == id) {
			return dlgLoopType.getNofWeekDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void firstClick(SelectMoreView selectView) {
		if (selectView.equals(mLoopType)) {
			showDialog(LOOP_N_WEEK_DIALOG_ID);
		} else {
			super.firstClick(selectView);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	/**
	 * 设定间隔周提醒
	 */
	@Override
	protected void setAlertBook() {

		if (iPageStatus == IS_NEW_ALERT) {
			// The preset runs before super.setAlertBook and before the repeat row reads
			// getLtTitle(), so a new alert's row shows the N-weeks title.
			dlgLoopType.setValue(BasePanel.LoopType.LT_N_WEEKS, 1, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {

			if (mRemark == null) {
				mRemark = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_REMARK,this,
						getString(R.string.no_data_remark));
			}
			if (mLoopType == null) {
				mLoopType = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_REPEAT,this,
						dlgLoopType.getLtTitle());
			}
			if (mMusic == null) {
				Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
						this, RingtoneManager.TYPE_ALARM);
				if (defaultRingtoneUri == null) {
					mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC, this,"no music");
				} else {
					mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC, this, RingtoneManager.getRingtone(this, defaultRingtoneUri).getTitle(this)
							);
				}	
			}
			// The date row is created lazily like the others and is added first, above the time.
			if (mDate == null) {
				mDate = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_DATE, this,
						getString(R.string.no_data_date));
			}
			mAlertEditItems.addView(mDate);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mLoopType);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}

		// Any page other than a new alert opens the record cursor and closes it right away when it
		// is non-null.
		if (iPageStatus != IS_NEW_ALERT) {
			Cursor c = query();
			if (c != null) {
				c.close();
			}
		}
	}
}
