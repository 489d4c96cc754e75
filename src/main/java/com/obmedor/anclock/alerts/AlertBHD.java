/*
 * Edits a bank-loan alert on top of AlertBase, adding a loan-name row picked from a fixed string
 * array. setAlertBook builds the edit rows and, when editing, loads the stored name. firstClick
 * opens the name picker through onCreateDialog, and getAlertData adds the name to the values to
 * save. The loop dialog is replaced by the day-of-month dialog, and new alerts start with a
 * monthly loop.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.obmedor.anclock.AlertProvider;
import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

public class AlertBHD extends AlertBase {
	/**
	 * Loaded from resources by the first onCreate and shared by all instances.
	 */
	private static String[] loansNames = null;
	private SelectMoreView mHisName;
	
	private final int NAME_DIALOG_ID = 100;
	
	public AlertBHD() {
		super(BasePanel.AlertType.AT_BANK_LOAN);
	}
	
	@Override
	protected int getAlertData(ContentValues cv) {
		int ret = super.getAlertData(cv);
		if (ret > 0) {
			return ret;
		}
		if (iPageStatus == IS_NEW_ALERT) {
			AlertProvider.putValue(AlertProvider.COL_NAME, cv, mHisName.getValue());
		} else if (mHisName.haveChange()) {
			AlertProvider.putValue(AlertProvider.COL_NAME, cv, mHisName.getValue());
		}
		return (cv.size() < 1)?-1:0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (null == loansNames) {
			loansNames  = getResources().getStringArray(R.array.loans);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
        case NAME_DIALOG_ID:
            dlg = createLoansDialog();
            break;
        case LOOP_DIALOG_ID:
            // the loop dialog is replaced by the day-of-month dialog for loans
            id = LOOP_DAY_OF_MONTH_DIALOG_ID;
        // The LOOP_DIALOG_ID case has no break, so it falls into this branch with the rewritten
        // id.
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }
	
	@Override
	public void firstClick(SelectMoreView v) {
		if (v.equals(mHisName)) {
			showDialog(NAME_DIALOG_ID);
			return;
		} 
		super.firstClick(v);
	}
	
	/**
	 * Preselects the entry equal to the current name; the loop skips the last entry, which is
	 * checked when nothing matches, e.g. four names and no match give index 3. Activity keeps
	 * managed dialogs after first creation, so this preselection is computed then. A choice is
	 * stored in the name row with a false flag and closes the dialog.
	 */
	protected Dialog createLoansDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.set_loan);
		int selIndex = loansNames.length -1;
		CharSequence cs = mHisName.getValue();
		for (int i = 0;i < loansNames.length -1;i++) {
			if (loansNames[i].equals(cs)) {
				selIndex = i;
				break;
			}
		}
		adb.setSingleChoiceItems(loansNames, selIndex, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which) {
        		mHisName.setValue(loansNames[which],false);
				dialog.dismiss();
			}
		});
		return adb.create();
	}
	
	@Override
    protected Dialog onCreateDialog(int id,Bundle args) {
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void setAlertBook() {
		if (iPageStatus == IS_NEW_ALERT) {
			// New alerts get a monthly loop preset before the base setup runs.
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_MONTH,8,false);
		}
		super.setAlertBook();
		// The detail view builds no edit rows; elsewhere each row is created once, reused, and
		// added in this order.
		if (iPageStatus != IS_DETAIL_ALERT) {
			if (mHisName == null) {
				mHisName = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_BANK,this,getString(R.string.no_loan));
			}
			
			if(mBeforeDays == null) {
				mBeforeDays = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_BEFORE_DAYS,this,getString(R.string.not_before));
			}
			if(mRemark == null) {
				mRemark = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_REMARK,this,
						getString(R.string.no_data_remark));
			}
			if (mLoopType == null) {
				mLoopType = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_REPEAT,this,dlgLoopType.getLtTitle());
			}
			if(mMusic == null) {
		        Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
		        if(alert == null) {
		        	mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC,this,"no music");
		        } else {
		        	mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC,this,
		        			  RingtoneManager.getRingtone(this, alert).getTitle(this));
		        }
			}
			
			mAlertEditItems.addView(mLoopType);
			
			createTime(mAlertEditItems);
			
			mAlertEditItems.addView(mBeforeDays);
			mAlertEditItems.addView(mHisName);
			mAlertEditItems.addView(mRemark);
			mAlertEditItems.addView(mMusic);
			createVibrate(mAlertEditItems);
		}
		if (iPageStatus != IS_NEW_ALERT) {
			Cursor c = query();
			if (null != c) {
				// Only edit mode copies the stored name into the row, with a true flag; the cursor
				// is closed whenever query returned one.
				if (iPageStatus == IS_EDIT_ALERT) {
					mHisName.setValue(AlertProvider.getString(c, AlertProvider.COL_NAME),true);
					
				}
				c.close();
			}
		}
		
	}

}
