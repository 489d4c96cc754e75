/*
 * Edits a custom alert with the widest set of repeat choices. setAlertBook lets the base class
 * build the page, then outside detail mode adds date, time, repeat, remark, music and vibrate
 * rows. onCreateDialog supplies the seven-choice loop dialog, and onDateChange keeps the repeat
 * label in step with the date for yearly repeats.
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

public class AlertCustom extends AlertBase{

	public AlertCustom() {
		super(BasePanel.AlertType.AT_CUSTOM);
	}
	@Override
	protected int getAlertData(ContentValues cv) {
		int err=super.getAlertData(cv);
		if(err!=0) return err;
		
		return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		// The loop dialog offers all seven repeat choices. Every other id goes to the base class.
		case LOOP_DIALOG_ID:
			BasePanel.LoopType[] types = new BasePanel.LoopType[]{
					BasePanel.LoopType.LT_ONE,
					BasePanel.LoopType.LT_BY_DAY,
					BasePanel.LoopType.LT_BY_WEEK,
					BasePanel.LoopType.LT_BY_MONTH,
					BasePanel.LoopType.LT_BY_YEAR,
					BasePanel.LoopType.LT_WORK_DAY,
					BasePanel.LoopType.LT_CUSTOM_WEEK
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
	public void onDateChange(CharSequence txt){
		if(dlgLoopType.getLoopType() == BasePanel.LoopType.LT_BY_YEAR){
			iStartDate = txt;
			mLoopType.setValue(dlgLoopType.getLtTitle(), false);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void setAlertBook() {
		// Rows are created only when still null, so rebuilding after leaving detail mode reuses
		// them. The music row shows the default alarm ringtone's title, or "no music" if there is
		// none.
		super.setAlertBook();
		if(iPageStatus != IS_DETAIL_ALERT){
			if(mRemark == null){
				mRemark = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_REMARK, this,
						this.getString(R.string.no_data_remark));
			}
			if(mLoopType == null ){
				mLoopType = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_REPEAT, this,
						dlgLoopType.getLtTitle());
			}
			if(mMusic == null){
				Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
				if(alert == null){
					mMusic = SelectMoreView.createView(this,
							SelectMoreView.MoreType.SM_MUSIC, this,"no music");
				}else{
					mMusic = SelectMoreView.createView(this,
							SelectMoreView.MoreType.SM_MUSIC, this,RingtoneManager.getRingtone(this, alert).getTitle(this));
				}
			}
			if(mDate == null){
				mDate = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_DATE, this,this.getString(R.string.no_data_date));
			}
			mAlertEditItems.addView(mDate);
			this.createTime(mAlertEditItems);
			mAlertEditItems.addView(mLoopType);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			this.createVibrate(mAlertEditItems);
		}
		if(iPageStatus != IS_NEW_ALERT){
			// query may return null; a cursor that is not null is closed right away.
			Cursor c = this.query();
			if(c!=null) c.close();
		}
	}

}
