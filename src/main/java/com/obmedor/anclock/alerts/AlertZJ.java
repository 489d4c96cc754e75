/*
 * Rent reminder editor built on AlertBase with the rent alert type. It swaps the generic repeat
 * dialog for the day-of-month dialog. For a new alert it presets a monthly repeat on day 8. When
 * the page is not a detail view, it lays out the edit rows: repeat, time, days before, remark,
 * ringtone and vibrate.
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

/**
 *  租房提醒快捷
 */
public class AlertZJ extends AlertBase{
	
	public AlertZJ(){
		super(BasePanel.AlertType.AT_RENT);
	}
	protected int getAlertData(ContentValues data){
		int ret = super.getAlertData(data);
		if (ret != 0){
			return ret;
		}
		return 0;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	protected Dialog onCreateDialog(int id) {
		// the custom loop dialog is replaced by the day-of-month dialog
		switch(id){
		// Only the id is rewritten; building the dialog is still left to AlertBase.
		case LOOP_DIALOG_ID:
			id = LOOP_DAY_OF_MONTH_DIALOG_ID;
			break;
		};
		return super.onCreateDialog(id);
	}
	
	public void firstClick(SelectMoreView more){
		super.firstClick(more);
	}
	
	protected Dialog onCreateDialog(int id, Bundle args){
		return super.onCreateDialog(id, args);
	}
	
	protected void setAlertBook(){
		// Runs before super.setAlertBook() so the base setup already sees the monthly default;
		// false leaves the stored baseline untouched.
		if (iPageStatus == IS_NEW_ALERT){
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_MONTH, 8, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT){
			// Each row is created only while null, so calling this again reuses the same views
			// instead of building new ones.
			if (mBeforeDays == null){ mBeforeDays = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_BEFORE_DAYS, this, getString(R.string.not_before));}
			if (mRemark == null){ mRemark = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REMARK, this, getString(R.string.no_data_remark));}
			if (mLoopType == null){ mLoopType = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REPEAT, this, dlgLoopType.getLtTitle());}
			if (mMusic == null) {
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM);
				// With no default alarm ringtone set, the row shows a fixed label instead of a
				// ringtone title.
				if (uri == null) {
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC, this, "no music");
				} else {
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC, this,
							RingtoneManager.getRingtone(this, uri).getTitle(
									this));
				}
			}
			// The order of these calls fixes the row order on screen.
			mAlertEditItems.addView(mLoopType);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mBeforeDays);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if (iPageStatus != IS_NEW_ALERT){
			// The cursor is closed right away and its rows are never read.
			Cursor c = query();
			if (c != null){ c.close(); }
		}
	}
}
