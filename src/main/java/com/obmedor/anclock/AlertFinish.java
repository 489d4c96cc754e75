/*
 * Shows a full-screen prompt for a due alert, plays a ringtone, vibrates and flashes the LED, then
 * records how the user dismissed it. finishAlert starts the screen, and onCreate reads the first
 * alert's id and time from the launch extras. Each later start while the screen is open arrives in
 * onNewIntent, which appends the alert to two parallel queues. Every arrival is written to history
 * through insertHistory before the user acts on it. showOne loads an alert row into the views and
 * drives the sound, vibration and LED through a Handler, and the OK button reports the current
 * alert before showing the next queued one or closing.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmedor.anclock.alerts.AlertBase;

import java.util.Vector;

/**
 * Full-screen prompt for a due alert. Alerts that arrive while it is open are queued in mAlertIds,
 * their times in mAlertTimes, and shown one at a time, oldest first, each finished with its own time.
 */
public class AlertFinish extends Activity implements View.OnClickListener{
	/**
	 * Id of the alert row on screen now; showOne replaces it and OK passes it to AlertManager.
	 */
	private int iDatebaseID;
	private TextView mTitle;
	private TextView mMessage;
	/**
	 * Taken from the shown alert's vibrate column; goVibrate does nothing while it is false.
	 */
	private boolean haveVibrate;
	private CheckBox mAgainAlert;
	/**
	 * Due time of the shown alert, passed together with iDatebaseID when the alert is finished.
	 */
	private long mFinishAlertTime;
	/**
	 * Ringtone playing for the shown alert, or null once it has been stopped.
	 */
	protected Ringtone mPlayer;
	private String mSelectRingtone;
	private AlertSettings mSettings;
	/**
	 * Ids waiting to be shown, kept index-aligned with mAlertTimes: onNewIntent adds to both, and
	 * the OK button and back key remove from both together.
	 */
	private Vector<Integer> mAlertIds;
	private Vector<Long> mAlertTimes = new Vector<Long>();
	/**
	 * Handler for the alert on screen; showOne builds a new one for each alert.
	 */
	private Handler mRinger;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers that are not an Activity start the screen; the bundle
	 * carries the alert id and its due time.
	 */
	public static void finishAlert(Context context,int type,int id,long time){
		Intent intent=new Intent();
		intent.setClass(context, AlertFinish.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Bundle bundle = new Bundle();
		bundle.putInt(BasePanel.EXTRA_STATUS, AlertBase.IS_FINISH_ALERT);
		bundle.putInt(BasePanel.EXTRA_ID, id);
		bundle.putLong(BasePanel.EXTRA_TIME, time);
		
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// getExtras must not be null here; a missing id or time reads as 0.
		final Bundle bd=intent.getExtras();
		
		int id=bd.getInt(BasePanel.EXTRA_ID);
		long time = bd.getLong(BasePanel.EXTRA_TIME);
		
		// History is written on arrival, so a queued alert is recorded even if it is later skipped
		// with the back key.
		insertHistory(id,time);
		if(mAlertIds == null)
			mAlertIds = new Vector<Integer>();
		mAlertIds.add(id);
		mAlertTimes.add(time);
	}
	
	private void insertHistory(int id, long time){
		final Uri uri=Uri.withAppendedPath(AlertProvider.URI_ALERT,String.valueOf(id));
		Cursor c=getContentResolver().query(uri,null,null,null,null);
		if(c!=null){
			// A row is copied only if the alert still exists and automatic history saving is on;
			// the settings singleton fetched with null was set up in onCreate.
			if(c.moveToFirst() && AlertSettings.getInstance(null).autoSaveHis){
				ContentValues cv=new ContentValues();

				CharSequence txt=AlertProvider.getString(c,AlertProvider.COL_REMARK);
				// An empty remark is left out of the history row, but the title is always copied.
				if(!TextUtils.isEmpty(txt)){
					AlertProvider.putValue(AlertProvider.COL_HIS_REMARK,cv,txt);
				}
				txt=AlertProvider.getString(c,AlertProvider.COL_TITLE);
				AlertProvider.putValue(AlertProvider.COL_HIS_TITLE,cv,txt);

				AlertManager am = new AlertManager(this);
				AlertProvider.putValue(AlertProvider.COL_HIS_TIME,cv,am.dateToStringEx(time));
				
				AlertProvider.putValue(AlertProvider.COL_HIS_ID,cv,id);
				getContentResolver().insert(AlertProvider.URI_HISTORY,cv);
			}
			c.close();
		}
	}
	
	private void showOne(int id){
		final Uri uri=Uri.withAppendedPath(AlertProvider.URI_ALERT,String.valueOf(id));
		Cursor c=getContentResolver().query(uri,null,null,null,null);
		// A missing or deleted alert closes the screen without ringing.
		if(c==null){
			finish();
		}else{
			if(!c.moveToFirst()){
				c.close();
				finish();
			}else{
				iDatebaseID = id;
				mTitle.setText(AlertProvider.getString(c,AlertProvider.COL_TITLE));
				// Vibration is on only when the column holds 1; a missing value counts as 0.
				haveVibrate=(AlertProvider.getInt(c,AlertProvider.COL_VIBRATE,0)==1);
				CharSequence cs = AlertProvider.getString(c,AlertProvider.COL_MUSIC);
				// An empty ringtone column plays the default ringtone.
				mSelectRingtone = TextUtils.isEmpty(cs) ? null : cs.toString();

				final String noremark=getString(R.string.no_data_remark);

				cs = AlertProvider.getString(c,AlertProvider.COL_REMARK);
				// The remark view is hidden when the remark is empty or equals the app's no-remark
				// placeholder text.
				if(TextUtils.isEmpty(cs) || cs.equals(noremark)){
					mMessage.setVisibility(View.GONE);
				}else{
					mMessage.setText(cs);
					mMessage.setVisibility(View.VISIBLE);
				}
				
				// 11 starts ringing, vibration and LED; 12 stops ringing after the configured time.
				// The stop pending for the alert shown before is dropped, so it can't cut this one short.
				if(mRinger != null)
					mRinger.removeMessages(12);
				mRinger = new Handler(){

					public void handleMessage(Message msg) {
						if(msg.what == 11){
							Uri uri;
							if(mSelectRingtone != null)
								uri = Uri.parse(mSelectRingtone);
							else
								uri=RingtoneManager.getActualDefaultRingtoneUri(AlertFinish.this,RingtoneManager.TYPE_RINGTONE);
							// Any ringtone still playing is stopped first, so two never overlap.
							if(mPlayer != null){
								mPlayer.stop();
								mPlayer = null;
							}
							// With no chosen ringtone and no system default, nothing plays, but
							// vibration and LED still start.
							if(uri != null){
								mPlayer=RingtoneManager.getRingtone(AlertFinish.this,uri);
								mPlayer.play();
							}
							goVibrate(true);
							goLED(true);
							// The stop arrives ringTime milliseconds later and also ends
							// vibration; the LED stays on until OK or destroy.
							sendEmptyMessageDelayed(12, AlertSettings.getInstance(null).ringTime);
						}
						else if(msg.what == 12){
							if(mPlayer != null){
								mPlayer.stop();
								mPlayer = null;
							}
							goVibrate(false);
						}
					}
					
				};
				// The Handler belongs to the main thread, so ringing starts only after showOne
				// returns and the cursor is closed.
				mRinger.sendEmptyMessage(11);
				c.close();
			}
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The settings singleton is built from the "set" preferences only if nothing has created
		// it yet.
		mSettings = AlertSettings.getInstance(null);
		if(mSettings == null)
			mSettings = AlertSettings.getInstance(getSharedPreferences("set", MODE_PRIVATE));
		
		setContentView(R.layout.finish);
		
		mAgainAlert = (CheckBox)findViewById(R.id.check_again);
		mAgainAlert.setChecked(mSettings.bUseAgain);
		
		mTitle = (TextView)findViewById(R.id.title);
		mMessage = (TextView)findViewById(R.id.msg);
		
		Button okButton=(Button)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(mPlayer != null){
					mPlayer.stop();
					mPlayer=null;
				}
				goVibrate(false);
				goLED(false);
				long again = 0;
				boolean use = mAgainAlert.isChecked();
				if(use ){
					 // getAgainTime() is added to the current time in milliseconds, so 300000
					 // schedules the repeat five minutes ahead; unchecked leaves again at 0.
					 again = System.currentTimeMillis() + AlertSettings.getInstance(null).getAgainTime();					
				}
				mSettings.setUseAgain(use);
				AlertManager am = new AlertManager(AlertFinish.this);
				am.onFinishAlert(iDatebaseID,mFinishAlertTime,again);
				
				// The open alert list, if there is one, is told which alert finished; the alert id
				// is sent as the message code.
				if(AlertList.mFinishAlert != null)
					AlertList.mFinishAlert.sendEmptyMessage(iDatebaseID);
				
				if(mAlertIds != null && mAlertIds.size() != 0) {
					// showOne reads the head id before both queues drop it, and the head time
					// becomes the time this next alert will be finished with.
					showOne(mAlertIds.get(0));
					mFinishAlertTime = mAlertTimes.remove(0);
					mAlertIds.remove(0);
				}	
				else
					finish();
			}
		});
		final Intent intent=getIntent();
		final Bundle bd=intent.getExtras();
		iDatebaseID=bd.getInt(AlertBase.EXTRA_ID);
		mFinishAlertTime = bd.getLong(AlertBase.EXTRA_TIME);
		insertHistory(iDatebaseID, mFinishAlertTime);
		
		// againTime is an index into the "again" string array and must be within its bounds; the
		// chosen entry is put into the checkbox label.
		int pos = AlertSettings.getInstance(null).againTime;
		String[] againTimes = getResources().getStringArray(R.array.again);
		mAgainAlert.setText(getString(R.string.again_alert,againTimes[pos]));
		
		showOne(iDatebaseID);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Back is consumed. With alerts queued it shows the next one without reporting the current
		// one to AlertManager, and otherwise it does nothing. Other keys return false.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mAlertIds != null && mAlertIds.size() != 0) {
				showOne(mAlertIds.get(0));
				mFinishAlertTime = mAlertTimes.remove(0);
				mAlertIds.remove(0);
				bRet = true;
			}	
			else
				bRet = true;	
		}
		return bRet;
	}

	/**
	 * Posts or removes a light-only notification that is blue, 100 ms on and 100 ms off; the same
	 * id in notify and cancel lets the cancel remove what notify posted.
	 */
	protected void goLED(boolean isPlay){
		NotificationManager notifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(isPlay){
			Notification notification=new Notification();
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 100; //闪光时间，毫秒
			notification.ledOffMS = 100;
			notification.flags = Notification.FLAG_SHOW_LIGHTS ;
			notifyMgr.notify(18736, notification);
		}else{
			notifyMgr.cancel(18736);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer = null;
		}

		goLED(false);
	}

	private void goVibrate(boolean bTurnON){
		if(haveVibrate){
			Vibrator vb=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			if(vb!=null){
				if(!bTurnON){
					vb.cancel();
				}else{
					// The pattern waits 500 ms, then gives three 400 ms pulses with 500 ms gaps,
					// about 2.7 s in all; -1 plays it once.
					long[] ls={500,400,500,400,500,400};
					vb.vibrate(ls,-1);
				}
			}
		}
	}

	/**
	 * Runs the same finishing steps as the OK button's listener, but neither moves on to a queued
	 * alert nor closes the screen.
	 */
	public void onClick(View v) {
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer=null;
		}
		goVibrate(false);
		goLED(false);
		long again = 0;
		boolean use = mAgainAlert.isChecked();
		if(use ){
			 again = System.currentTimeMillis() + AlertSettings.getInstance(null).getAgainTime();					
		}
		mSettings.setUseAgain(use);
		AlertManager am = new AlertManager(this);
		am.onFinishAlert(iDatebaseID,mFinishAlertTime,again);

		if(AlertList.mFinishAlert != null)
			AlertList.mFinishAlert.sendEmptyMessage(iDatebaseID);
	}
}
