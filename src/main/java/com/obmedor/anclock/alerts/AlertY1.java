/*
 * Builds the edit page for a yearly alert. A new alert is preset to LT_BY_YEAR with parameter 0.
 * Unless the page is detail-only, the date, time, repeat, remark, music and vibrate rows are added
 * in that order. The repeat row ignores taps, and it is refreshed from dlgLoopType's title
 * whenever the date changes. Other clicks, dialogs and data collection go to AlertBase.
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

public class AlertY1 extends AlertBase {

	public AlertY1() {
		super(BasePanel.AlertType.AT_YEARLY);
	}

	@Override
	protected int getAlertData(ContentValues alertBook) {
		int ret = 0;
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
		return super.onCreateDialog(id);
	}

	@Override
	public void firstClick(SelectMoreView selectView) {
		// Taps on the repeat row are dropped, so the user cannot open a loop dialog. The loop is
		// changed only by the preset and by date changes.
		if (!selectView.equals(mLoopType)) {
			super.firstClick(selectView);
		}
	}

	@Override
	public void onDateChange(CharSequence desc) {

		// The new date text is stored in iStartDate, and the repeat row is relabelled from
		// getLtTitle() with the true flag. This assumes mLoopType exists, which only an editable
		// page creates.
		this.iStartDate = desc;
		mLoopType.setValue(dlgLoopType.getLtTitle(), true);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void setAlertBook() {

		if (iPageStatus == IS_NEW_ALERT) {
			// Parameter 0 is passed with the yearly type. No positive-parameter check runs in
			// getAlertData here, unlike the weekly pages.
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_YEAR, 0, false);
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

			if (mDate == null) {
				mDate = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_DATE, this,
						getString(R.string.no_data_date));
			}

			// The date row is added first, because the repeat label follows it through
			// onDateChange.
			mAlertEditItems.addView(mDate);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mLoopType);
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
