/*
 * Alert edit screen for BasePanel.AlertType.AT_ROTATING_SHIFT. A cycle of 1 to 7 days gets one
 * time row per day. The main alert row is saved through the base data in cv. The per-day times are
 * stored as child rows under URI_SUB_ALERT, keyed by the parent id. onClickBottomBtn inserts or
 * updates the parent first, so iDatebaseID is known. It then rewrites the child rows, restarts
 * AlertService for the id and finishes. haveChange compares the day count with the loaded one and
 * asks each time row whether it changed.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.obmedor.anclock.AlertProvider;
import com.obmedor.anclock.AlertService;
import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

import java.util.Vector;

public class AlertLB extends AlertBase {
	/**
	 * Holds exactly iNeedDays rows after setNeedDays; index i is the day stored as
	 * COL_SUB_WHERE_TIME = i.
	 */
	private Vector<SelectTimeViewEx> mTimes;
	private SelectMoreView mNeedDays;
	/**
	 * iOldDays is the day count loaded from the stored child rows; it stays 0 for a new alert.
	 */
	private int iNeedDays, iOldDays=0;
	private final static int NEED_DAY_DIALOG_ID = 100;
	
	public AlertLB() {
		super(BasePanel.AlertType.AT_ROTATING_SHIFT);
	}
	
    @Override
	protected int getAlertData(ContentValues cv) {
    	int i = 0;
    	// Finds the first day with a time. If every day is empty, i ends equal to iNeedDays; for
    	// example 3 empty rows give i == 3, and the method returns 100 before any base value is
    	// collected.
    	for(;i<iNeedDays;i++){
    		if(!TextUtils.isEmpty(mTimes.get(i).getValue())){
    			break;
    		}
    	}
    	if(i==iNeedDays){
    		Toast.makeText(this, getString(R.string.not_rest_all), Toast.LENGTH_LONG).show();
    		return 100;
    	}
		int rt;
		rt = super.getAlertData(cv);
		if(rt > 0){
			return rt;
		}
		rt = 0;
		// When an existing alert's shift times or day count change, mTimeChange is set and
		// COL_FINISHED_TIME and COL_AGAIN_ALERT are reset to 0 in the same update.
		if(iPageStatus != IS_NEW_ALERT && haveChange()){
			mTimeChange = true;
			AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, cv, 0);
			AlertProvider.putValue(AlertProvider.COL_AGAIN_ALERT, cv, 0);
		}
    	return (cv.size()<1)?-1:rt;
	}
	
	private int getAlertData2() {
		// Existing child rows are deleted, then one row per day is inserted with its index and
		// time. This replaces the old set even when the day count shrank. For a new alert it must
		// run after the parent insert, so that iDatebaseID holds the new id.
		if(iPageStatus==IS_NEW_ALERT || haveChange()){
			ContentResolver cr = getContentResolver();
			Uri uri = Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(iDatebaseID));
			cr.delete(uri, null, null);
			for(int i=0;i<iNeedDays;i++){
				ContentValues cv = new ContentValues(); 
				AlertProvider.putValue(AlertProvider.COL_SUB_PARENT_ID, cv, iDatebaseID);
				AlertProvider.putValue(AlertProvider.COL_SUB_WHERE_TIME, cv, i);
				AlertProvider.putValue(AlertProvider.COL_SUB_WORK_TIME, cv, mTimes.get(i).getValue());
				cr.insert(AlertProvider.URI_SUB_ALERT, cv);
			}
			return 0;
		}
		else{
			return 0;
		}
	}
	/**
	 * A different day count always counts as a change; with equal counts, the first changed time
	 * row decides.
	 */
	private boolean haveChange(){
		if(iOldDays==iNeedDays){
			for(int i=0;i<iNeedDays;i++){
				if(mTimes.get(i).haveChange()){
					return true;
				}
			}
			return false;
		}
		else{
			return true;
		}
	}
	
	@Override
	public void onClickBottomBtn(View v){
		// The first press in detail mode only switches to edit mode and rebuilds the rows; nothing
		// is saved.
		if(iPageStatus==IS_DETAIL_ALERT){
			iPageStatus = IS_EDIT_ALERT;
			setAlertBook();
		}
		else{
			ContentValues cv = new ContentValues(); 
			int rt = getAlertData(cv);
			if(rt>0){
				Toast.makeText(this, getString(R.string.update_save_failed), Toast.LENGTH_LONG).show();
			}
			else if(rt!=0 && !haveChange()){
				finish();						
			}
			else{
				if(iPageStatus==IS_NEW_ALERT){
					ContentResolver cr = getContentResolver();
					if(rt==0){
						Uri uri = cr.insert(AlertProvider.URI_ALERT, cv);						
						if(uri==null){
							Toast.makeText(this, getString(R.string.update_title_failed), Toast.LENGTH_LONG).show();
							return;
						}else{
							// The new row id is the last path segment of the returned URI;
							// getAlertData2 keys the child rows by it.
							iDatebaseID = Integer.valueOf(uri.getLastPathSegment());
						}
					}
					getAlertData2();
					Intent intent = new Intent();
					intent.putExtra(EXTRA_ID, iDatebaseID);//目的是在这里取回
					setResult(RESULT_OK, intent);					
				}
				else{
					if(rt==0){
						ContentResolver cr = getContentResolver();
						// If no row matches _id, a toast is shown and the method returns before
						// the child rows are written and before finish.
						if(cr.update(AlertProvider.URI_ALERT, cv, "_id="+iDatebaseID, null)<1){
							Toast.makeText(this, getString(R.string.update_title_failed), Toast.LENGTH_LONG).show();
							return;
						}
					}
					getAlertData2();
					// The caller gets RESULT_OK only when the title or the shift times changed.
					if(mTitle.haveChange() || mTimeChange){
						Intent intent = new Intent();
						intent.putExtra(EXTRA_ID, iDatebaseID);//目的是在这里通知父窗口，该列表可能有变化
						setResult(RESULT_OK, intent);					
					}
				}
				AlertService.startService(this, iDatebaseID);
				finish();						
			}
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rt = null;
		switch(id){
		case NEED_DAY_DIALOG_ID:
			rt = createDaysDialog();
			break;
		default:
			rt = super.onCreateDialog(id);
		break;
		}
		return rt;
	}

	protected Dialog createDaysDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.set_need_days);
        // Offers 1 to 7 days; the label is the number followed by the days string. The preselected
        // index is iNeedDays-1, so 3 days preselects index 2.
        String day[] = new String[7];
        for(int i=0;i<day.length;i++){
        	day[i] = (i+1) + getString(R.string.days);
        }
        dlg.setSingleChoiceItems(day, iNeedDays-1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the current count again changes nothing, so existing time rows keep
				// their values.
				if(iNeedDays != which+1){
					iNeedDays = which+1;
					mNeedDays.setValue(getString(R.string.need_days_ex, iNeedDays), false);
					setNeedDays();
				}
				dialog.dismiss();
			}
        });
		return dlg.create();
	}
	
	@Override
	public void firstClick(SelectMoreView mv) {
		if(mv.equals(mNeedDays)){
    		showDialog(NEED_DAY_DIALOG_ID);    			
    	}else{
    		super.firstClick(mv);
    	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}
	
    private void setNeedDays() {
    	if(mTimes==null){
    		mTimes = new Vector<SelectTimeViewEx>();
    	}
    	while(iNeedDays>mTimes.size()){
    		SelectTimeViewEx mv = (SelectTimeViewEx) SelectTimeView.inflate(this, 
    				R.layout.pick_time_ex, null);
    		mTimes.add(mv);
    		// Inserted at child index size()+2 after the add. The first row goes to index 3, the
    		// second to 4, and so on, so the day rows stay consecutive and in order.
    		mAlertEditItems.addView(mv, mTimes.size()+2);
			mv.setTitle(getString(R.string.number_n_ex, mTimes.size()));
			mv.setValue("08:00:00");
    	}
    	// Rows are trimmed from the end, so lower-numbered days keep their times.
    	while(iNeedDays<mTimes.size()){
    		SelectTimeViewEx mv = mTimes.lastElement();
    		mTimes.remove(mv);
    		mAlertEditItems.removeView(mv);
    	}
		// For a new alert, day 1 starts empty and the others start at 08:00:00. With only one day,
		// the save is therefore rejected until that day's time is set.
		if(iPageStatus == IS_NEW_ALERT){
			for(int i=0;i<iNeedDays;i++){
				if(i==0){
					mTimes.get(i).setValue(null);
				}else{
					mTimes.get(i).setValue("08:00:00");
				}
			}
		}
	}
    
	@Override
	protected void setAlertBook() {
		if(iPageStatus==IS_NEW_ALERT){
			// Seeded before super.setAlertBook so the base sees the LT_LUN_BAN loop type for a new
			// alert.
			dlgLoopType.setValue(BasePanel.LoopType.LT_LUN_BAN, 0, false);
		}
		super.setAlertBook();
		if(iPageStatus!=IS_DETAIL_ALERT){
			if(mNeedDays==null){
				mNeedDays = SelectMoreView.createView(this, SelectMoreView.MoreType.SM_NEED_DAYS, this, null);	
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
			mAlertEditItems.addView(mDate);	
			mAlertEditItems.addView(mNeedDays);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if(iPageStatus!=IS_NEW_ALERT){
			Cursor c = query();
			// Child rows are loaded only in edit mode, and only when at least one exists. Their
			// count sets both iOldDays and iNeedDays, so haveChange starts out false for the
			// count.
			if(iPageStatus==IS_EDIT_ALERT){
				Uri uri = Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(iDatebaseID));
				Cursor sq = getContentResolver().query(uri, null, null, null, null);
				if(sq!=null && sq.moveToFirst()){
					iOldDays = iNeedDays = sq.getCount();
					setNeedDays();
					mNeedDays.setValue(getString(R.string.need_days_ex, iNeedDays), true);
					for(int i=0;i<iNeedDays;i++){
						int num = AlertProvider.getInt(sq, AlertProvider.COL_SUB_WHERE_TIME, -1);
						CharSequence s = AlertProvider.getString(sq, AlertProvider.COL_SUB_WORK_TIME);
						if(s!=null){
							// Each time goes to the row named by its stored index, not by cursor
							// order.
							mTimes.get(num).setValue(s.toString());
						}
						else{
							mTimes.get(num).setValue(null);
						}
						sq.moveToNext();
					}
					sq.close();
				}
			}
			if (c != null) {
				c.close();
			}
		}else{
			// A new alert starts with a 3-day cycle. mNeedDays exists here because new mode is
			// never detail mode.
			iNeedDays = 3;
			mNeedDays.setValue(getString(R.string.need_days_ex, iNeedDays), false);
			setNeedDays();
		}
	}
}
