/*
 * Splash screen that fills the window with a start image and starts AlertService. After three
 * seconds it opens AlertList, and half a second later it finishes itself.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Start extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		// FILL_PARENT in both directions makes the image cover the whole window.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		iv.setLayoutParams(lp);
		iv.setBackgroundResource(R.drawable.start);
		this.setContentView(iv);
		
		AlertService.startService(this, -1);
		
		// show the splash image, then open the alert list (128) and close this screen shortly after (129)
		new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 128) {
					Intent it = new Intent();
					it.setClass(Start.this, AlertList.class);
					startActivity(it);
					// Finishing is scheduled as a separate message, so the splash closes 500 ms
					// after AlertList is launched rather than at once.
					this.sendEmptyMessageDelayed(129, 500);
				} else if (msg.what == 129) {
					Start.this.finish();
				}
				
			}
		}.sendEmptyMessageDelayed(128, 3000);
		
	}

}
