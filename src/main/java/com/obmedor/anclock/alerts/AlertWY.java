/*
 * Builds the edit page for a monthly utility alert. A new alert is preset to LT_BY_MONTH with
 * parameter 8 before the base setup runs. The editable layout puts the repeat row first, then the
 * time, days-before, remark, music and vibrate rows. A request for the generic loop dialog is
 * redirected to the day-of-month dialog, and every other id and click is passed to the base
 * unchanged.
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

public class AlertWY extends AlertBase {

	public AlertWY() {
		super(BasePanel.AlertType.AT_UTILITY);
	}

	@Override
	protected int getAlertData(ContentValues alertBook) {
		int ret = 0;
		// This class adds no fields of its own, so the base's result is returned as it is, with 0
		// meaning success.
		ret = super.getAlertData(alertBook);
		if (ret != 0) {
			return ret;
		}
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only LOOP_DIALOG_ID is rewritten. Every other id reaches super.onCreateDialog unchanged.
		switch (id) {
		// The loop dialog is remapped to the day-of-month dialog, which the base builds.
		case LOOP_DIALOG_ID: {
			id = LOOP_DAY_OF_MONTH_DIALOG_ID;

			break;
		}

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void firstClick(SelectMoreView selectView) {
		super.firstClick(selectView);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void setAlertBook() {

		if (iPageStatus == IS_NEW_ALERT) {
			// The same month preset (parameter 8) is used by the credit-card alert page.
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_MONTH, 8, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {

			// The days-before row starts with the "not before" label until the user picks a lead
			// time.
			if (mBeforeDays == null) {
				mBeforeDays = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_BEFORE_DAYS,this,
						getString(R.string.not_before));
			}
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

			// The repeat row is placed above the time row here, unlike the weekly pages where time
			// comes first.
			mAlertEditItems.addView(mLoopType);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mBeforeDays);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}

		if (iPageStatus != IS_NEW_ALERT) {
			Cursor c = query();
			if (c != null) {
				c.close();
			}
		}
	}
}
