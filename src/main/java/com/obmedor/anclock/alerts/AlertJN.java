/*
 * Alert edit screen for BasePanel.AlertType.AT_ANNI, built on AlertBase. It adds a "special" row
 * whose value is an index, iSpecType, into five localized titles. The index is picked in a
 * single-choice dialog, saved to COL_SPECIAL when the row changed, and read back from COL_SPECIAL
 * when an existing alert is opened. New alerts are stored with the LT_ONE loop type. The loop
 * dialog is limited to four loop types.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.obmedor.anclock.AlertProvider;
import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

public class AlertJN extends AlertBase {
	/**
	 * Static, so it is built on the first onCreate and shared by later instances; the array
	 * position is the value stored in COL_SPECIAL, so the order must stay fixed (0 to 4).
	 */
	private static String[] specialTitle=null;
	protected final int SPECIAL_DIALOG_ID = 101;
	private SelectMoreView mSpecial;
	/**
	 * Index into specialTitle; 0 selects the first title until the user picks or a stored value is
	 * loaded.
	 */
	private int iSpecType = 0;
	
	public AlertJN() {
		super(BasePanel.AlertType.AT_ANNI);
	}
	
	protected int getAlertData(ContentValues cv) {
		int rt;
		rt = super.getAlertData(cv);
		// Only a positive code aborts; zero or a negative code from the base still lets the
		// special type and loop type be added.
		if(rt > 0){
			return rt;
		}
		if(mSpecial.haveChange()){
			AlertProvider.putValue(AlertProvider.COL_SPECIAL, cv, iSpecType);
		}
		if(iPageStatus==IS_NEW_ALERT){
			AlertProvider.putValue(AlertProvider.COL_LOOP_TYPE, cv, BasePanel.LoopType.LT_ONE.ordinal());
		}
		// Returns -1 when nothing was collected (empty cv) and 0 otherwise; a new alert always has
		// at least COL_LOOP_TYPE, so it gets 0.
		rt = (cv.size()<1)?-1:0;
		return rt;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {        
		// getString needs a created Context, so the titles are built here rather than in a static
		// initializer.
		if(specialTitle==null){
			specialTitle = new String[]{
					getString(R.string.spectial_marry),
					getString(R.string.spectial_year),
					getString(R.string.spectial_school),
					getString(R.string.spectial_dian),
					getString(R.string.spectial_other),
			};
		}
    	super.onCreate(savedInstanceState);
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rt = null;
		switch(id){
		case LOOP_DIALOG_ID:
			BasePanel.LoopType[] lp = new BasePanel.LoopType[] {//体现与增加重复的顺序
					BasePanel.LoopType.LT_ONE,
					BasePanel.LoopType.LT_BY_DAY,
					BasePanel.LoopType.LT_WORK_DAY,
					BasePanel.LoopType.LT_CUSTOM_WEEK			
				};
			rt = dlgLoopType.getLoopDialog(lp);
			break;
		case SPECIAL_DIALOG_ID:
			rt = createSpecDialog();
			break;
		default:
			rt = super.onCreateDialog(id);
		break;
		}
		return rt;
	}

	@Override
	public void firstClick(SelectMoreView mv) {
		if(mv.equals(mSpecial)){
    		showDialog(SPECIAL_DIALOG_ID);    			
    	}else{
    		super.firstClick(mv);
    	}
	}
	
	private Dialog createSpecDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.set_special);
        // The current iSpecType is preselected. A click stores the chosen index, shows its title
        // on the row and closes the dialog.
        dlg.setSingleChoiceItems(specialTitle, iSpecType, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iSpecType = which;
				mSpecial.setValue(specialTitle[iSpecType], false);
				dialog.dismiss();
			}
        });
		return dlg.create();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void setAlertBook() {
		super.setAlertBook();
		if(iPageStatus!=IS_DETAIL_ALERT){
			if(mBeforeDays==null){
				mBeforeDays = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_BEFORE_DAYS, this, getString(R.string.not_before));	
			}
			if(mSpecial==null){
				mSpecial = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_SPECIAL, this, getString(R.string.no_data_spectial));	
			}
			if(mRemark==null){
				mRemark = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_REMARK, this, getString(R.string.no_data_remark));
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
			if(mDate==null){
				mDate = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_DATE, this, getString(R.string.no_data_date));
			}
			// The row order on screen follows the order of these addView calls.
			mAlertEditItems.addView(mDate);	
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mBeforeDays);
			mAlertEditItems.addView(mSpecial);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if(iPageStatus!=IS_NEW_ALERT){
			Cursor c = query();
			if (c != null) {
				// COL_SPECIAL is read with 0 as the fallback argument, so iSpecType stays a valid
				// index for the title array.
				iSpecType = AlertProvider.getInt(c, AlertProvider.COL_SPECIAL, 0);
				if(iPageStatus==IS_EDIT_ALERT){
					// Applied only in edit mode because mSpecial is created only when the page is
					// not in detail mode; in detail mode it can still be null.
					mSpecial.setValue(specialTitle[iSpecType], true);
				}
				c.close();
			}
		}
	}
}
