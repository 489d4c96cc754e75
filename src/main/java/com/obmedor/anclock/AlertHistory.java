/*
 * Lists saved alert history from the provider and lets the user pick, delete or clear entries.
 * Each row shows a time, title and remark; bindView tags the row's delete button with the history
 * row id and its remark view with the alert id. Tapping a row returns that alert id as the result
 * and closes the screen. Deletions re-query the provider and swap the new cursor into the adapter.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obmedor.anclock.alerts.AlertBase;

public class AlertHistory extends Activity implements View.OnClickListener{
	/**
	 * Cursor currently backing the adapter; refreshView replaces it and onDestroy closes it.
	 */
	private Cursor mCursor=null;
	private AnAdapter mAdapter;
	private ListView mHistoryList;

	protected void onDestroy() {
		super.onDestroy();
		if(mCursor!=null && !mCursor.isClosed()){
			mCursor.close();
		}
		mCursor=null;
	}
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.his_list);
		mHistoryList = (ListView)findViewById(R.id.his_list);
		mHistoryList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	final View bt=view.findViewById(R.id.value);
            	if(bt!=null){
            		Intent intent=new Intent();
    				// The tag set in bindView is the alert id saved with the history entry; it
    				// goes back to the caller under EXTRA_ID.
    				Integer myid=(Integer)bt.getTag();
    				intent.putExtra(AlertBase.EXTRA_ID, myid.intValue());
    				setResult(RESULT_OK, intent);
    				finish();
            	}
            }
        });
		mCursor=getContentResolver().query(AlertProvider.URI_HISTORY,null,null,null,null);
		// Columns map pairwise to views: time to R.id.time, title to R.id.title and remark to
		// R.id.value.
		String[] lfrom={AlertProvider.getFieldName(AlertProvider.COL_HIS_TIME),AlertProvider.getFieldName(AlertProvider.COL_HIS_TITLE),AlertProvider.getFieldName(AlertProvider.COL_HIS_REMARK)};
		int[] lto={R.id.time,R.id.title,R.id.value};
		mAdapter = new AnAdapter(this, R.layout.his_item, mCursor, lfrom, lto);
		mHistoryList.setAdapter(mAdapter);
		View cb = findViewById(R.id.clear_all);
		cb.setOnClickListener(this);
	}

	private void refreshView(){
		Handler handler = new Handler();
		// The new cursor is swapped into the adapter first, and the old one is closed only if
		// still open, so mCursor ends up as the cursor the adapter holds.
		handler.post(new Runnable(){
			public void run() {
				Cursor c =getContentResolver().query(AlertProvider.URI_HISTORY,null,null,null,null);
				mAdapter.changeCursor(c);
				if(mCursor!=null && !mCursor.isClosed()){
					mCursor.close();
					mCursor=null;
				}
				mCursor=c;
			}
		});
	}
	
	// a tagged delete button removes one entry, the untagged "clear all" view removes all
	public void onClick(View v) {
		Integer id=(Integer)v.getTag();
		int ret=0;
		if(id != null){
			// A tag of 7 deletes where _id=7; if no row is removed, the list is not refreshed.
			ret=getContentResolver().delete(AlertProvider.URI_HISTORY,"_id="+id,null);
		}else
			ret = getContentResolver().delete(AlertProvider.URI_HISTORY,null,null);
		if(ret>0){
			refreshView();
		}
	}
	
	private class AnAdapter extends SimpleCursorAdapter{
		public AnAdapter(Context context, int layout, Cursor c, String[] from,int[] to) {
			super(context, layout, c, from, to);
		}
		
		@Override
		public void bindView(View v, Context context, Cursor c) {
			super.bindView(v,context,c);
			View bt=v.findViewById(R.id.del);
			bt.setOnClickListener(AlertHistory.this);
			// Tags are set again on every bind because list rows are reused for other entries.
			Integer id=AlertProvider.getInt(c,AlertProvider.COL_ID,-1);
			bt.setTag(id);
			bt=v.findViewById(R.id.value);
			id=AlertProvider.getInt(c,AlertProvider.COL_HIS_ID,-1);
			bt.setTag(id);
		}
	}
}
