/*
 * Handles two broadcasts: after boot it starts AlertService with -1, and for any other action it
 * reads an alert's id, type and time from the extras, passes them to AlertFinish.finishAlert and
 * logs them. getIntent builds the intent carrying the finish action and category.
 */
package com.obmedor.anclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlertReceiver extends BroadcastReceiver {
	private static String ACTION_FINISH = "com.obmedor.anclock.ALERT_FINISH";
	private static String CATEGORY = "com.obmedor.anclock.ALERT_CATEGORY";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			AlertService.startService(context, -1);
		}else{
			// Without extras nothing is finished or logged; a missing key reads as -1.
			Bundle bd = intent.getExtras();
			int id = -1;
			int type = -1;
			long time = -1l;
			if(bd != null){
				id = bd.getInt(BasePanel.EXTRA_ID, -1);
				type = bd.getInt(BasePanel.EXTRA_TYPE, -1);
				time = bd.getLong(BasePanel.EXTRA_TIME, -1l);
				AlertFinish.finishAlert(context, type, id, time);
				BasePanel.goLog("Receiver:", "id:" + id + " type:" + type 
						+ " time:" + time + " now" + System.currentTimeMillis());
			}
		}
		
	}
	
	public static Intent getIntent(){
		Intent intent = new Intent();
		intent.setAction(ACTION_FINISH);
		intent.addCategory(CATEGORY);
		return intent;
	}

}
