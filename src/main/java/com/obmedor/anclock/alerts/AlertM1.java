/*
 * Alert edit screen for BasePanel.AlertType.AT_MONTHLY, built on AlertBase. setAlertBook seeds a
 * new alert with the LT_BY_MONTH loop, then adds the time row and the repeat, remark and ringtone
 * rows, plus the vibrate control, when not in detail mode. Tapping the repeat row opens the base
 * class's day-of-month dialog. getAlertData refuses to save with code 11 until that loop parameter
 * is positive.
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

public class AlertM1 extends AlertBase {
	
	public AlertM1() {
		super(BasePanel.AlertType.AT_MONTHLY);
	}
	
	protected int getAlertData(ContentValues cv) {
		int rt;
		// The base getAlertData is skipped when 11 is returned, so cv stays as passed; any
		// non-zero base code is passed back unchanged.
		if(dlgLoopType.getLoopParam()<=0){
			rt = 11;//请选择重复周期
		}
		else{
			rt = super.getAlertData(cv);
			if(rt != 0){
				return rt;
			}
			rt = 0;
		}
    	return rt;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rt = null;
		switch(id){
		default:
			rt = super.onCreateDialog(id);
		break;
		}
		return rt;
	}

	@Override
	public void firstClick(SelectMoreView mv) {
		if(mv.equals(mLoopType)){
    		// The day-of-month dialog has no case in this class, so the base onCreateDialog builds that dialog.
    		showDialog(LOOP_DAY_OF_MONTH_DIALOG_ID);    			
    	}else{
    		super.firstClick(mv);
    	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void setAlertBook() {
		if(iPageStatus==IS_NEW_ALERT){
			// Set before super.setAlertBook so the base builds its rows with the monthly loop
			// type; existing alerts keep their stored loop.
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_MONTH, 0, false);
		}
		super.setAlertBook();
		if(iPageStatus!=IS_DETAIL_ALERT){
			if(mRemark==null){
				mRemark = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REMARK, this, getString(R.string.no_data_remark));
			}
			// The row title comes from the current loop setting, so it reflects the value seeded
			// above for a new alert.
			if(mLoopType==null){
				mLoopType = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REPEAT, this, dlgLoopType.getLtTitle());
			}
			if(mMusic==null){
				Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC, this, "no music");
				} else {
					// 获得默认的闹钟铃声
					Ringtone ringtone = RingtoneManager.getRingtone(this, alert);
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC, this, ringtone.getTitle(this));					
				}
			}						
			// The time row comes before the repeat row, so the order of these calls is the
			// on-screen order.
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mLoopType);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if(iPageStatus!=IS_NEW_ALERT){
			// No column is read from this cursor here; it is only closed.
			Cursor c = query();
			if (c != null) {
				c.close();
			}
		}
	}
}
