/*
 * Computes when each alert stored in AlertProvider should next ring, and schedules it as a wake-up
 * broadcast through AlarmManager, with one pending alarm per alert id. getFirstAlertTime turns a
 * row's start date, time and loop type into its first occurrence. getNextAlertTime jumps whole
 * days from there, then steps to the first occurrence later than both a given time and the row's
 * finish time, or returns a pending snooze time instead. The start methods pass that result, less
 * the lead time from getBeforeTime, to AlarmManager, and onFinishAlert records the finish and
 * snooze times so the next computation moves past them. getTodayAlert, getTodayFinishAlert and
 * getMissAlert walk a cursor of rows and report through the QueryAlert callbacks.
 */
package com.obmedor.anclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.obmedor.anclock.BasePanel.LoopType;
import com.obmedor.anclock.alerts.LoopMode;

import java.text.DateFormat;
import java.util.Calendar;

public class AlertManager {
	/**
	 * Used for the content resolver, the alarm service and the system date and time formats.
	 */
	private Context mContext;
	
	/**
	 * Callbacks for the cursor walkers: onStartAlert comes from getTodayAlert, onTodayFinishFound
	 * from getTodayFinishAlert and onMissFound from getMissAlert. Each gets the cursor positioned
	 * on the matching row.
	 */
	public static interface QueryAlert
	{
		public void onStartAlert(Cursor c, boolean today, long time);
		public void onTodayFinishFound(Cursor c);
		public void onMissFound(Cursor c, long time);
	};
	//////////////////////////////////////////////////////////////////////////////
	public AlertManager(Context con)
	{
		mContext = con;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 开始所有的提醒
	 */
	public void startAlert()
	{
		// Schedules every row. Passing -1 as the time makes the cursor overload compute the next
		// occurrence from now and take the row's own lead time.
		Cursor c = mContext.getContentResolver().query(AlertProvider.URI_ALERT, 
				null, null, null, null);
		if (c != null)
		{
			c.moveToFirst();
			for(int i=0; i<c.getCount(); i++)
			{
				startAlert(c, -1L, 0L);
				c.moveToNext();
			}
			
			c.close();
		}
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 开始某一个提醒
	 * @param id 要开始的提醒ID
	 */
	public void startAlert(int id)
	{
		// Same as startAlert() but for the single row addressed by id.
		Uri uri = Uri.withAppendedPath(AlertProvider.URI_ALERT, String.valueOf(id));
		Cursor c = mContext.getContentResolver().query(uri,	null, null, null, null);
		if (c!=null)
		{
			c.moveToFirst();
			startAlert(c, -1, 0);
			c.close();
		}
	}
	//////////////////////////////////////////////////////////////////////////////
	private boolean startAlert(int id, int type, long time, long before)
	{
		boolean ret = false;
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = AlertReceiver.getIntent();
		Bundle bd = new Bundle();
		bd.putInt(BasePanel.EXTRA_ID, id);
		bd.putInt(BasePanel.EXTRA_TYPE, type);
		bd.putLong(BasePanel.EXTRA_TIME, time);
		intent.putExtras(bd);
		// The request code is the alert id, so each alert owns one PendingIntent.
		// FLAG_UPDATE_CURRENT swaps in the new extras, and AlarmManager.set on an existing
		// PendingIntent replaces its earlier alarm, so rescheduling an id leaves one alarm.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, id, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (pi != null)
		{
			ret = true;
			// The alarm fires "before" ms ahead of the occurrence (a snooze passes the gap to its
			// own time), while the extras keep the occurrence time itself.
			long at = time - before;
			BasePanel.goLog("startAlert", "time:" + at +  
					" id:" + id + "  now:" + System.currentTimeMillis());
			am.set(AlarmManager.RTC_WAKEUP, at, pi);
		}	
		
		return ret;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 停止某一个提醒的任务
	 * @param id 要停止的ID
	 * @return true 成功，false 失败
	 */
	public boolean cancelAlert(int id)
	{
		boolean ret = false;
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = AlertReceiver.getIntent();
		// Rebuilt with the same intent source and request code as in startAlert. Extras take no
		// part in PendingIntent matching, so this one cancels the alarm set there.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (pi != null)
		{
			ret = true;
			BasePanel.goLog("cancelAlert", "id:" + id + " " + pi.toString());
			am.cancel(pi);
		}
		
		return ret;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 从某一个提醒的时间游标或者子游标(农历读板或者吃药时间段)中查找第一次提醒时的时间
	 * @param c 主游标，其中包含了从哪一天开始提醒，以及时间，以及周期的模式等
	 * @param lt 主游标中的提醒周期模式
	 * @param cs 主游标中的子周期模式
	 * @param c2 提醒的子游标，主要用于吃药和农历
	 * 特别说明：c2为NULL时，表示有函数内部去获取子游标，在子游标使用完成后还需要关闭。如果子游标是外部传进来的，则不需要关闭
	 * @return 时间毫秒数
	 */
	public long getFirstAlertTime(Cursor c, LoopType lt, int cs, Cursor c2)
	{
		// Stays 0 when the row has no start date; callers treat 0 as no alert time.
		long ret = 0;
		//get the start day
		CharSequence ds = AlertProvider.getString(c, AlertProvider.COL_DATE);
		//get the start time
		CharSequence dt = AlertProvider.getString(c, AlertProvider.COL_TIME);
		if (!TextUtils.isEmpty(ds))
		{
			// The start date is stored as year-month-day and the time as hour:minute:second.
			// Calendar months count from 0, hence the -1 below.
			String dayParts[] = ds.toString().split("-");
			String timeParts[] = null;
			if (dt!=null)
			{
				timeParts = dt.toString().split(":");
			}
			Calendar gc = Calendar.getInstance();
			// Without a three-part time the start is midnight of the start day.
			if (timeParts!=null&&timeParts.length == 3)
			{
				gc.set(Integer.valueOf(dayParts[0]), Integer.valueOf(dayParts[1])-1, 
						Integer.valueOf(dayParts[2]), Integer.valueOf(timeParts[0]), 
						Integer.valueOf(timeParts[1]), Integer.valueOf(timeParts[2]));
			}
			else
			{
				gc.set(Integer.valueOf(dayParts[0]), Integer.valueOf(dayParts[1])-1, 
						Integer.valueOf(dayParts[2]), 0, 0, 0);
			}
			// set() leaves the current milliseconds in place; clearing them keeps every computed
			// time on a whole second.
			gc.set(Calendar.MILLISECOND, 0);
			//first let move the find the day
			switch(lt)
			{
			case LT_BY_WEEK:
			{
				// cs is compared as a DAY_OF_WEEK number. For example, a Friday start (6) with cs
				// 2 adds 2-6+7 = 3 days to reach Monday, while a start on that weekday stays.
				if (cs>0)
				{
					int day = gc.get(Calendar.DAY_OF_WEEK);
					if (day<cs)
					{
						gc.add(Calendar.DAY_OF_MONTH, cs-day);
					}
					else if (day>cs)
					{
						gc.add(Calendar.DAY_OF_MONTH, cs-day+7);
					}
				}
			}//by week
			break;
			case LT_BY_MONTH:
			{
				if (cs>0)
				{
					// cs is a day of the month. A start on the 20th with cs 15 moves to the 15th
					// of the next month; a start on the 10th gives the 15th of the same month.
					int day = gc.get(Calendar.DAY_OF_MONTH);
					if (day>cs)
					{
						gc.add(Calendar.MONTH, 1);
					}
					gc.set(Calendar.DAY_OF_MONTH, cs);
				}
			}//by month
			break;
			// These loop types, and any type not listed (such as LT_ONE), start on the stored date
			// and time as parsed.
			case LT_BY_YEAR:
			case LT_BY_DAY:
			case LT_N_WEEKS:
			{
			}//nothing todo		
			break;
			case LT_WORK_DAY:
			{
				// A weekend start moves forward to Monday.
				int day = gc.get(Calendar.DAY_OF_WEEK);
				switch(day)
				{
				case Calendar.SATURDAY:
					gc.add(Calendar.DAY_OF_MONTH, 2);
					break;
				case Calendar.SUNDAY:
					gc.add(Calendar.DAY_OF_MONTH, 1);
					break;
				}
			}
			break;
			case LT_CHI_YAO:
			case LT_LUN_BAN:
			{
				// When c2 is null the sub rows are queried here and closed below. A cursor passed
				// in is left open and positioned on the row found, and getNextAlertTime steps on
				// from that position.
				Cursor sub;
				if (c2==null)
				{
					int id = AlertProvider.getInt(c, AlertProvider.COL_ID, -1);
					Uri uri = Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(id));
					sub = mContext.getContentResolver().query(uri,
							null, null, null, null);
				}
				else
				{
					sub = c2;
				}
				if (sub!=null)
				{
					if (sub.moveToFirst())
					{
						while(true)
						{
							dt = AlertProvider.getString(sub, AlertProvider.COL_SUB_WORK_TIME);
							if (dt!=null)
							{
								timeParts = dt.toString().split(":");
							}
							// The first row with a time sets the clock. For the lunar rotation
							// each earlier row without a time pushes the start one day later; for
							// the medicine type such rows are skipped within the same day. If no
							// row has a time, the parsed time stays.
							if (dt!=null&&timeParts.length==3)
							{
								gc.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
								gc.set(Calendar.MINUTE, Integer.valueOf(timeParts[1]));
								gc.set(Calendar.SECOND, Integer.valueOf(timeParts[2]));
								break;
							}
							else if (lt == LoopType.LT_LUN_BAN)
							{
								gc.add(Calendar.DAY_OF_MONTH, 1);
							}
							
							if (!sub.moveToNext()) break;
						}
					}
										
				
					if (c2==null)
					{
						sub.close();
					}
				}
			}//chi yao
			break;
			case LT_CUSTOM_WEEK:
			{
				// Walks forward a day at a time until the weekday is in the mask; cs 0 leaves the
				// start unchanged.
				while (cs>0 && !isMyWeek(gc, cs))
				{
					gc.add(Calendar.DAY_OF_MONTH, 1);
				}
			}//custom week
			break;
			case LT_INTEGER_HOUR:
			{
				// The start becomes the first marked hour counted from midnight, exactly on the
				// hour.
				int begin = getMyHour(cs, 0);
				gc.set(Calendar.HOUR_OF_DAY, begin);
				gc.set(Calendar.MINUTE, 0);
				gc.set(Calendar.SECOND, 0);
			}break;
			}//switch(lt)
			
			ret = gc.getTimeInMillis();
		}//if (!TextUtils.isEmpty(ds))
		
		return ret;
	}//getFirstAlertTime
	//////////////////////////////////////////////////////////////////////////////
	private String[] getSubTime(Cursor c)
	{
		// Returns the row's work time split into hour, minute and second, or null when it is
		// missing or not in three parts.
		String parts[] = null;
		CharSequence dt;
		dt = AlertProvider.getString(c, AlertProvider.COL_SUB_WORK_TIME);
		if (dt!=null)
		{
			parts = dt.toString().split(":");
		}
		if (dt!=null && parts.length==3)
		{
			return parts;
		}
		return null;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 判断时间用掩码判断该时间是否是一个周的某一天
	 * @param gc 日历
	 * @param cs 掩码
	 * @return true 是，flase，否
	 */
	private boolean isMyWeek(Calendar gc, int cs)
	{
		// DAY_OF_WEEK minus 1 gives 0 for Sunday through 6 for Saturday. The result is true when
		// every bit of that weekday's LoopMode.item entry is also set in cs.
		int index = gc.get(Calendar.DAY_OF_WEEK)-1;
		return ((LoopMode.item[index] & cs) == LoopMode.item[index]);
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 从当前这天，判断该天从哪一个小时开始有提醒
	 * @param cs 掩码
	 * @param begin 从哪一个小时开始
	 * @return -1,表示没有一个小时是提醒的，否则是不小于begin的第一个提醒小时
	 */
	private int getMyHour(int cs, int begin)
	{
		int ret = -1;
		// Scans hours begin through 23. A begin of 24 (from a current hour of 23) finds nothing
		// and gives -1.
		for(int j=begin; j<24; j++)
		{
			if ((LoopMode.item[j] & cs) != 0)
			{
				ret = j;
				break;
			}
		}
		return ret;
	}
	//////////////////////////////////////////////////////////////////////////////
	public long getBeforeTime(Cursor c)
	{
		// COL_ADVANCE counts hours for party alerts and days for all others. A value of 2 gives
		// 7,200,000 ms or 172,800,000 ms; 0 or a negative value is returned unchanged.
		long alertBefore = AlertProvider.getLong(c, AlertProvider.COL_ADVANCE, 0);
		if (alertBefore>0)
		{
			int type = AlertProvider.getInt(c, AlertProvider.COL_TYPE, 0);
			if (type==BasePanel.AlertType.AT_PARTY.ordinal())
			{
				alertBefore *= DateUtils.HOUR_IN_MILLIS;
			}
			else
			{
				alertBefore *= DateUtils.DAY_IN_MILLIS;
			}
		}//have before time
		return alertBefore;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 从当前体醒项目，获取时间后的下一个提醒时间，如果没有返回0
	 * @param c 当前要提醒的数据
	 * @param time 需要返回晚于这个时间的提醒
	 * @return 下一个提醒时间毫秒数
	 */
	public long getNextAlertTime(Cursor c, long time)
	{
		Cursor c2 = null;
		// The loop type is stored as an ordinal. The sub cursor is opened only for the two types
		// with sub rows, and stays open through getFirstAlertTime so its position carries into the
		// stepping below.
		LoopType lt = LoopType.values()[AlertProvider.getInt(c, AlertProvider.COL_LOOP_TYPE,
				LoopType.LT_BY_DAY.ordinal())];
		int cs = AlertProvider.getInt(c, AlertProvider.COL_LOOP_CUSTOM, 0);
		if (lt==LoopType.LT_LUN_BAN ||lt==LoopType.LT_CHI_YAO)
		{
			int id = AlertProvider.getInt(c, AlertProvider.COL_ID, -1);
			Uri uri = Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(id));
			c2 = mContext.getContentResolver().query(uri,
					null, null, null, null);
			if (c2==null)
			{
				BasePanel.goLog("c2 is null!!!!!");
				// Without sub rows these types have no occurrence, so 0 (no next) is returned.
				return 0;
			}
		}//if (lt==LoopType.LT_LUN_BAN ||lt==LoopType.LT_CHI_YAO)
		long now = getFirstAlertTime(c, lt, cs, c2);
		long finish = AlertProvider.getLong(c, AlertProvider.COL_FINISHED_TIME, 0);
		//第一次提醒时间晚于传入的时间和完成时间时，直接返回第一次提醒时间
		if (now>time && now>finish)
		{
			// The first occurrence is still ahead of both bounds, so it is returned as is.
			if(c2!=null && !c2.isClosed()) c2.close();
		}
		else
		{
			// A snooze time wins whenever it is later than time, even if it is not later than the
			// finish time.
			long again = AlertProvider.getLong(c, AlertProvider.COL_AGAIN_ALERT, 0);
			//再次提醒时间只有晚于传入的时间，才有效
			if (again>time)
			{
				now = again;
				if(c2!=null && !c2.isClosed()) c2.close();
			}
			else
			{
				Calendar gc = Calendar.getInstance();
				gc.setTimeInMillis(now);
				//安周期进行快速的时间前跳，1000*3600*24= 86400000
				long day = (time - now)/DateUtils.DAY_IN_MILLIS;
				// day is the whole days from the first occurrence to time; for example, first 1
				// Jan 08:00 and time 10 Jan 12:00 give 9, landing on 10 Jan 08:00, which is not
				// past time, so the loop's first step reaches 11 Jan 08:00. Every-N-weeks jumps
				// only whole periods (cs 2, day 30 gives 28 days) to keep its phase, and the lunar
				// rotation jumps whole rotations of c2's row count. Yearly alerts are not jumped.
				if (lt==LoopType.LT_N_WEEKS && cs>0)
				{
					gc.add(Calendar.DATE, (int)day/(cs*7)*(cs*7));
				}
				else if (day>0)
				{
					if (lt==LoopType.LT_LUN_BAN)
					{
						int total = c2.getCount();
						gc.add(Calendar.DATE, (int)day/total*total);
					}
					else if (lt!=LoopType.LT_BY_YEAR)
					{
						gc.add(Calendar.DATE, (int)day);
					}
				}
				
				now = gc.getTimeInMillis();
				
				// Each pass advances exactly one period from the last occurrence; the loop ends at
				// the first occurrence strictly later than both time and the finish time. A weekly,
				// every-N-weeks, custom-week or hourly loop without its value has none and gives 0.
				while (true)
				{
					switch(lt)
					{
					case LT_ONE:
					{
						// A one-time alert whose first time has passed has no next occurrence.
						now = 0;
						if(c2!=null && !c2.isClosed()) c2.close();
						return now;
					}
					case LT_BY_DAY:
					{
						gc.add(Calendar.DATE, 1);
						now = gc.getTimeInMillis();
					}
					break;
					
					case LT_BY_WEEK:
					{
						if (cs>0)
						{
							// The >= moves a start already on the target weekday a full week
							// ahead, e.g. Monday with cs 2 adds 7 days.
							int week = gc.get(Calendar.DAY_OF_WEEK);
							if (week<cs)
							{
								gc.add(Calendar.DAY_OF_MONTH, cs-week);
							}
							else if (week>=cs)
							{
								gc.add(Calendar.DAY_OF_MONTH, cs-week+7);
							}
							now = gc.getTimeInMillis();
						}
						else
						{
							BasePanel.goLog("week cs is 0!!!!!!!");
							return 0;
						}
					}
					break;
					case LT_BY_MONTH:
					{
						if (cs>0)
						{
							// From day cs or later, it goes to day cs of the next month. With cs 0
							// it adds one calendar month.
							int date = gc.get(Calendar.DAY_OF_MONTH);
							if (date>=cs)
							{
								gc.add(Calendar.MONTH, 1);
							}
							gc.set(Calendar.DAY_OF_MONTH, cs);
						}
						else
						{
							gc.add(Calendar.MONTH, 1);
						}
						now = gc.getTimeInMillis();
					}
						break;
					case LT_N_WEEKS:
					{
						if (cs>0)
						{
							gc.add(Calendar.DATE, 7*cs);
							now = gc.getTimeInMillis();
						}
						else
						{
							BasePanel.goLog("N week cs is 0!!!!!!!");
							return 0;
						}
					}
					break;
					case LT_BY_YEAR:
					{
						gc.add(Calendar.YEAR, 1);
						now = gc.getTimeInMillis();
					}
						break;
					case LT_WORK_DAY:
					{
						// Friday adds 3 and Saturday 2, both landing on Monday; every other day
						// adds 1.
						int week = gc.get(Calendar.DAY_OF_WEEK);
						switch(week)
						{
						case Calendar.FRIDAY:
							gc.add(Calendar.DAY_OF_MONTH, 3);
							break;
						case Calendar.SATURDAY:
							gc.add(Calendar.DAY_OF_MONTH, 2);
							break;
						default:
							gc.add(Calendar.DAY_OF_MONTH, 1);
						}
						now = gc.getTimeInMillis();
					}
					break;
					case LT_CHI_YAO:
					{
						// Moves to the next sub row that has a time, on the same day. Wrapping
						// past the last row starts the next day at the first row.
						while(true)
						{
							if (!c2.moveToNext())
							{
								gc.add(Calendar.DAY_OF_MONTH, 1);
								c2.moveToFirst();
							}
							String[] parts = getSubTime(c2);
							if (parts!=null&&parts.length==3)
							{
								gc.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
								gc.set(Calendar.MINUTE, Integer.valueOf(parts[1]));
								gc.set(Calendar.SECOND, Integer.valueOf(parts[2]));
								break;
							} 
						}
						now = gc.getTimeInMillis();
					}break;
					case LT_LUN_BAN:
					{
						// Each sub row is one day of the rotation, so every step moves one day and
						// one row, wrapping to the first. Rows without a time are days with no
						// alert and are stepped over.
						while(true)
						{
							if (!c2.moveToNext())
							{
								c2.moveToFirst();
							}
							gc.add(Calendar.DAY_OF_MONTH, 1);
							String[] parts = getSubTime(c2);
							if (parts!=null&&parts.length==3)
							{
								gc.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
								gc.set(Calendar.MINUTE, Integer.valueOf(parts[1]));
								gc.set(Calendar.SECOND, Integer.valueOf(parts[2]));
								break;
							}
						}
						now = gc.getTimeInMillis();
					}
					break;
					case LT_CUSTOM_WEEK:
					{
						if(cs!=0)
						{
							// Starts from the next day so the current day is never returned again.
							gc.add(Calendar.DAY_OF_MONTH, 1);
							while (!isMyWeek(gc, cs))
							{
								gc.add(Calendar.DAY_OF_MONTH, 1);
							}
							now = gc.getTimeInMillis();
						}
						else
						{
							BasePanel.goLog("custom week cs is 0!!!!!!!");
							return 0;
						}
					}
					break;
					case LT_INTEGER_HOUR:
					{
						if (cs!=0)
						{
							// For example, with hours 8 and 20 marked and the clock at 20:00, no
							// marked hour follows 21, so the result is 08:00 the next day.
							int cur = gc.get(Calendar.HOUR_OF_DAY);
							int begin = getMyHour(cs, cur+1);
							if (begin!=-1)
							{
								gc.set(Calendar.HOUR_OF_DAY, begin);
							}
							else
							{
								gc.set(Calendar.HOUR_OF_DAY, getMyHour(cs, 0));
								gc.add(Calendar.DAY_OF_MONTH, 1);
							}
						}
						else
						{
							BasePanel.goLog("integer cs is 0!!!!!!!");
							return 0;
						}
						now = gc.getTimeInMillis();
					}
					break;
					default:
					{
						// For a loop type not handled above, the jumped value is returned without
						// stepping.
						if(c2!=null && !c2.isClosed()) c2.close();
						return now;
					}
					}//switch(lt)
					
					if (now>time && now>finish)
					{
						break;
					}
				}//find the next day
				if(c2!=null && !c2.isClosed()) c2.close();
			}
		}
		
		return now;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 开始一个提醒
	 * @param c 查找的数据库游标
	 * @param at 指定某个时间开始这个提醒，如果<=0表示自己查找
	 * @param ab 指定提醒提前的时间，at<=0时自己查找
	 * @return true：开始成功，否则返回失败
	 */
	private boolean startAlert(Cursor c, long at, long ab)
	{
		boolean ret = false;
		int id = AlertProvider.getInt(c, AlertProvider.COL_ID, -1);
		int type = AlertProvider.getInt(c, AlertProvider.COL_TYPE, -1);
		// A non-positive at means the next occurrence after now and the row's lead time are
		// computed here; otherwise the caller's pair is used as given.
		if (at<=0)
		{
			at = getNextAlertTime(c,System.currentTimeMillis());
			ab = getBeforeTime(c);
		}
		// An at of 0 means there is no next occurrence, so nothing is scheduled. An id or type of
		// -1 means the column read fell back to its default.
		if(id!=-1&&type!=-1&&at>=1)
		{
			ret = startAlert(id, type, at, ab);
		}

		return ret;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 提醒结束时调用这个函数，通知提醒结束，并增加hisTime，以便下一次提醒是哪一个时间
	 * @param id 结束的提醒ID
	 * @param hisTime 这次提醒的时间
	 * @param again  时延提醒时间，此时是时延提醒时间，时延时间到了之后，再取第一次重复出现的时间
	 */
	public void onFinishAlert(int id, long hisTime, long again)
	{
		// Later reads skip every occurrence up to hisTime. again is used as a snooze only while it
		// is later than the reference time.
		ContentValues cv = new ContentValues();
		AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, cv, hisTime);
		AlertProvider.putValue(AlertProvider.COL_AGAIN_ALERT, cv, again);
		mContext.getContentResolver().update(AlertProvider.URI_ALERT, cv, 
				"_id=" + id, null);
		BasePanel.goLog("onFinishAlert", "id:" + id + " time:" + hisTime);
		AlertService.startService(mContext, -1);
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 获取当天提醒的项目
	 * @param c 主表期游标
	 * @param event 指定某一个提醒被添加队列时发送的消息
	 */
	public void getTodayAlert(Cursor c, QueryAlert event)
	{
		if (c.moveToFirst())
		{
			Calendar gc = Calendar.getInstance();
			// now is taken before the fields are cleared, and tomorrow is the next midnight. The
			// today flag is true for occurrences before that midnight.
			long now = gc.getTimeInMillis();
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			gc.add(Calendar.DAY_OF_MONTH, 1);
			long tomorrow = gc.getTimeInMillis();
			do
			{
				long at = getNextAlertTime(c, now);
				if (at>now)
				{
					// A snooze time (column 4) rings as it is, without the lead time, and carries the
					// occurrence it snoozes, the finish time (column 9).
					boolean snooze = (at == AlertProvider.getLong(c, AlertProvider.COL_AGAIN_ALERT, 0));
					long time = snooze ? AlertProvider.getLong(c, AlertProvider.COL_FINISHED_TIME, 0) : at;
					long before = snooze ? time - at : getBeforeTime(c);
					// The today flag tests at before the lead time is removed. For a snooze with
					// finish 10:00 and again 10:10, before is -10 min, so both the callback and
					// the alarm get 10:10.
					event.onStartAlert(c,(at<tomorrow), time - before);
					startAlert(c, time, before);
				}
			}while (c.moveToNext());
		}
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 获取当天是否有已经完成的提醒
	 * @param c 主数据库游标
	 * @param event 查找到一个完成本质提醒的消息
	 */
	public void getTodayFinishAlert(Cursor c, QueryAlert event)
	{
		if (c.moveToFirst())
		{
			Calendar gc = Calendar.getInstance();
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			// today is the last midnight; a row counts as finished today when its finish time is
			// later.
			long today = gc.getTimeInMillis();
			do
			{
				long at = AlertProvider.getLong(c, AlertProvider.COL_FINISHED_TIME, 0);
				if (today<at)
				{
					event.onTodayFinishFound(c);
				}
			}while (c.moveToNext());
		}
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 获取所有漏醒的时间
	 * @param c 主数据库游标
	 * @param event 拉动一个回调是发送的时间
	 */
	public void getMissAlert(Cursor c, QueryAlert event)
	{
		if (c.moveToFirst())
		{
			long now = System.currentTimeMillis();
			do
			{
				long at = AlertProvider.getLong(c, AlertProvider.COL_FINISHED_TIME, 0);
				// Reports each occurrence after the finish time that is already past. For example,
				// daily at 08:00, finished Mon 08:00, now Wed 12:00 reports Tue 08:00 and Wed
				// 08:00. A next of 0, as for a one-time alert, ends the row.
				long next = getNextAlertTime(c, at);
				while (next>0 && now>next)
				{
					event.onMissFound(c, next);
					next = getNextAlertTime(c, next);
				}
			}while (c.moveToNext());
		}
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 从某一个数据项目ID，返回下一次提醒是哪个时间
	 * 函数实现时考虑因素：因为每次提醒完成后，会记录上一次提醒的时间，那么此上次时间距离当前时间，
	 * 通过跳跃的方式找到下一次时间
	 * @param id 某一个项目的INDEX值
	 * @return 下一次提醒的时间毫秒值，0表示没有下次提醒
	 */
	public long getNextAlertTime(int id)
	{
		Uri uri = Uri.withAppendedPath(AlertProvider.URI_ALERT, String.valueOf(id));
		Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
		if (c==null)
		{
			return 0;
		}
		if (!c.moveToFirst())
		{
			c.close();
			return 0;
		}
		// Returns the next occurrence after now, or 0 when none exists.
		long now = getNextAlertTime(c, System.currentTimeMillis());
		c.close();
		
		return now;
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 将日期转换为字符串，格式以系统的时间格式为准
	 * @param time 时间
	 * @return 日期形式的字符串
	 */
	public CharSequence dateToString(long time)
	{
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(time);
		// Uses the user's system medium date format; dateToStringEx joins this with the time
		// format, separated by a space.
		DateFormat df = android.text.format.DateFormat.getMediumDateFormat(mContext);
		return df.format(cd.getTime());
	}
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 将时间转化为字符串，格式以系统字符串为准
	 * @param time 时间毫秒数
	 * @return 时间字符串
	 */
	public CharSequence timeToString(long time)
	{
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(time);
		DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
		return df.format(cd.getTime());
	}
	//////////////////////////////////////////////////////////////////////////////
	public StringBuffer  dateToStringEx(long time)
	{
		StringBuffer buf = new StringBuffer();
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(time);
		DateFormat df = android.text.format.DateFormat.getMediumDateFormat(mContext);
		buf.append(df.format(cd.getTime()));
		df = android.text.format.DateFormat.getTimeFormat(mContext);
		buf.append(" ");
		buf.append(df.format(cd.getTime())); 
		return buf;
	}
}
