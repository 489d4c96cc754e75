/*
 * Alert edit screen for BasePanel.AlertType.AT_CHIME, built on AlertBase. setAlertBook seeds a new
 * alert with the LT_INTEGER_HOUR loop before the base builds its rows. Outside detail mode it then
 * appends a repeat row, a ringtone row and the vibrate control. Tapping the repeat row goes
 * through firstClick, showDialog and onCreateDialog to reach the integer dialog of dlgLoopType.
 * getAlertData refuses to save until that dialog's loop parameter is positive.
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

public class AlertInt extends AlertBase {
	/**
	 * Local dialog id routed by firstClick to onCreateDialog; every other id falls through to the
	 * base class.
	 */
	private final int LOOP_INTEGER_DIALOG_ID = 100;
	
	public AlertInt() {
		super(BasePanel.AlertType.AT_CHIME);
	}
	
	protected int getAlertData(ContentValues cv) {
		int rt;
		// The base getAlertData is not called at all here, so cv is left as the caller passed it
		// when 11 is returned.
		if(dlgLoopType.getLoopParam()<=0){
			rt = 11;//请选择声音通知方式
		}
		else{
			// Any non-zero base code, including a negative one, is passed back unchanged.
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
		case LOOP_INTEGER_DIALOG_ID:
			rt = dlgLoopType.getIntegerDialog();
			break;
		default:
			rt = super.onCreateDialog(id);
		break;
		}
		return rt;
	}

	@Override
	public void firstClick(SelectMoreView mv) {
		if(mv.equals(mLoopType)){
    		showDialog(LOOP_INTEGER_DIALOG_ID);    			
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
			// Set before super.setAlertBook so the base sees the integer-hour loop type; only new
			// alerts are seeded, and existing ones keep their stored loop.
			dlgLoopType.setValue(BasePanel.LoopType.LT_INTEGER_HOUR, 0, false);
		}
		super.setAlertBook();
		if(iPageStatus!=IS_DETAIL_ALERT){
			// Rows are created once and reused, so a later call to setAlertBook does not build
			// duplicate views.
			if(mLoopType==null){
				mLoopType = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REPEAT, this, dlgLoopType.getLtTitle());
			}
			if(mMusic==null){
				// Null when no default alarm ringtone is set; the row then shows "no music".
				Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC, this, "no music");
				} else {
					// 获得默认的闹钟铃声
					Ringtone ringtone = RingtoneManager.getRingtone(this, alert);
					mMusic = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_MUSIC, this, ringtone.getTitle(this));					
				}
			}						
			mAlertEditItems.addView(mLoopType);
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
