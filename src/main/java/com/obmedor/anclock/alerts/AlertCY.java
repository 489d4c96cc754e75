/*
 * Edits a medicine alert whose schedule is a number of doses per day, each with its own time
 * picker. setAlertBook builds the rows and, when editing, loads the stored times from the
 * sub-alert table. The dose-count dialog and setNeedDays add or remove picker rows to match
 * iNeedDays. On save, onClickBottomBtn writes the main row through getAlertData, getAlertData2
 * then replaces the sub rows for the alert id, and AlertService is started for that id; iOldDays
 * keeps the loaded count so haveChange can tell whether the schedule was edited.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obmedor.anclock.AlertProvider;
import com.obmedor.anclock.AlertService;
import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

import java.util.Vector;

public class AlertCY extends  AlertBase {
	
	/**
	 * Id that firstClick passes to showDialog and that onCreateDialog matches to build the
	 * dose-count dialog.
	 */
	private final static int NEED_DAY_DIALOG_ID = 100;

	public AlertCY() {
		super(BasePanel.AlertType.AT_MEDICINE);
	}
	
	@Override
	protected int getAlertData(ContentValues cv) {
		int err=super.getAlertData(cv);
		if(err<=0){
			// For an existing alert whose dose count or times changed, COL_FINISHED_TIME and
			// COL_AGAIN_ALERT are set to 0 and mTimeChange is set. cv is then not empty, so the
			// result becomes 0.
			if(iPageStatus!=IS_NEW_ALERT&&this.haveChange()){
				mTimeChange = true;
				AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, cv, 0);
				AlertProvider.putValue(AlertProvider.COL_AGAIN_ALERT,cv, 0);
			}
			if(cv.size()<1) err=-1;
			else err=0;
		}
		return err;
	}
	
	/**
	 * Deletes every sub row under iDatebaseID, then inserts one row per dose with the parent id,
	 * the dose index 0..iNeedDays-1 and that picker's time. It only runs for a new alert or when
	 * haveChange is true, and it must follow the insert of a new alert so iDatebaseID is set.
	 * Returns 0 in every case.
	 */
	private int getAlertData2(){
		if(iPageStatus == IS_NEW_ALERT || (this.haveChange())){
			ContentResolver cr = this.getContentResolver();
			Uri uri = Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT,
					String.valueOf(iDatebaseID));
			cr.delete(uri, null, null);
			for(int i=0;i<iNeedDays;i++){
				ContentValues cv = new ContentValues();
				AlertProvider.putValue(AlertProvider.COL_SUB_PARENT_ID, cv, iDatebaseID);
				AlertProvider.putValue(AlertProvider.COL_SUB_WHERE_TIME, cv, i);
				AlertProvider.putValue(AlertProvider.COL_SUB_WORK_TIME, cv,
						mTimes.get(i).getValue());
				cr.insert(AlertProvider.URI_SUB_ALERT, cv);
			}
		}
		return 0;
	}
	
	/**
	 * True when the dose count differs from iOldDays (0 for a new alert) or any picker reports a
	 * change. For example, loading 3 doses and choosing 2 returns true without checking the times.
	 */
	private boolean haveChange(){
		if(iOldDays!=iNeedDays) return true;
		for(int i=0;i<iNeedDays;i++){
			if(mTimes.get(i).haveChange()){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onClickBottomBtn(View v) {
		if (iPageStatus == IS_DETAIL_ALERT) {
			iPageStatus = IS_EDIT_ALERT;
			this.setAlertBook();
		}else{
			ContentValues cv = new ContentValues();
			int rt = this.getAlertData(cv);
			if(rt>0){
				Toast.makeText(this, this.getString(R.string.update_save_failed), Toast.LENGTH_LONG)
					.show();
			}else{
				if(rt==0||this.haveChange()){
					if(iPageStatus == IS_NEW_ALERT){
						if(rt == 0){
							ContentResolver cr = this.getContentResolver();
							Uri uri = cr.insert(AlertProvider.URI_ALERT, cv);
							if(uri==null){
								Toast.makeText(this, this.getString(R.string.update_title_failed), Toast.LENGTH_LONG)
								.show();
								return;
							}
							// The new row id is the uri's last path segment and becomes the parent
							// id for the sub rows written next.
							iDatebaseID = Integer.valueOf(uri.getLastPathSegment());
						}
						this.getAlertData2();
						Intent intent = new Intent();
						intent.putExtra(EXTRA_ID, iDatebaseID);
						this.setResult(RESULT_OK, intent);
					}else{
						if(rt==0){
							ContentResolver cr = this.getContentResolver();
							int update = cr.update(AlertProvider.URI_ALERT,
									cv, "_id=" + iDatebaseID, null);
							// Zero updated rows counts as failure: the toast shows and the page
							// stays open without saving times.
							if(update<1){
								Toast.makeText(this, this.getString(R.string.update_title_failed), Toast.LENGTH_LONG)
								.show();
								return;
							}
						}
						this.getAlertData2();
						// When editing, a result is returned only if the title or the schedule changed.
						if(this.mTitle.haveChange() || mTimeChange){
							Intent intent = new Intent();
							intent.putExtra(EXTRA_ID, iDatebaseID);
							setResult(RESULT_OK, intent);
						}
					}
					// Runs after each saved change, whether the alert is new or edited.
					AlertService.startService(this, iDatebaseID);
				}
				this.finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case NEED_DAY_DIALOG_ID:
			dialog = createDaysDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Lists seven choices, "1" to "7" followed by the times string, with index iNeedDays-1
	 * preselected. Choosing index which sets the count to which+1. Only a different count updates
	 * the label and resizes the rows, and the dialog closes either way.
	 */
	protected Dialog createDaysDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.set_need_days);
		String[] item = new String[7];
		for(int i=0;i<item.length;i++){
			item[i] = String.valueOf(i+1)+this.getString(R.string.times);
		}
		dlg.setSingleChoiceItems(item, iNeedDays -1, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if(iNeedDays != which+1){
					iNeedDays = which+1;
					mNeedDays.setValue(AlertCY.this.getString(R.string.need_days,iNeedDays), false);
					setNeedDays();
				}
				dialog.dismiss();
			}
		});
		return dlg.create();
	}
	
	@Override
	public void firstClick(SelectMoreView mv) {
		// The dose-count row opens its own dialog; the base class handles every other row.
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
	

	/**
	 * One picker per dose in dose order; index i matches the COL_SUB_WHERE_TIME saved for it.
	 */
	private Vector<SelectTimeView> mTimes;
	private int iNeedDays;
	/**
	 * Count loaded from the sub table when editing, compared by haveChange.
	 */
	private int iOldDays = 0;
	private SelectMoreView mNeedDays;
	/**
	 * Grows mTimes by inflating pickers, titled with their number, defaulted to 8:0:0 and inserted
	 * two places past their count. It shrinks by removing from the end, so the remaining pickers
	 * keep their times.
	 */
	private void setNeedDays() {
		if (mTimes == null) {
			mTimes = new Vector<SelectTimeView>();
		}
		while (iNeedDays > mTimes.size()) {
			SelectTimeView mv = (SelectTimeView) SelectTimeView.inflate(this,
					R.layout.pick_time, null);
			mTimes.add(mv);
			mAlertEditItems.addView(mv, mTimes.size() + 2);
			mv.setTitle(this.getString(R.string.number_n, mTimes.size()));
			mv.setValue("8:0:0");
		}
		while (iNeedDays < mTimes.size()) {
			SelectTimeView mv = mTimes.lastElement();
			mTimes.remove(mv);
			mAlertEditItems.removeView(mv);
		}
		if(iPageStatus == IS_NEW_ALERT){
			// spread the default times evenly from 8 to 16 o'clock
			for(int i=0;i<iNeedDays;i++){
				// Integer division rounds the hour down: 3 doses give 8, 12 and 16, and 4 doses
				// give 8, 10, 13 and 16.
				if (iNeedDays > 1) {
					mTimes.get(i).setValue(
							this.getString(R.string.time_format,8 + i * 8 / (iNeedDays - 1)));
				} else {
					// A single dose takes 8:00:00, which also avoids dividing by zero.
					mTimes.get(i).setValue("8:00:00");
				}
			}
		}
	}

	@Override
	protected void setAlertBook() {
		if(iPageStatus == IS_NEW_ALERT){
			dlgLoopType.setValue(BasePanel.LoopType.LT_CHI_YAO, 0, false);
		}
		super.setAlertBook();
		if(iPageStatus!=IS_DETAIL_ALERT){
			if(mNeedDays == null){
				mNeedDays = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_NEED_DAYS,this,null);
			}
			if(mRemark == null){
				mRemark = SelectMoreView.createView(this,
						SelectMoreView.MoreType.SM_REMARK, this,
						this.getString(R.string.no_data_remark));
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
			mAlertEditItems.addView(mNeedDays);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if(iPageStatus != IS_NEW_ALERT){
			Cursor c = this.query();
			if(iPageStatus == IS_EDIT_ALERT){
				Cursor sub = getContentResolver().query(Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT,
						String.valueOf(iDatebaseID)), null, null, null, null);
			if(sub != null && sub.moveToFirst()){
					// Setting both counts to the row count makes haveChange start false. Each
					// row's COL_SUB_WHERE_TIME chooses the picker that receives its time.
					iNeedDays = iOldDays = sub.getCount();
					this.setNeedDays();
					mNeedDays.setValue(this.getString(R.string.need_days, iNeedDays), true);
					for(int i=0;i<iNeedDays;i++){
						int day = AlertProvider.getInt(sub, AlertProvider.COL_SUB_WHERE_TIME, -1);
						CharSequence time = AlertProvider.getString(sub, AlertProvider.COL_SUB_WORK_TIME);
						if(time != null){
							mTimes.get(day).setValue(time.toString());
						}
						sub.moveToNext();
					}
					sub.close();
				}
			}
			if(c!=null) c.close();
		}else{
			// A new alert starts with three doses; setNeedDays then spreads their default times.
			iNeedDays = 3;
			mNeedDays.setValue(this.getString(R.string.need_days, iNeedDays), false);
			this.setNeedDays();
		}
	}

}
