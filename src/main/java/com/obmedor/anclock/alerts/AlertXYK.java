/*
 * Builds the edit page for a monthly credit-card alert with an extra bank row. The bank names come
 * from a string array that is loaded once into a static field. Tapping the bank row opens a
 * single-choice dialog, and the pick goes back into mHisName. setAlertBook fills that row from the
 * stored COL_NAME when editing. getAlertData writes the name into alertBook for a new alert, or
 * for an edit only when the name changed. It returns -1 when nothing at all was collected.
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

public class AlertXYK extends AlertBase {
	/**
	 * Local dialog id for the bank picker, handled in onCreateDialog before the call reaches the
	 * base.
	 */
	final private int NAME_DIALOG_ID = 100;

	/**
	 * Static, so the array is read from resources once per process and shared by every instance.
	 * It stays null until the first onCreate.
	 */
	private static String[] bankNames = null;
	private SelectMoreView mHisName;

	public AlertXYK() {
		super(BasePanel.AlertType.AT_CREDITCARD);
	}

	@Override
	protected int getAlertData(ContentValues alertBook) {
		int ret = 0;
		ret = super.getAlertData(alertBook);
		// Only a positive base result stops here. A zero or negative result goes on, and the final
		// value is recomputed below.
		if (ret > 0) {
			return ret;
		}
		// A new alert always stores the bank name. An edit stores it only when the row reports a
		// change, so an unchanged name stays out of the update.
		if (iPageStatus == IS_NEW_ALERT) {
			AlertProvider.putValue(AlertProvider.COL_NAME, alertBook, mHisName.getValue());
		} else if (mHisName.haveChange()) {
			AlertProvider.putValue(AlertProvider.COL_NAME, alertBook, mHisName.getValue());
		}
		ret=0;
		// An empty alertBook gives -1. For example, an edit where neither the base fields nor the
		// bank name changed returns -1 instead of 0.
		if (alertBook.size() < 1) {
			ret = -1;
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The array is loaded before super.onCreate, so it is ready for any dialog or row built
		// from then on.
		if (bankNames == null) {
			bankNames = getResources().getStringArray(R.array.banks);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOOP_DIALOG_ID: {
			// The loop dialog is served by the base as the day-of-month dialog.
			id = LOOP_DAY_OF_MONTH_DIALOG_ID;
			// The loop dialog id is swapped for the day-of-month id, the same redirect the utility
			// alert page uses.
			return super.onCreateDialog(id);
		}
		case NAME_DIALOG_ID:{//银行
			return createBanksDialog();
		}

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void firstClick(SelectMoreView selectView) {
		if (selectView.equals(mHisName)) {
			showDialog(NAME_DIALOG_ID);
		} else {
			super.firstClick(selectView);
		}
	}

	/**
	 * 创建银行选择 Dialog
	 */
	protected Dialog createBanksDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setTitle(R.string.set_bank);
		// The last entry is the default selection when the current name matches no bank.
		int select = bankNames.length - 1;

		CharSequence name = mHisName.getValue();
		// The search skips the first and last entries. With 5 names, only indices 1 to 3 are
		// compared, and a name that matches none, or a null value, leaves index 4 selected.
		for (int i = 1; i < bankNames.length - 1; i++) {
			if (bankNames[i].equals(name)) {
				select = i;
				break;
			}
		}

		// Managed dialogs are created once per id and then reused, so this preselection reflects
		// mHisName only at first creation.
		dlg.setSingleChoiceItems(bankNames, select,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The chosen bank name is shown in the row and the dialog closes at once,
						// without a confirm button.
						mHisName.setValue(bankNames[which], false);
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

		if (iPageStatus == IS_NEW_ALERT) {
			dlgLoopType.setValue(BasePanel.LoopType.LT_BY_MONTH, 8, false);
		}
		super.setAlertBook();
		if (iPageStatus != IS_DETAIL_ALERT) {

			if (mHisName == null) {
				// The bank row starts with the "no bank" label, so a new alert saves that label as
				// its name unless the user picks a bank.
				mHisName = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_BANK, this,
						getString(R.string.no_bank));
			}
			if (mBeforeDays == null) {
				mBeforeDays = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_BEFORE_DAYS,this,
						getString(R.string.not_before));
			}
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
				if (defaultRingtoneUri == null) {
					mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC, this,"no music");
				} else {
					mMusic = SelectMoreView.createView(this,SelectMoreView.MoreType.SM_MUSIC, this, RingtoneManager.getRingtone(this, defaultRingtoneUri).getTitle(this)
							);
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
			if (c != null) {
				// The stored name is loaded only in edit status. The true flag is used here, while
				// the dialog pick uses false.
				if (iPageStatus == IS_EDIT_ALERT) {
					mHisName.setValue(AlertProvider.getString(c, AlertProvider.COL_NAME),true);
				}
				c.close();
			}
		}
	}
}
