/*
 * Base activity for the app's screens. On creation it binds AlertSettings to the private "set"
 * preferences, picks a layout by screen width and finds the middle container. It also routes
 * bottom-button clicks to onClickBottomBtn, which subclasses override. On a fresh creation it
 * starts an update check, and onCreateDialog asks that checker for a dialog before falling back to
 * the default. The class also holds shared tables for alert types, loop types and display flags,
 * plus a dip-to-pixel helper and error-level logging.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class BasePanel extends Activity {

	/**
	 * Read once at class load from the system display metrics.
	 */
	public static final float DENSITY = 
		Resources.getSystem().getDisplayMetrics().density;

	public static int dipToPixel(int dip) {
		// Adding 0.5 rounds to the nearest pixel: 15 dip at density 1.5 gives 22.5 + 0.5, which
		// truncates to 23.
		return (int)(dip * DENSITY + 0.5f);
	}

	public static String EXTRA_ID = "alert_id";
	public static String EXTRA_STATUS = "alert_status";
	public static String EXTRA_TYPE = "alert_type";
	public static String EXTRA_TIME = "alert_time";

	// view
	protected LinearLayout mMiddleView;
	protected Button mBottomBtn;

	// const
	protected static final int showYear=1,showMonth=2,showDay=4,showHour=16,
	showMinute=32,showSecond=64,showUser=128,showUserYear=256,showTimes=512,showDays=1024;

	// enum AlertMode
	protected int[] mAlertDateMode = new int[]{
			showHour+showMinute,
			showUser+showDay+showMonth+showYear,
			showUserYear+showUser+showDay+showMonth+showYear,
			showHour+showMinute,
			showDay,
			showDay,
			showUser+showDay+showMonth,
			showDay,
			showDay,
			showHour+showMinute+showSecond,
			showHour+showMinute,
			showUser+showDay+showMonth+showYear,
			showTimes,
			showDays,
			showHour+showMinute,
			showHour+showMinute,
			showHour+showMinute,
			showDay+showMonth,
			showHour+showMinute,
			showHour+showMinute,
			0
	};

	public enum AlertType {
		AT_WAKEUP,/*叫醒*/ 
		AT_PARTY,/*party*/ 
		AT_ANNI,/*周年庆*/
		AT_BIRTHDAY,/*生日 */
		AT_GREETING,/*问候*/
		AT_CREDITCARD,/*信用卡*/
		AT_BANK_LOAN,/*银行贷款*/
		AT_RENT,/*租房*/
		AT_CONFERENCE,/*会议*/
		AT_ROTATING_SHIFT,/*轮班*/
		AT_COUNTRY,//纪念日
		AT_CUSTOM,/*自定义*/
		AT_COUNT_DONW,/*倒数日*/
		AT_CHIME,/*整点报时*/
		AT_RING_ONE,/*响一次*/
		AT_WEEKLY,/*每周一次*/
		AT_MONTHLY,/*每月一次*/
		AT_YEARLY,/*每年一次*/
		AT_INTERVAL,/*间隔一段时间*/
		AT_UTILITY,/*水电气费*/
		AT_MEDICINE,/*吃药*/
		AT_NONE/*预留*/;        
	}

	public enum LoopType {
		LT_ONE,/* 一次活动 */		
		LT_BY_DAY,/* 日循环 */		
		LT_BY_WEEK,/* 周循环 */		
		LT_BY_MONTH,/* 月循环 */		
		LT_BY_YEAR,/* 年循环 */
		LT_WORK_DAY,/* 工作日循环 */    
		LT_CHI_YAO,//吃药
		LT_LUN_BAN,//轮班
		LT_CUSTOM_WEEK,
		LT_N_WEEKS,
		LT_INTEGER_HOUR//逐小时闹钟
	}

	protected int[] mAlertList = new int[]{
			R.string.al_title0, R.string.al_title1,R.string.al_title2,R.string.al_title3,R.string.al_title4,
			R.string.al_title5, R.string.al_title6,R.string.al_title7,R.string.al_title8,R.string.al_title9,
			R.string.al_title10,R.string.al_title11,R.string.al_title12,R.string.al_title13,R.string.al_title14,
			R.string.al_title15, R.string.al_title16,R.string.al_title17,R.string.al_title18,R.string.al_title19,
			R.string.al_title20
	};

	/**
	 * Cached across all panels from the first creation; 0 means not yet measured.
	 */
	private static int screenWidth=0;

	protected void hideBottomBtn() {
		mBottomBtn.setVisibility(Button.GONE);
	}    

	public String getLtTitle(LoopType lt){
		// Indexed by LoopType ordinal, with one entry per constant. The 0 entries for LT_CHI_YAO
		// and LT_LUN_BAN give an empty string.
		int[] lt_title = new int[]{
			R.string.loop_one,R.string.loop_day,R.string.loop_week,R.string.loop_month,R.string.loop_year,
			R.string.loop_workday,0,0,R.string.loop_custom,R.string.loop_n_week,R.string.loop_integer
		};    
		return lt_title[lt.ordinal()]==0?"":getString(lt_title[lt.ordinal()]);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//init this
		AlertSettings.getInstance(getSharedPreferences("set",MODE_PRIVATE));
		//初始化内容
		if(screenWidth==0){
			Display dp = getWindowManager().getDefaultDisplay();
			screenWidth = dp.getWidth();
		}
		// A width of 240 or less takes base_240, up to 480 takes base_480, and anything wider
		// takes base; 320 px picks base_480.
		if(screenWidth<=240)
			setContentView(R.layout.base_240);
		else if(screenWidth<=480)
			setContentView(R.layout.base_480);
		else
			setContentView(R.layout.base);
		// Lookups must follow setContentView, since the views come from the layout chosen above.
		mMiddleView = (LinearLayout)findViewById(R.id.middle_view);

		//初始化底部按钮
		mBottomBtn = (Button)findViewById(R.id.btn_bottom);
		mBottomBtn.setTextColor(Color.BLACK);
		mBottomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onClickBottomBtn(v);
			}
		});


		// Skipped on recreation, which leaves update null so onCreateDialog goes straight to the
		// default.
		if(savedInstanceState == null){
			update = new UpdateService(this);
			update.checkUpdate("versionClock");
		}
	}

	private UpdateService update;
	/**处理最底部按钮的点击*/
	public void onClickBottomBtn(View v){
	}

	/**
	 * An update dialog takes precedence; a null result from it falls through to the default.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		// try update dialog
		if(null != update) {
			dlg = update.onCreateDialog(id);
			if(null != dlg)
				return dlg;
		}
		dlg = super.onCreateDialog(id);
		return dlg;
	}

	public static void goLog(String name,String msg){
		Log.e(name, msg);
	}
	public static void goLog(String msg){
		Log.e("AnClock", msg);
	}
}
