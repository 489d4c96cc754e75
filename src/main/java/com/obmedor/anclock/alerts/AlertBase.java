/*
 * Runs one screen that shows, edits, creates and rings alerts of a single type, stored as rows
 * behind AlertProvider. onCreate takes the page status, alert id and ring time from the intent or
 * from saved state, fills a row of tab buttons with every alert of the same type, and for a
 * ringing alert posts a handler message that plays the ringtone, vibrates, flashes the LED and
 * opens the finish dialog. setAlertBook switches between the detail panel and the edit panel to
 * match iPageStatus, and query loads one row into whichever of those views exist. onClickBottomBtn
 * either turns a detail view into an edit view, or collects the changed columns through
 * getAlertData and then inserts or updates the row and starts AlertService for it. Subclasses
 * create the edit widgets, such as mDate, mMusic and mBeforeDays, so query and getAlertData check
 * most of them for null before use.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmedor.anclock.AlertList;
import com.obmedor.anclock.AlertManager;
import com.obmedor.anclock.AlertProvider;
import com.obmedor.anclock.AlertService;
import com.obmedor.anclock.AlertSettings;
import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

import java.util.Calendar;

public class AlertBase extends BasePanel implements SelectMoreView.ClickEvent {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; each
	 * value must stay distinct from the others.
	 */
	private final int DATE_DIALOG_ID = 1;
	private final int REMARK_DIALOG_ID = 2;
	private final int TITLE_DIALOG_ID = 3;
	private final int FINISH_ALERT_DIALOG_ID = 4;
	protected final int LOOP_DIALOG_ID = 5;
	public final int LOOP_CUSTOM_DIALOG_ID = 6;
	private final int BEFORE_DAYS_DIALOG_ID = 7;
	public final int LOOP_WEEK_DIALOG_ID = 8;
	public final int LOOP_DAY_OF_MONTH_DIALOG_ID = 9;
	
	/**
	 * Values for iPageStatus. IS_FINISH_ALERT lasts only through onCreate, which turns it into
	 * IS_DETAIL_ALERT after it starts ringing.
	 */
	public final static int IS_NEW_ALERT = 1;
	public final static int IS_DETAIL_ALERT = 2;
	public final static int IS_EDIT_ALERT = 3;
	public final static int IS_FINISH_ALERT = 4;
	
	public final int AGAIN_TIME_DIALOG_ID = 20;
	
	/**
	 * Set by getAlertData whenever a column that affects the schedule is written (advance, date,
	 * time, loop). onClickBottomBtn reads it to decide whether to return RESULT_OK after an
	 * update.
	 */
	protected boolean mTimeChange = false;
	
	// UI
	private CheckBox mAgainAlert;
 	protected SelectMoreView mMusic, mDate, mRemark, mBeforeDays, mLoopType;
	protected SelectTimeView mTime;
	protected RadioView mVibrate;
	protected LoopMode dlgLoopType;
	private LinearLayout mAlertDetails, mTabs, mAlertEdits;
	protected LinearLayout mAlertEditItems;
	private long mFinishAlertTime;
	private AlertType eAlertType;
	protected TextView mDetailTitle;
	protected TextView mDetailType;
	protected TextView mDetailDate;
	protected TextView mDetailRemark;
	protected AlertTextView mTitle; // TITLE
	/**
	 * Tab buttons over the alerts of this type. Each button's tag holds an index into mItemIds and
	 * mItemTitles, not a database id.
	 */
	Button mItem1, mItem2, mItem3, mPreAlert, mNextAlert;
	/**
	 * Parallel arrays filled by getAllItemByType, one entry per alert of this type. mCurrentItem
	 * is the index of the alert being shown.
	 */
	protected String[] mItemTitles;
	protected int[] mItemIds;
	protected int mCurrentItem;
	// Data
	protected int iPageStatus, iDatebaseID;
	protected Ringtone mPlayer;
	protected AlertSettings mSettings;
	protected int iBeforeDays;
	protected boolean haveVibrate;
	public CharSequence iStartDate;
	/**
	 * Ringtone URI as a string. When it is null or empty, the code falls back to a system default
	 * URI.
	 */
	protected String mSelectRingtone;
	
    /**
     * Loads the row for iDatebaseID and fills the edit widgets when editing, or the detail text
     * views when showing or ringing. The cursor is returned without being closed, and it is null
     * for a new alert or when no id is set.
     */
    protected Cursor query() {
        Cursor cur = null;
        // A new alert has no row yet, so nothing is loaded and null is returned.
        if (iDatebaseID != -1 && iPageStatus != IS_NEW_ALERT) {
		    Uri uri = Uri.withAppendedPath(AlertProvider.URI_ALERT, String.valueOf(iDatebaseID));
		    cur = getContentResolver().query(uri, null, null, null, null);
		    if (cur != null && cur.moveToFirst()) {
		        CharSequence str;
		        int iLoopType, iLoopParam;
			    str = AlertProvider.getString(cur, AlertProvider.COL_MUSIC);
			    haveVibrate = (AlertProvider.getInt(cur, AlertProvider.COL_VIBRATE, 0) == 1);
			    if (!TextUtils.isEmpty(str))
                    mSelectRingtone = str.toString();
			    // A missing loop type defaults to LT_BY_DAY, and the stored ordinal is mapped back
			    // through LoopType.values().
			    iLoopType = AlertProvider.getInt(cur, AlertProvider.COL_LOOP_TYPE, LoopType.LT_BY_DAY.ordinal());
			    iLoopParam = AlertProvider.getInt(cur, AlertProvider.COL_LOOP_CUSTOM, 0);
			    // Fields loaded from the row are set with true as the last argument, while the
			    // dialog and picker callbacks pass false. getAlertData later writes a column only
			    // when haveChange reports a change.
			    dlgLoopType.setValue(LoopType.values()[iLoopType], iLoopParam, true);
			    iBeforeDays = AlertProvider.getInt(cur, AlertProvider.COL_ADVANCE, 0);
			    iStartDate = AlertProvider.getString(cur, AlertProvider.COL_DATE);
			    if (iPageStatus == IS_EDIT_ALERT) {
				    if (mBeforeDays != null) {
				        // Party alerts count the advance in hours and all other types count it in
				        // days. For example, an advance of 3 shows as the "before" text, then 3,
				        // then the hours or days text.
				        if (iBeforeDays == 0) {
                            mBeforeDays.setValue(getString(R.string.not_before), true);
                        } else if (eAlertType == AlertType.AT_PARTY) {
                            mBeforeDays.setValue(
                                    getString(R.string.before) + iBeforeDays + getString(R.string.hours), true);
                        } else {
                            mBeforeDays.setValue(
                                    getString(R.string.before) + iBeforeDays + getString(R.string.days), true);
                        }
                    }
				    if (mDate != null){
				        mDate.setValue(iStartDate, true);
				    }
				    if (mTime != null) {
					    str = AlertProvider.getString(cur, AlertProvider.COL_TIME);
					    if (str != null) {
						    mTime.setValue(str.toString());
					    }
				    }
				    if (mTitle != null) {
					    str = AlertProvider.getString(cur, AlertProvider.COL_TITLE);
					    mTitle.setValue(str); // TITLE
				    }
				    if (mMusic != null) {
					    // With no stored ringtone, the label shows the title of the system default
					    // alarm sound.
					    if (TextUtils.isEmpty(mSelectRingtone))
						    uri = RingtoneManager.getActualDefaultRingtoneUri(this,
							        RingtoneManager.TYPE_ALARM);
					else
						    uri = Uri.parse(mSelectRingtone);
					if (uri != null) {
						Ringtone ring = RingtoneManager.getRingtone(this, uri);
						mMusic.setValue(ring.getTitle(this), true);
					}
				    }
				    if (mRemark != null) {
					    str = AlertProvider.getString(cur, AlertProvider.COL_REMARK);
					    mRemark.setValue(str, true);
				    }
				    if (mVibrate != null) {
					    int state = AlertProvider.getInt(cur, AlertProvider.COL_VIBRATE, 0);
					    mVibrate.setValue(state);
				    }
				    if (mLoopType != null) {
					    mLoopType.setValue(dlgLoopType.getLtTitle(), true);
					}
            	} else { //IS_DETAIL_ALERT, IS_FINISH_ALERT
				    mDetailTitle.setText(AlertProvider.getString(cur, AlertProvider.COL_TITLE));
				    if (iBeforeDays > 0) {
				        if( eAlertType == AlertType.AT_PARTY){
				            mDetailType.setText(
                                    dlgLoopType.getLtTitle() + "  " + getString(R.string.before) + iBeforeDays
                                            + getString(R.string.hours));
				        }
				        else{
    				        mDetailType
                                    .setText(dlgLoopType.getLtTitle() + "  " + getString(R.string.before) + iBeforeDays
                                            + getString(R.string.days));
				        }
				    } else
				        mDetailType.setText(dlgLoopType.getLtTitle());
				    AlertManager manager = new AlertManager(this);
				    long time = manager.getFirstAlertTime(cur, dlgLoopType.getLoopType(), dlgLoopType.getLoopParam(), null);
				    mDetailDate.setText(manager.dateToStringEx(time));
				    mDetailRemark.setText(AlertProvider.getString(cur, AlertProvider.COL_REMARK));
			    }
		    }
        } // if (iDatebaseID != -1 && iPageStatus != IS_NEW_ALERT) {
        return cur;
    }

	/**
	 * Fetches the id and title of every alert of this type, passing the type ordinal as the
	 * selection string. The arrays stay null when the cursor is null or empty. The extra tabs
	 * appear by count: item2 from 2 alerts, item3 from 3, next from 4 and pre from 5.
	 */
	private void getAllItemByType() {
		if (iPageStatus != IS_NEW_ALERT) {
			Cursor cursor = getContentResolver().query(AlertProvider.URI_ALERT_TITLE, null,
				String.valueOf(eAlertType.ordinal()), null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mItemIds = new int[cursor.getCount()];
					mItemTitles = new String[cursor.getCount()];
					for (int i = 0; i < mItemIds.length; i++) {
						mItemIds[i] = AlertProvider.getInt(cursor, AlertProvider.COL_ID, -1);
						mItemTitles[i] = AlertProvider.getString(cursor, AlertProvider.COL_TITLE).toString();
						cursor.moveToNext();
					}// end for
				}// end if
				cursor.close();
			}
			if (mItemIds != null && mItemIds.length > 1) {
				mItem2.setVisibility(View.VISIBLE);
				if (mItemIds.length > 2)
					mItem3.setVisibility(View.VISIBLE);
				if (mItemIds.length > 3)
					mNextAlert.setVisibility(View.VISIBLE);
				if (mItemIds.length > 4)
					mPreAlert.setVisibility(View.VISIBLE);
			}
		}// end if-else
	}// end method

	/**
	 * Gathers only the changed fields into values. It returns 1 for an empty title, 6 for a
	 * missing date or a date without "-", 3 for an empty time, -1 when nothing changed, and 0 when
	 * the values are ready to save. It also recomputes mTimeChange on every call.
	 */
	protected int getAlertData(ContentValues values) {
        CharSequence str = mTitle.getText(); // TITLE
		if (TextUtils.isEmpty(str)) {
			return 1;
		}
		mTimeChange = false;
		if (mBeforeDays != null && mBeforeDays.haveChange()) {
		    AlertProvider.putValue(AlertProvider.COL_ADVANCE, values, iBeforeDays);
            mTimeChange = true;
		}
		CharSequence date = null, time = null;
		if (mDate != null) {
			date = mDate.getValue(); // DATE
			if (TextUtils.isEmpty(date)) {
				return 6;
			}
			if (!date.toString().contains("-"))
				return 6;
		}else if(iPageStatus == IS_NEW_ALERT){
			Calendar calendar = Calendar.getInstance();
			StringBuffer txt = new StringBuffer(); // today as yyyy-MM-dd
			txt.append(calendar.get(Calendar.YEAR));
			int month = calendar.get(Calendar.MONTH) + 1;
			if (month < 10) {
				txt.append("-0").append(month);
			} else {
				txt.append("-").append(month);
			}
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			if (day < 10) {
				txt.append("-0").append(day);
			} else {
				txt.append("-").append(day);
			}
			date = txt;
		}
		if (mTime != null) {
			time = mTime.getValue(); // TIME
			if (TextUtils.isEmpty(time)) {
				return 3;
			}
		}
		if (mTitle.haveChange())
		    AlertProvider.putValue(AlertProvider.COL_TITLE, values, str);
		if (mRemark != null && mRemark.haveChange()) {
			str = mRemark.getValue(); // REMARK
			AlertProvider.putValue(AlertProvider.COL_REMARK, values, str);
		}
		if (mVibrate.haveChange()) {
            AlertProvider.putValue(AlertProvider.COL_VIBRATE, values, mVibrate.getValue());
		}
		// A new alert always writes its date, time and loop columns, so the inserted row has a
		// full schedule even if the user left the defaults.
		if (iPageStatus == IS_NEW_ALERT || (mDate != null && mDate.haveChange())) {
		    AlertProvider.putValue(AlertProvider.COL_DATE, values, date);
            mTimeChange = true;
		}
		if (mTime != null && (iPageStatus == IS_NEW_ALERT || mTime.haveChange())) {
		    AlertProvider.putValue(AlertProvider.COL_TIME, values, time);
            mTimeChange = true;
		}
		if (iPageStatus == IS_NEW_ALERT   || dlgLoopType.haveChange()) {
		    AlertProvider.putValue(AlertProvider.COL_LOOP_TYPE, values, dlgLoopType.getLoopType()
                    .ordinal());
            AlertProvider.putValue(AlertProvider.COL_LOOP_CUSTOM, values, dlgLoopType.getLoopParam());
            mTimeChange = true;
		}
		if ( mMusic.haveChange()) {
            if (!TextUtils.isEmpty(mSelectRingtone))
    			AlertProvider.putValue(AlertProvider.COL_MUSIC, values, mSelectRingtone);
        }
		if (mTimeChange) { // schedule changed: reset status and alert time
		    AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, values, 0);
            AlertProvider.putValue(AlertProvider.COL_AGAIN_ALERT, values, 0);
        }
		// Checked before COL_TYPE is added, so the type column alone never counts as a change.
		if (values.size() < 1)
			return -1;
		
		// The type column is written on every save, so both inserts and updates carry it.
		AlertProvider.putValue(AlertProvider.COL_TYPE, values, eAlertType.ordinal());
		
		return 0;
	}

	/**
	 * The vibrate radio starts with off and on titles. Its initial state is set by query when an
	 * existing row is loaded.
	 */
	protected void createVibrate(LinearLayout layout) {
		mVibrate = (RadioView) RadioView.inflate(this, R.layout.vibrate, null);
		layout.addView(mVibrate);
		mVibrate.setTitle(R.string.vibrate_off, R.string.vibrate_on, 0);
	}

	/**
	 * Presets the time picker to the current hour and minute with zero seconds, for example 9:05
	 * becomes "09:05:00".
	 */
	protected void createTime(LinearLayout layout) {
		mTime = (SelectTimeView) SelectTimeView.inflate(this, R.layout.pick_time, null);
		layout.addView(mTime);
		Calendar cd = Calendar.getInstance();
		int time = cd.get(Calendar.HOUR_OF_DAY);
		StringBuffer dst = new StringBuffer(10);
		if (time <= 9) {
			dst.append("0");
		}
		dst.append(time);
		dst.append(":");
		time = cd.get(Calendar.MINUTE);
		if (time <= 9) {
			dst.append("0");
		}
		dst.append(time);
		dst.append(":00");
		mTime.setValue(dst.toString());
	}// end method

	/**
	 * Fixes the alert type for the screen's lifetime. The LoopMode is created here, before
	 * onCreate, because query and getAlertData use it without a null check.
	 */
	protected AlertBase(AlertType eType) {
		super();
		eAlertType = eType;
		iPageStatus = -1;
		iDatebaseID = -1;
		haveVibrate = false;
		dlgLoopType = new LoopMode(this);
		iBeforeDays = 0;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettings = AlertSettings.getInstance(null);
		if (mMiddleView != null) {
			LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.main, mMiddleView);
			mPreAlert = (Button) layout.findViewById(R.id.pre_btn);
			mPreAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mPreAlert);
				}
			});
			mNextAlert = (Button) layout.findViewById(R.id.next_btn);
			mNextAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mNextAlert);
				}
			});
			mItem1 = (Button) layout.findViewById(R.id.item1);
			mItem1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mItem1);
				}
			});
			mItem3 = (Button) layout.findViewById(R.id.item3);
			mItem3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mItem3);
				}
			});
			mItem2 = (Button) layout.findViewById(R.id.item2);
			mItem2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mItem2);
				}
			});
			mTabs = (LinearLayout) layout.findViewById(R.id.tabs);
			mAlertDetails = (LinearLayout) layout.findViewById(R.id.alert_details);
			mAlertEdits = (LinearLayout) layout.findViewById(R.id.alert_edits);
			mAlertEditItems = (LinearLayout) layout.findViewById(R.id.alert_edit_items);
			mDetailTitle = (TextView) layout.findViewById(R.id.title);
			mDetailType = (TextView) layout.findViewById(R.id.alert_type);
			mDetailDate = (TextView) layout.findViewById(R.id.start_date);
			mDetailRemark = (TextView) layout.findViewById(R.id.remark);
			mTitle = (AlertTextView) layout.findViewById(R.id.alert_title);
			// The heading text is chosen by indexing mAlertList with the type ordinal.
			mTitle.setText(mAlertList[eAlertType.ordinal()]);
			ScrollView sv = (ScrollView) layout.findViewById(R.id.sv);
			sv.setScrollbarFadingEnabled(true);

			// On a fresh start the status, alert id and time come from the intent. A screen
			// recreated after a configuration change reads back the ones it saved, so it shows the
			// same alert in the same state, and a ringing alert has become a detail view by then.
			Bundle bd = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
			if (bd != null) {
				iPageStatus = bd.getInt(EXTRA_STATUS);
				mFinishAlertTime = bd.getLong(EXTRA_TIME);
				// When no alerts of this type exist, a detail or ring request falls back to a new
				// alert.
				if (iPageStatus == IS_DETAIL_ALERT || iPageStatus == IS_FINISH_ALERT) {
					getAllItemByType();
					int id = bd.getInt(EXTRA_ID);
					mCurrentItem = 0;
					if (mItemIds == null || mItemIds.length < 1) {
						iPageStatus = IS_NEW_ALERT;
					} else {
						// Finds the tab index of the requested id. If the id is missing from the
						// list, the first alert is shown.
						for (int i = 0; i < mItemIds.length; i++) {
							if (id == mItemIds[i]) {
								mCurrentItem = i;
								break;
							}
						} // end for
						// Tabs are laid out from the current index modulo the count. For example,
						// with 5 alerts and current index 3: item1 gets 3, item2 gets 4, item3
						// gets 0, next gets 1 and pre gets 2.
						mItem1.setTag(Integer.valueOf(mCurrentItem));
						mItem1.setSelected(true);
						mItem1.setText(mItemTitles[mCurrentItem]);
						if (mItemIds.length > 1) {
							mItem2.setTag(Integer.valueOf((mCurrentItem + 1) % mItemIds.length));
							mItem2.setText(mItemTitles[(mCurrentItem + 1) % mItemIds.length]);
							if (mItemIds.length > 2) {
								mItem3.setTag(Integer.valueOf((mCurrentItem + 2) % mItemIds.length));
								mItem3.setText(mItemTitles[(mCurrentItem + 2) % mItemIds.length]);
							}// end if
							if (mItemIds.length == 4) {
								mNextAlert.setTag(Integer.valueOf((mCurrentItem + 3) % mItemIds.length));
								mNextAlert.setText(mItemTitles[(mCurrentItem + 3) % mItemIds.length]);
							} else if (mItemIds.length == 5) {
								mNextAlert.setTag(Integer.valueOf((mCurrentItem + 3) % mItemIds.length));
								mNextAlert.setText(mItemTitles[(mCurrentItem + 3) % mItemIds.length]);
								mPreAlert.setTag(Integer.valueOf((mCurrentItem + 4) % mItemIds.length));
								mPreAlert.setText(mItemTitles[(mCurrentItem + 4) % mItemIds.length]);
							}
						}// end if
						iDatebaseID = mItemIds[mCurrentItem];
						if (iPageStatus == IS_FINISH_ALERT) {
							// 11: start ringing, 12: stop ringing
							new Handler() {
								public void handleMessage(Message msg) {
									if (msg.what == 11) {
										Uri uri;
										// This fallback uses the default ringtone, while
										// doPickRingtone and query fall back to the default alarm
										// sound.
										if (mSelectRingtone != null)
											uri = Uri.parse(mSelectRingtone);
										else
											uri = RingtoneManager.getActualDefaultRingtoneUri(
												AlertBase.this, RingtoneManager.TYPE_RINGTONE);
										// Any earlier player is stopped first so that two
										// ringtones never overlap.
										if (mPlayer != null) {
											mPlayer.stop();
											mPlayer = null;
										}
										if (uri != null) {
											mPlayer = RingtoneManager.getRingtone(AlertBase.this, uri);
											mPlayer.play();
										}
										goVibrate(true);
										goLED(true);
										showDialog(FINISH_ALERT_DIALOG_ID);
										sendEmptyMessageDelayed(12,
											AlertSettings.getInstance(null).ringTime);
										goLog("Finish", "time:" + mFinishAlertTime);
									} else if (msg.what == 12) {
										if (mPlayer != null) {
											mPlayer.stop();
											mPlayer = null;
										}
										goVibrate(false);
									}

								}
							}.sendEmptyMessage(11);
							// Switched right after posting the message, so setAlertBook at the end
							// of onCreate shows the detail panel under the finish dialog.
							iPageStatus = IS_DETAIL_ALERT;
						}
					}// end else
				}// end if
				else
					iDatebaseID = bd.getInt(EXTRA_ID);
			} else
				iPageStatus = IS_NEW_ALERT;

		}// end if
		// Runs even when mMiddleView was null, and it uses the panel views found above.
		setAlertBook();
	}// end method

	/**
	 * Saves the state that onCreate reads back after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_STATUS, iPageStatus);
		outState.putInt(EXTRA_ID, iDatebaseID);
		outState.putLong(EXTRA_TIME, mFinishAlertTime);
	}

	/**
	 * Flashes a blue notification light at 100 ms on and 100 ms off. The same notification id is
	 * used for notify and cancel, so the cancel call removes exactly this light.
	 */
	protected void goLED(boolean on) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (on) {
			Notification notification = new Notification();
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 100;
			notification.ledOffMS = 100;
			notification.flags = Notification.FLAG_SHOW_LIGHTS;
			nm.notify(18736, notification);
		} else {
			nm.cancel(18736);
		}
	}

	/**
	 * Vibrates only when the loaded row has vibration on. The pattern waits 500 ms, then
	 * alternates 400 ms on and 500 ms off, and -1 plays it once without repeating.
	 */
	private void goVibrate(boolean on) {
		if (haveVibrate) {
			Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vb != null) {
				if (!on)
					vb.cancel();
				else {
					final long[] pattern = {
						500, 400, 500, 400, 500, 400
					};
					vb.vibrate(pattern, -1);
				}
			}
		}
	}

	/**
	 * The detail status shows the detail panel and tabs, with an edit button. Every other status
	 * shows the edit panel and a save button, and makes the title tappable to open the title
	 * dialog. The tabs are INVISIBLE rather than GONE, so they keep their space.
	 */
	protected void setAlertBook() {
		if (iPageStatus == IS_DETAIL_ALERT) {
			mAlertEdits.setVisibility(View.GONE);
			mAlertDetails.setVisibility(View.VISIBLE);
			mTabs.setVisibility(View.VISIBLE);
			mBottomBtn.setText(getString(R.string.edit_alert));
		} else {
			mAlertEdits.setVisibility(View.VISIBLE);
			mAlertDetails.setVisibility(View.GONE);
			mTabs.setVisibility(View.INVISIBLE);
			mBottomBtn.setText(getString(R.string.save_alert));
			mTitle.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                showDialog(TITLE_DIALOG_ID);
	            }
	        });
		}
	}

	/**
	 * With more than 5 alerts, pre and next slide the three-tab window back or forward by one,
	 * wrapping around. For example, with 7 alerts and window 6,0,1, pre gives 5,6,0 and next gives
	 * 0,1,2. With 5 or fewer alerts, pre falls through to the item cases and next calls
	 * setSelectItem, so both act as ordinary tabs.
	 */
	public void onItemClick(Button v) {
		int currentTag = ((Integer) mItem1.getTag()).intValue();
		int lastTag = -1, nowTag;
		switch (v.getId()) {
			case R.id.pre_btn :
				// A negative index wraps to the end of the list, for example -1 becomes length -
				// 1.
				if (mItemIds.length > 5) {
					currentTag -= 1;
					if (currentTag < 0)
						currentTag = currentTag + mItemIds.length;
					mItem1.setText(mItemTitles[currentTag]);
					mItem1.setSelected(currentTag == mCurrentItem);
					mItem1.setTag(Integer.valueOf(currentTag));
					if (mItemIds.length > 1) {
						nowTag = (currentTag + 1) % mItemIds.length;
						mItem2.setText(mItemTitles[nowTag]);
						mItem2.setSelected(nowTag == mCurrentItem);
						mItem2.setTag(Integer.valueOf(nowTag));
						if (mItemIds.length > 2) {
							nowTag = (nowTag + 1) % mItemIds.length;
							mItem3.setText(mItemTitles[nowTag]);
							mItem3.setSelected(nowTag == mCurrentItem);
							mItem3.setTag(Integer.valueOf(nowTag));
						}// end if
					}// end if
					break;
				}// end if
			case R.id.item1 :
			case R.id.item2 :
			case R.id.item3 :
				setSelectItem(v);
				break;
			case R.id.next_btn :
				if (mItemIds.length > 5) {
					lastTag = currentTag;
					nowTag = (currentTag + 1) % mItemIds.length;
					mItem1.setText(mItemTitles[nowTag]);
					mItem1.setSelected(nowTag == mCurrentItem);
					mItem1.setTag(Integer.valueOf(nowTag));
					if (mItemIds.length > 1) {
						nowTag = (lastTag + 2) % mItemIds.length;
						mItem2.setText(mItemTitles[nowTag]);
						mItem2.setSelected(nowTag == mCurrentItem);
						mItem2.setTag(Integer.valueOf(nowTag));
						if (mItemIds.length > 2) {
							lastTag = nowTag;
							nowTag = (lastTag + 1) % mItemIds.length;
							mItem3.setText(mItemTitles[nowTag]);
							mItem3.setSelected(nowTag == mCurrentItem);
							mItem3.setTag(Integer.valueOf(nowTag));
						}// end if
					}// end if
					break;
				}// end if
				setSelectItem(v);
				break;
			default :
				return;
		}// end switch
	}// end method

	/**
	 * 
	 * @param item
	 *            : selected item
	 */
	private void setSelectItem(Button item) {
		// Makes the tapped tab current, clears the selection on the other tabs and refreshes the
		// panels. The pre and next buttons are cleared only when they serve as tabs, which happens
		// with exactly 4 or 5 alerts.
		mCurrentItem = ((Integer) item.getTag()).intValue();
		item.setSelected(true);
		iDatebaseID = mItemIds[mCurrentItem];
		if (!item.equals(mItem1))
			mItem1.setSelected(false);
		if (!item.equals(mItem2))
			mItem2.setSelected(false);
		if (!item.equals(mItem3))
			mItem3.setSelected(false);
		if (mItemIds.length == 4) {
			if (!item.equals(mNextAlert))
				mNextAlert.setSelected(false);
		} else if (mItemIds.length == 5) {
			if (!item.equals(mPreAlert))
				mPreAlert.setSelected(false);
			if (!item.equals(mNextAlert))
				mNextAlert.setSelected(false);
		}
		setAlertBook();
	}// end method

	/**
	 * Routes a tap on each edit row to its picker or dialog. Rows that a subclass did not create
	 * are null and never match.
	 */
	@Override
	public void firstClick(SelectMoreView mv) {
		if (mv.equals(mMusic)) {
			doPickRingtone();
		} else if (mv.equals(mRemark)) {
			showDialog(REMARK_DIALOG_ID);
		} else if (mv.equals(mDate)) {
			showDialog(DATE_DIALOG_ID);
		} else if (mv.equals(mLoopType)) {
			showDialog(LOOP_DIALOG_ID);
		} else if (mv.equals(mBeforeDays)) {
			showDialog(BEFORE_DAYS_DIALOG_ID);
		}
	}// end method

	/**
	 * Offers 8 choices, "none" and then 1 to 7 days, where the chosen index is the advance value
	 * itself. The initially checked item is iBeforeDays at the time the dialog is first built.
	 */
	protected Dialog createBeforeDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.set_before);
		final String item[] = new String[8];
		item[0] = getString(R.string.not_before_ex);
		
		for (int i = 1; i < item.length; i++) {
			item[i] = i + getString(R.string.days);
		}
		
		dlg.setSingleChoiceItems(item, iBeforeDays, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iBeforeDays = which;
				if (iBeforeDays == 0) {
					mBeforeDays.setValue(getString(R.string.not_before), false);
				} else
					mBeforeDays.setValue(getString(R.string.before) + item[iBeforeDays], false);
				dialog.dismiss();
			}
		});
		return dlg.create();
	}// end method

	@Override
	public void onDateChange(CharSequence txt) {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer = null;
		}
		goLED(false);
	}

	/**
	 * In the detail view the button only switches to editing. Otherwise it saves: a positive code
	 * from getAlertData keeps the screen open with an error toast, while -1 closes the screen
	 * without writing anything.
	 */
	@Override
	public void onClickBottomBtn(View view) {
		if (iPageStatus == IS_DETAIL_ALERT) {
			iPageStatus = IS_EDIT_ALERT;
			setAlertBook();
			return;
		}
		ContentValues values = new ContentValues();
		int i = getAlertData(values);
		if (i > 0) {
			Toast.makeText(AlertBase.this, getString(R.string.update_save_failed), Toast.LENGTH_LONG).show();
			return;
		}
		if (i == 0) {
			if (iPageStatus == IS_NEW_ALERT) {
				Uri uri = getContentResolver().insert(AlertProvider.URI_ALERT, values);
				if (uri == null) {
					Toast.makeText(AlertBase.this, getString(R.string.update_title_failed), Toast.LENGTH_LONG).show();
					return;
				} else {
					// The new row id is taken from the last segment of the returned URI, and the
					// caller receives it as the result.
					iDatebaseID = Integer.valueOf(uri.getLastPathSegment());
					iPageStatus = IS_EDIT_ALERT;
					Intent intent = new Intent();
					intent.putExtra(EXTRA_ID, iDatebaseID);
					setResult(RESULT_OK, intent);
				}
			} else {
				int rows = getContentResolver().update(AlertProvider.URI_ALERT, values, "_id=" + iDatebaseID, null);
				if (rows < 1) {
					Toast.makeText(AlertBase.this, getString(R.string.update_title_failed), Toast.LENGTH_LONG)
						.show();
					return;
				}
				// The caller receives RESULT_OK only when the title or the schedule changed.
				if (mTitle.haveChange() || mTimeChange) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_ID, iDatebaseID);
					setResult(RESULT_OK, intent);
				}
			} // end if-else
			// The service is restarted for this id after every successful insert or update.
			AlertService.startService(this, iDatebaseID);
		}// end if
		finish();
	}// end method

	/**
	 * Opens the system ringtone picker with the current choice preselected. Request code 138 must
	 * match the check in onActivityResult.
	 */
	private void doPickRingtone() {
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// Allow user to pick 'Default'
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		// Show ringtones and alarms
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
		// don't show Silent
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		Uri uri;
		if (mSelectRingtone != null)
			uri = Uri.parse(mSelectRingtone);
		else
			uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		startActivityForResult(intent, 138);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && 138 == requestCode) {
			// A picked tone replaces mSelectRingtone. The row label is updated only when a
			// Ringtone can be built from the URI.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			mSelectRingtone = uri.toString();
			Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
			if (ringtone != null) {
				String str = ringtone.getTitle(this);
				mMusic.setValue(str, false);
				return;
			}
		}
	}

	/**
	 * The framework creates each dialog id once and then reuses it, so per-show updates belong in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DATE_DIALOG_ID :
				dlg = mDate.getEditDialog(0);
				break;
			case REMARK_DIALOG_ID:
				dlg = mRemark.getEditDialog(R.string.al_tl_head3);
				break;
			case TITLE_DIALOG_ID: {
				// Prefilled with the current title. Only OK copies the text back, so a cancel
				// leaves the title unchanged.
				final EditText et = new EditText(this);
				et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
				AlertDialog.Builder dg = new AlertDialog.Builder(this);
				dg.setTitle(R.string.al_tl_head8);
				dg.setView(et);
				et.setText(mTitle.getText());
				dg.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTitle.setText(et.getText());
					}
				});
				dlg = dg.create();
			}
				break;
			// Cannot be cancelled, so OK is the only way to stop ringing and record the finish.
			// When "again" is checked, the next alert is set to now plus the snooze time,
			// otherwise 0 is passed. AlertList's handler is then sent the alert id as the message
			// code.
			case FINISH_ALERT_DIALOG_ID:
				AlertDialog.Builder dg = new AlertDialog.Builder(this);
				dg.setTitle(R.string.finish_alert);
				dg.setMessage(R.string.over_time);
				LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.finish_item, null);
				mAgainAlert = (CheckBox) layout.findViewById(R.id.is_again);
				mAgainAlert.setChecked(mSettings.bUseAgain);
				layout.findViewById(R.id.set_again).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(AGAIN_TIME_DIALOG_ID);
					}
				});
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				dg.setView(layout);

				dg.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mPlayer != null) {
							mPlayer.stop();
							mPlayer = null;
						}
						goVibrate(false);
						goLED(false);
						long nextAlertLongTime = 0;
						boolean bIsUseAgain = mAgainAlert.isChecked();
						if (bIsUseAgain) {
						    nextAlertLongTime = System.currentTimeMillis() + AlertSettings.getInstance(null).getAgainTime();
	                    }
						mSettings.setUseAgain(bIsUseAgain);
						AlertManager manager = new AlertManager(AlertBase.this);
						manager.onFinishAlert(iDatebaseID, mFinishAlertTime, nextAlertLongTime);
						if (AlertList.mFinishAlert != null)
							AlertList.mFinishAlert.sendEmptyMessage(iDatebaseID);
					}
				});
				dg.setCancelable(false);
				dlg = dg.create();
				break;
			case BEFORE_DAYS_DIALOG_ID:
				dlg = createBeforeDialog();
				break;
			case LOOP_CUSTOM_DIALOG_ID:
			    dlg = dlgLoopType.getCustomDialog();
                break;
			case LOOP_WEEK_DIALOG_ID:
			    dlg = dlgLoopType.getWeekDialog();
                break;
			case LOOP_DAY_OF_MONTH_DIALOG_ID:
			    dlg = dlgLoopType.getDayOfMonthDialog();
                break;
			// Picking a different snooze duration stores its index and relabels the checkbox in
			// the finish dialog.
			case AGAIN_TIME_DIALOG_ID: {
				AlertDialog.Builder dg3 = new AlertDialog.Builder(this);
				dg3.setTitle(R.string.finish_alert);
				dg3.setSingleChoiceItems(R.array.again, mSettings.againTime, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which != mSettings.againTime) {
							mSettings.setAgainTime(which);
							String times[] = getResources().getStringArray(R.array.again);
							mAgainAlert.setText(getString(R.string.again_alert, times[which]));
						}
						dialog.dismiss();
					}
				});
				dlg = dg3.create();
			}
				break;
			default :
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}// end method

	/**
	 * Runs on every show of the finish dialog. It refreshes the snooze label from the settings
	 * and, when history saving is on, inserts a history row with the title, remark, ring time and
	 * id before using the title as the dialog title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == FINISH_ALERT_DIALOG_ID) {
			int pos = AlertSettings.getInstance(null).againTime;
			String times[] = getResources().getStringArray(R.array.again);
			mAgainAlert.setText(getString(R.string.again_alert, times[pos]));
			if (AlertSettings.getInstance(null).autoSaveHis) { // save to history
				ContentValues values = new ContentValues();
				CharSequence str = mDetailRemark.getText();
				if (!TextUtils.isEmpty(str))
					AlertProvider.putValue(AlertProvider.COL_HIS_REMARK, values, str);
				str = mDetailTitle.getText();
				AlertProvider.putValue(AlertProvider.COL_HIS_TITLE, values, str);
				AlertManager manager = new AlertManager(this);
				AlertProvider.putValue(AlertProvider.COL_HIS_TIME, values, manager
					.dateToStringEx(mFinishAlertTime));
				AlertProvider.putValue(AlertProvider.COL_HIS_ID, values, iDatebaseID);
				getContentResolver().insert(AlertProvider.URI_HISTORY, values);
				dialog.setTitle(str);
			} else
				dialog.setTitle(mDetailTitle.getText());
			goLog("onPrepareDialog", "time:" + System.currentTimeMillis());
		}
	}// end method
}
