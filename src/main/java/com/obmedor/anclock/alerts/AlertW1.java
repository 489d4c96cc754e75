/*
 * Builds the edit page for a weekly alert on top of AlertBase. For a new alert, setAlertBook
 * presets a by-week loop before running the base setup. Unless the page only shows details, it
 * then adds the time, repeat, remark, music and vibrate rows in that order. Tapping the repeat row
 * opens the week dialog, and getAlertData rejects a loop parameter that is not positive.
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

public class AlertW1 extends AlertBase {

	public AlertW1() {
		super(BasePanel.AlertType.AT_WEEKLY);
	}

	@Override
	protected int getAlertData(ContentValues alertBook) {
		int ret = 0;
		// A loop parameter of zero or below returns 11 without asking the base. A new alert is
		// preset with parameter 0, so if getLoopParam still reports 0 at save time, the result is
		// 11.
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
		return super.onCreateDialog(id);
	}

	@Override
	public void firstClick(SelectMoreView selectView) {
		if (selectView.equals(mLoopType)) {
			// The week dialog is built by the base class, and this class does not intercept it.
			showDialog(LOOP_WEEK_DIALOG_ID);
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

		// The preset must come before the repeat row is created, because that row's label is read
		// from dlgLoopType.getLtTitle().
		if (iPageStatus == IS_NEW_ALERT) {
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_WEEK, 0, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {

			// Rows are created only while still null, so views from an earlier call are reused.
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
				// If no default alarm ringtone is set, the music row uses the literal "no music".
				// Otherwise it shows that ringtone's title.
				if (defaultRingtoneUri == null) {
					mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC, this,"no music");
				} else {
					mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC, this, RingtoneManager.getRingtone(this, defaultRingtoneUri).getTitle(this)
							);
				}	
			}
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
