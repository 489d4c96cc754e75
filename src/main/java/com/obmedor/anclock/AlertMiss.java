/*
 * Shows a list of missed alert occurrences and returns the chosen alert's id to the caller.
 * getAllItem, run from onCreate before the adapter is attached, queries every alert row and hands
 * the cursor to AlertManager.getMissAlert. That call invokes onMissFound once per missed
 * occurrence, and each call appends an AlertData to mItems. The adapter draws each entry with its
 * time, title and remark, and a tap sets RESULT_OK with that entry's id and closes the activity.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmedor.anclock.alerts.AlertBase;

import java.util.Vector;

public class AlertMiss extends Activity implements AlertManager.QueryAlert
{
	private AnAdapter mAdapter;
	private ListView mMissList;
	/**
	 * Null when the query gave no cursor, in which case getCount reports 0.
	 */
	private Vector<AlertData> mItems = null;
	

	/**
	 * One missed occurrence: its alert's title, remark (left null if absent), the time it should
	 * have rung, and the alert id.
	 */
	private class AlertData
	{
		public String  title;
		public String value;
		public long alertTime;
		public int id;
	};
	
	private AlertManager mAlertManager;
	
	private class AnAdapter extends BaseAdapter
	{

		public AnAdapter(Context con)
		{

		}
		
		@Override
		public int getCount() {
			return (mItems!=null)?mItems.size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call and formats the time with mAlertManager, which
			// getAllItem creates.
			View view = LinearLayout.inflate(
					AlertMiss.this, R.layout.miss_item,null);
			AlertData alertData = mItems.get(position);
			TextView text = (TextView)view.findViewById(R.id.time);
			text.setText(mAlertManager.dateToStringEx(alertData.alertTime));
			text = (TextView)view.findViewById(R.id.title);
			text.setText(alertData.title);
			text = (TextView)view.findViewById(R.id.value);
			text.setText(alertData.value);
			return view;
		}
		
	};
	
	private void getAllItem()
	{
		Cursor c = getContentResolver().query(AlertProvider.URI_ALERT, 
				null, null, null, null);
		mAlertManager = new AlertManager(this);
		if (c!=null)
		{			
			mItems = new Vector<AlertData>();
			mAlertManager.getMissAlert(c, this);
			c.close();
		}
		else
		{
			mItems = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.miss_list);
		mMissList = (ListView)findViewById(R.id.miss_list);
        mMissList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mMissList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Intent intent = new Intent();
				// The list position is the index into mItems, since rows are built from mItems in
				// order.
				intent.putExtra(AlertBase.EXTRA_ID, mItems.get(index).id);
				setResult(RESULT_OK, intent);
				finish();
			}
        	
        });
        
        // Must run before the adapter is attached, so that mItems and mAlertManager exist when
        // rows are drawn.
        getAllItem();
        
        mAdapter = new AnAdapter(this);       
        mMissList.setAdapter(mAdapter);
	}

	/**
	 * Only missed occurrences are listed here, so the other two callbacks do nothing.
	 */
	@Override
	public void onStartAlert(Cursor c, boolean today, long time) {
		
	}

	@Override
	public void onTodayFinishFound(Cursor c) {
		
	}

	@Override
	public void onMissFound(Cursor c, long time) {
		// Called while the cursor sits on the missed alert's row; time is that occurrence.
		AlertData item = new AlertData();
		item.id = AlertProvider.getInt(c, AlertProvider.COL_ID, -1);
		item.title = AlertProvider.getString(c, AlertProvider.COL_TITLE).toString();
		CharSequence str = AlertProvider.getString(c, AlertProvider.COL_REMARK);
		if (str!=null)
		{
			item.value = str.toString();
		}
		item.alertTime = time;
		mItems.add(item);
	}

}
