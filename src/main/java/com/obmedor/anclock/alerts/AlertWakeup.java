/*
 * Builds the edit page for a wake-up alarm. Unlike its sibling pages, setAlertBook sets no default
 * loop for a new alert, so the repeat row shows whatever dlgLoopType holds after the base setup.
 * Tapping the repeat row opens a loop list limited to one-time, daily, work-day and custom-week
 * choices. The custom-week dialog is also served here. All other dialogs, clicks and data
 * collection go to AlertBase.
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

public class AlertWakeup extends AlertBase {

	public AlertWakeup() {
		super(BasePanel.AlertType.AT_WAKEUP);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOOP_DIALOG_ID: {
			// Only these four loop types are offered. Adding or removing one here changes what the
			// user can pick for a wake-up alarm.
			BasePanel.LoopType loops[] = { 
					BasePanel.LoopType.LT_ONE,
					BasePanel.LoopType.LT_BY_DAY, 
					BasePanel.LoopType.LT_WORK_DAY,
					BasePanel.LoopType.LT_CUSTOM_WEEK
			};
			// The dialog is built from the array above, so the order of the array is the order of
			// the list.
			return dlgLoopType.getLoopDialog(loops);
		}
		// The custom-week dialog comes from dlgLoopType.getCustomDialog and is handled here rather than in the
		// base.
		case LOOP_CUSTOM_DIALOG_ID: {
			return dlgLoopType.getCustomDialog();
		}
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void firstClick(SelectMoreView selectView) {
		if (selectView.equals(mLoopType)) {
			// Opens the restricted loop list built above.
			showDialog(LOOP_DIALOG_ID);
		} else {
			super.firstClick(selectView);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void setAlertBook() {

		// No loop preset runs before the base setup, so a new alarm keeps dlgLoopType's existing
		// value.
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
			if (mDate == null) {
				mDate = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_DATE, this,
						getString(R.string.no_data_date));
			}
			// The layout puts date and time first, then remark, music and vibrate, and puts the
			// repeat row last.
			mAlertEditItems.addView(mDate);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
			mAlertEditItems.addView(mLoopType);
		}

		if (iPageStatus != IS_NEW_ALERT) {
			Cursor c = query();
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	protected int getAlertData(ContentValues alertBook) {
		int ret = 0;
		// Any non-zero base result is passed through, and 0 is returned only when the base reports
		// success.
		ret = super.getAlertData(alertBook);
		if (ret != 0) {
			return ret;
		}
		return 0;
	}
}
