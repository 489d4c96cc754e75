/*
 * Builds the edit page for a one-time party alert, where the lead time is counted in hours instead
 * of days. A new alert is preset to LT_ONE, and the editable layout has date, time, lead-time,
 * remark, music and vibrate rows but no repeat row. createBeforeDialog replaces the base picker
 * with eight choices. The pick is stored in the shared iBeforeDays field and shown on mBeforeDays.
 * All other behaviour is passed to AlertBase.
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

import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

public class AlertYH extends AlertBase {

	public AlertYH() {
		super(BasePanel.AlertType.AT_PARTY);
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
		super.firstClick(selectView);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected Dialog createBeforeDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.set_before);

		// Index 0 means no advance notice, and indices 1 to 7 are hour counts. item is final so
		// the click listener below can read it.
		final String[] item = new String[8];
		item[0] = getString(R.string.not_before_ex);
		for (int i = 1; i < item.length; i++) {
			// Each label is the index followed by the hours string. For example, i = 3 gives "3"
			// plus that string.
			item[i] = i + getString(R.string.hours);
		}

		// iBeforeDays is used directly as the checked index, so it must lie between 0 and 7 for
		// this list of 8.
		dlg.setSingleChoiceItems(item, iBeforeDays,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index is stored as the lead time. For example, picking index
						// 2 sets iBeforeDays to 2, and the row reads the "before" string followed
						// by item[2].
						iBeforeDays = which;

						if (iBeforeDays == 0) {
							mBeforeDays.setValue(getString(R.string.not_before), false);
						} else {
							mBeforeDays.setValue(
											getString(R.string.before) + item[iBeforeDays]
											, false);
						}
						dialog.dismiss();
					}
				});

		return dlg.create();
	}

	@Override
	protected void setAlertBook() {

		if (iPageStatus == IS_NEW_ALERT) {
			// The one-time preset is the only loop a new party alert gets, since no repeat row is
			// ever added to this page.
			dlgLoopType.setValue(BasePanel.LoopType.LT_ONE, 0, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {

			// The lead-time row starts as "not before", which matches index 0 in the hours dialog.
			if (mBeforeDays == null) {
				mBeforeDays = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_BEFORE_DAYS,this,
						getString(R.string.not_before));
			}
			if (mRemark == null) {
				mRemark = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_REMARK,this,
						getString(R.string.no_data_remark));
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
			mAlertEditItems.addView(mDate);
			createTime(mAlertEditItems);
			mAlertEditItems.addView(mBeforeDays);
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
