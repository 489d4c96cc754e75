/*
 * Holds an alert's repeat rule as a loop type plus one integer, iCustom, whose meaning depends on
 * the type. For custom week it is a weekday bitmask with Sunday first. For integer hour it is an
 * hour bitmask. For by-week it is a 1-based weekday, for N weeks a count, and for by-month a day
 * of month. Each get*Dialog method builds an AlertDialog on the parent activity. Its listeners
 * write eLoopType and iCustom and push the new title to parent.mLoopType. setValue with bNew true
 * also records a baseline, which haveChange compares against.
 */
package com.obmedor.anclock.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.obmedor.anclock.BasePanel;
import com.obmedor.anclock.R;

public class LoopMode {
	/**
	 * Bit i is 1 << i; indices 0-6 map to weekdays in the order of week, and 0-23 map to hours.
	 */
	public static final int [] item = {
		  0x01,       0x02,       0x04,       0x08,
		  0x10,       0x20,       0x40,       0x80,
		  0x100,      0x200,      0x400,      0x800,
		  0x1000,     0x2000,     0x4000,     0x8000,
		  0x10000,    0x20000,    0x40000,    0x80000,
		  0x100000,   0x200000,   0x400000,   0x800000};
	private BasePanel.LoopType eLoopType = BasePanel.LoopType.LT_BY_DAY;
	/**
	 * Baseline for haveChange; it moves only through setValue(..., true).
	 */
	private BasePanel.LoopType oldLoopType = eLoopType;
	private boolean [] selects = new boolean[7];
	private final int [] week = {R.string.week_sun, R.string.week_mon,
		R.string.week_tue, R.string.week_wed,
		R.string.week_thu, R.string.week_fri,
		R.string.week_sat};
	private int iCustom = 0;
	private int oldCustom = 0;
	private AlertBase parent;
	
	public LoopMode(AlertBase parent){
		this.parent = parent;
	}
	
	public void setValue(BasePanel.LoopType to, int param, boolean bNew){
		eLoopType = to;
		iCustom = param;
		if (bNew){
			oldLoopType = to;
			oldCustom = param;
		}
	}
	
	public boolean haveChange(){
		return !(eLoopType == oldLoopType) || !(oldCustom == iCustom);
	}
	
	public BasePanel.LoopType getLoopType(){ return eLoopType;}
	public int getLoopParam(){ return iCustom;}
	public Dialog getLoopDialog(final BasePanel.LoopType[] types){
		AlertDialog.Builder dlg = new AlertDialog.Builder(parent);
		dlg.setTitle(R.string.finish_alert);
		final String[] title = new String[types.length];
		int i, select = -1;
		// select stays -1 when the current type is not offered, so no item starts checked.
		for (i=0; i < types.length; i++){
			if (types[i] == eLoopType){
				select = i;
			}
			title[i] = parent.getLtTitle(types[i]);
		}
		dlg.setSingleChoiceItems(title, select, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// loop types with extra options open their own dialog
				if (types[which] == BasePanel.LoopType.LT_CUSTOM_WEEK){
					parent.showDialog(parent.LOOP_CUSTOM_DIALOG_ID);
				}else
				if (types[which] == BasePanel.LoopType.LT_BY_WEEK){
					parent.showDialog(parent.LOOP_WEEK_DIALOG_ID);
				}else
				if (types[which] == BasePanel.LoopType.LT_BY_MONTH){
					parent.showDialog(parent.LOOP_DAY_OF_MONTH_DIALOG_ID);
				}else{
					// Types without a parameter take effect at once, and the row shows the plain
					// type title.
					eLoopType = types[which];
					parent.mLoopType.setValue(title[which], false);
				}
				dialog.dismiss();
			}
		});
		return dlg.create();
	}
	
	public Dialog getCustomDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(parent);
		dlg.setTitle(R.string.finish_alert);
		// Checkboxes are refreshed from the mask each time the dialog is built; for example,
		// iCustom 0x0A checks indexes 1 and 3.
		for (int i=0; i < 7; i++){
			if ((iCustom & item[i]) == item[i]){
				selects[i] = true;
			}else{
				selects[i] = false;
			}
		}
		dlg.setMultiChoiceItems(R.array.week_values, selects, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				selects[which] = isChecked;
			}
		});
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog,int which) {
				int cs = 0;
				for (int i=0; i < 7; i++){
					if (selects[i]){
						cs = (cs | item[i]);
					}
				}
				// With no day checked, only a toast is shown and the previous type and mask are
				// kept.
				if (cs == 0){ Toast.makeText(parent, R.string.select_one, Toast.LENGTH_LONG).show();}
				else{
					iCustom = cs;
					eLoopType = BasePanel.LoopType.LT_CUSTOM_WEEK;
					parent.mLoopType.setValue(getLtTitle(), false);
				}
			}
		});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog,int which) {
			}
		});
		return dlg.create();
	}
	
	/**
	 * Its initial contents are replaced from iCustom in getIntegerDialog before use.
	 */
	boolean [] hours = {
		true,true,true,true,true,true,
		true,true,true,true,true,true,
		true,true,true,true,true,true,
		true,true,true,true,true,true};
	public Dialog getIntegerDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(parent);
		dlg.setTitle(R.string.finish_alert);
		String [] items = new String[24];
		int i;
		for (i=0; i < 24; i++){
			if ((iCustom & item[i]) == item[i]){
				hours[i] = true;
			}else{
				hours[i] = false;
			}
			items[i] = new String();
			// Zero-pads single digits, so i = 7 gives "07:00" and i = 13 gives "13:00".
			if (i < 10) {
				items[i] += "0";
			}
			items[i] += String.valueOf(i);
			items[i] += ":00";
		}
		dlg.setMultiChoiceItems(items, hours, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				hours[which] = isChecked;
			}
		});
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog,int which) {
				int cs = 0;
				for (int i=0; i < 24; i++){
					if (hours[i]){
						cs = (cs | item[i]);
					}
				}
				// Same rule as the weekday dialog: an empty selection keeps the old values.
				if (cs == 0){ Toast.makeText(parent, R.string.select_one, Toast.LENGTH_LONG).show();}
				else{
					iCustom = cs;
					eLoopType = BasePanel.LoopType.LT_INTEGER_HOUR;
					parent.mLoopType.setValue(getLtTitle(), false);
				}
			}
		});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog,int which) {
			}
		});
		return dlg.create();
	}
	
	public Dialog getWeekDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(parent);
		dlg.setTitle(R.string.finish_alert);
		// iCustom stores the 1-based position, so item which is shown checked at iCustom - 1;
		// iCustom 0 gives -1 and checks nothing.
		dlg.setSingleChoiceItems(R.array.week_values, iCustom - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				iCustom = which + 1;
				eLoopType = BasePanel.LoopType.LT_BY_WEEK;
				parent.mLoopType.setValue(getLtTitle(), false);
				dialog.dismiss();
			}
		});
		return dlg.create();
	}
	
	public Dialog getNofWeekDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(parent);
		dlg.setTitle(R.string.finish_alert);
		String [] items = new String[]{
				parent.getString(R.string.week, 1),
				parent.getString(R.string.week, 2),
				parent.getString(R.string.week, 3),
				parent.getString(R.string.week, 4),
				parent.getString(R.string.week, 5),
				parent.getString(R.string.week, 6)};
		// Offers intervals of 1 to 6 weeks, stored 1-based in iCustom.
		dlg.setSingleChoiceItems(items, iCustom - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				iCustom = which + 1;
				eLoopType = BasePanel.LoopType.LT_N_WEEKS;
				parent.mLoopType.setValue(getLtTitle(), false);
				dialog.dismiss();
			}
		});
		return dlg.create();
	}
	
	public Dialog getDayOfMonthDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(parent);
		dlg.setTitle(R.string.finish_alert);
		// Days 1 to 31 are offered.
		final String [] items = new String[]{
				parent.getString(R.string.day, 1),
				parent.getString(R.string.day, 2),
				parent.getString(R.string.day, 3),
				parent.getString(R.string.day, 4),
				parent.getString(R.string.day, 5),
				parent.getString(R.string.day, 6),
				parent.getString(R.string.day, 7),
				parent.getString(R.string.day, 8),
				parent.getString(R.string.day, 9),
				parent.getString(R.string.day, 10),
				parent.getString(R.string.day, 11),
				parent.getString(R.string.day, 12),
				parent.getString(R.string.day, 13),
				parent.getString(R.string.day, 14),
				parent.getString(R.string.day, 15),
				parent.getString(R.string.day, 16),
				parent.getString(R.string.day, 17),
				parent.getString(R.string.day, 18),
				parent.getString(R.string.day, 19),
				parent.getString(R.string.day, 20),
				parent.getString(R.string.day, 21),
				parent.getString(R.string.day, 22),
				parent.getString(R.string.day, 23),
				parent.getString(R.string.day, 24),
				parent.getString(R.string.day, 25),
				parent.getString(R.string.day, 26),
				parent.getString(R.string.day, 27),
				parent.getString(R.string.day, 28),
				parent.getString(R.string.day, 29),
				parent.getString(R.string.day, 30),
				parent.getString(R.string.day, 31)};
		// The checked day is iCustom - 1, so iCustom 8 checks the item for day 8.
		dlg.setSingleChoiceItems(items, iCustom - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				iCustom = which + 1;
				eLoopType = BasePanel.LoopType.LT_BY_MONTH;
				// Builds the same "type:day" text that getLtTitle produces for a positive by-month
				// value.
				parent.mLoopType.setValue(parent.getLtTitle(eLoopType) + ":" + items[which], false);
				dialog.dismiss();
			}
		});
		return dlg.create();
	}
	
	/**
	 * Builds the repeat row text from the current type and iCustom, using the parent's type title
	 * as the base.
	 */
	public String getLtTitle(){
		String title = parent.getLtTitle(eLoopType);
		if (eLoopType == BasePanel.LoopType.LT_CUSTOM_WEEK){
			StringBuffer buf = new StringBuffer();
			buf.append(parent.getString(R.string.week_name));
			boolean add = false;
			// Lists the checked days in Sunday-first order, comma-separated; mask 0x0A yields the
			// Monday and Wednesday names after the week prefix.
			for (int i = 0; i < 7; i++){
				if ((iCustom & item[i]) == item[i]){
					if (add){ buf.append(",");}
					buf.append(parent.getString(week[i]));
					add = true;
				}
			}
			title = buf.toString();
		}else if (eLoopType == BasePanel.LoopType.LT_BY_MONTH){
			// A day of 0 or less means no day is set, so the alert_count format wraps the title
			// instead.
			if (iCustom > 0){
				title = title + ":" + parent.getString(R.string.day, iCustom);
			}else{
				title = parent.getString(R.string.alert_count, title);
			}
		}else if (eLoopType == BasePanel.LoopType.LT_BY_WEEK){
			if (iCustom > 0){
				// iCustom is 1-based here, so 1 selects week[0], the Sunday name.
				title = title + ":" + parent.getString(R.string.week_name) + parent.getString(week[iCustom - 1]);
			}else{
				title = parent.getString(R.string.alert_count, title);
			}
		}else if (eLoopType == BasePanel.LoopType.LT_BY_YEAR){
			if (parent.iStartDate != null){
				// The start date text is split on "-", and parts 1 and 2 are read as month and
				// day; Integer.valueOf drops leading zeros, so "05" becomes 5.
				String [] days = parent.iStartDate.toString().split("-");
				title = title + ":" + parent.getString(R.string.month, Integer.valueOf(days[1]))
					+ parent.getString(R.string.day, Integer.valueOf(days[2]));
			}else{
				title = title + ":";
			}
		}else if (eLoopType == BasePanel.LoopType.LT_N_WEEKS){
			// The interval count is formatted without a range check.
			title = title + ":" + parent.getString(R.string.week, iCustom);
		}else{
			// Every other type gets the alert_count format around its title.
			title = parent.getString(R.string.alert_count, title);
		}
		return title;
	}
}
