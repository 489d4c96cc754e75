/*
 * Shows the user's alerts as pages in a swipeable gallery, where each page is an AlertAdapter over
 * a fixed-size slice of one shared list loaded from the alert content provider. Taps open the
 * alert's own activity class to view, edit or create it. Results that come back through
 * onActivityResult update the in-memory list and redraw only the page they touch. A static handler
 * lets other code refresh one alert's next time after it fires, and the menus delete alerts and
 * restart the alert service. On a fresh start it may also schedule a one-time first-run request
 * and a delayed version check that can raise an update dialog.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmedor.anclock.alerts.AlertBHD;
import com.obmedor.anclock.alerts.AlertBase;
import com.obmedor.anclock.alerts.AlertBirth;
import com.obmedor.anclock.alerts.AlertCY;
import com.obmedor.anclock.alerts.AlertCustom;
import com.obmedor.anclock.alerts.AlertDCLZ;
import com.obmedor.anclock.alerts.AlertDJS;
import com.obmedor.anclock.alerts.AlertDQ;
import com.obmedor.anclock.alerts.AlertHN;
import com.obmedor.anclock.alerts.AlertInt;
import com.obmedor.anclock.alerts.AlertJN;
import com.obmedor.anclock.alerts.AlertLB;
import com.obmedor.anclock.alerts.AlertM1;
import com.obmedor.anclock.alerts.AlertTC;
import com.obmedor.anclock.alerts.AlertW1;
import com.obmedor.anclock.alerts.AlertW2;
import com.obmedor.anclock.alerts.AlertWY;
import com.obmedor.anclock.alerts.AlertWakeup;
import com.obmedor.anclock.alerts.AlertXYK;
import com.obmedor.anclock.alerts.AlertY1;
import com.obmedor.anclock.alerts.AlertYH;
import com.obmedor.anclock.alerts.AlertZJ;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements both item listeners so that GalleryFrame, which receives this activity twice in
 * setAdapter, forwards taps and long presses on page items back here.
 */
public class AlertList extends BasePanel implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Static, so it is computed once per process from the first screen seen; -1 means not yet
	 * computed. Every page calculation divides a list index by this value.
	 */
	static int mUnitCount = -1;
	/**
	 * Set in onCreate and cleared in onDestroy, so anyone posting to it must check for null;
	 * msg.what carries the alert id.
	 */
	public static Handler mFinishAlert = null;

	private AlertManager mAlertManager = null;
	private GalleryFrame mBody;
	private TextView mMenuView;
	
	/**
	 * Treated as empty when null or of size zero, and in that state the single page shows alert
	 * templates instead of alerts.
	 */
	private Vector<AlertData> mItems = null;

	private final int DLG_SELECT_ALERT = 1;
	private final int DLG_UPDATE = 2; 
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SELECT_ALERT:
			// Resets the choice each time the dialog is built, so pressing OK without picking a
			// row does nothing.
			mSelectItem = -1;
			// The order of these titles must match alertClasses and images, because the chosen row
			// index is used directly as the alert type.
			String []alertTitles = {
					getString(R.string.al_title0), getString(R.string.al_title1),
					getString(R.string.al_title2), getString(R.string.al_title3),
					getString(R.string.al_title4), getString(R.string.al_title5),
					getString(R.string.al_title6), getString(R.string.al_title7),
					getString(R.string.al_title8), getString(R.string.al_title9),
					getString(R.string.al_title10),getString(R.string.al_title11),
					getString(R.string.al_title12),getString(R.string.al_title13),
					getString(R.string.al_title14),getString(R.string.al_title15),
					getString(R.string.al_title16),getString(R.string.al_title17),
					getString(R.string.al_title18),getString(R.string.al_title19),
					getString(R.string.al_title20)
					};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_alert);
			// -1 starts the list with no row checked.
			builder.setSingleChoiceItems(alertTitles, -1, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	mSelectItem = item;
			    }
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   if (mSelectItem != -1) {
	        				   Intent intent = new Intent();
	        				   intent.setClass(getApplicationContext(),
	        						   alertClasses[mSelectItem]);
	        				   Bundle bundle = new Bundle();
	        				   bundle.putInt(EXTRA_STATUS, AlertBase.IS_NEW_ALERT);
	        				   intent.putExtras(bundle);
	        				   // Request code 110 marks a newly created alert; onActivityResult
	        				   // appends it to the list.
	        				   startActivityForResult(intent, 110);
	        			   }
			           }
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which){
		           }
			});
			dialog = builder.create();
			break;
		case DLG_UPDATE: 
			try {
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.update_title)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.update_msg)
					.setPositiveButton(R.string.setup,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try{
									// Searches the market app by this package's name; any failure,
									// such as no app handling the link, is silently ignored.
									Uri uri = Uri.parse("market://search?q=pname:" + getPackageName());  
								    Intent it = Intent.createChooser(new Intent(Intent.ACTION_VIEW,uri), getString(R.string.update_title));  
								    startActivity(it);
								} catch (Exception e) {
								}
							}
						})
					.setNegativeButton(R.string.cancel, null)
					.create();
				} catch (Exception e) {
				}
			
			break;
		}
        // Unknown dialog ids fall through to the base class.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
	
	/**
	 * Filled by the first AlertAdapter constructor and indexed by alert type, like alertClasses.
	 */
	private static int [] images = null;
	/**
	 * Index is the alert type stored in COL_TYPE and the row of the select dialog; the 21 entries
	 * line up with the 21 titles and 21 images.
	 */
	private static Class<?> []alertClasses = {AlertWakeup.class, AlertYH.class, AlertJN.class,
			AlertBirth.class, AlertDQ.class, AlertXYK.class, AlertBHD.class, AlertZJ.class,
			AlertHN.class, AlertLB.class, AlertTC.class, AlertCustom.class, AlertDJS.class,
			AlertInt.class, AlertDCLZ.class, AlertW1.class, AlertM1.class, AlertY1.class,
			AlertW2.class, AlertWY.class, AlertCY.class};
	
	private int mSelectItem;

	/**
	 * Static entry point that opens the activity of type type for an alert that has fired, passing
	 * its id and time with status IS_FINISH_ALERT. type must be a valid index into alertClasses.
	 */
	public static void showAlert(Context context, int type, int id, long time) {
		Intent intent = new Intent();
		intent.setClass(context, alertClasses[type]);
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_STATUS, AlertBase.IS_FINISH_ALERT);
		bundle.putInt(EXTRA_ID, id);
		bundle.putLong(EXTRA_TIME, time);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	private void checkUpdate () {
		// Message 121 starts the network check after 5 seconds; the worker thread answers with 122
		// on this same handler when a newer version exists.
		Handler handler = new UpdateHandler();
		
		handler.sendEmptyMessageDelayed(121, 5000);
	}
	
	private void getAllItem() {
		Cursor c;
		c = getContentResolver().query(AlertProvider.URI_ALERT, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// One shared start instant, so every alert's next time is computed from the same
				// moment.
				long begin = System.currentTimeMillis();
				
				mItems = new Vector<AlertData>();
				// Sizing first lets each row be written at its cursor index with set.
				mItems.setSize(c.getCount());
				
				for (int i=0;i<c.getCount();i++) {
					AlertData item = new AlertData();
					item.id = AlertProvider.getInt(c, AlertProvider.COL_ID, -1);
					item.title = AlertProvider.getString(c, AlertProvider.COL_TITLE).toString();
					item.type = AlertProvider.getInt(c, AlertProvider.COL_TYPE, -1);
	
					item.alertTime = mAlertManager.getNextAlertTime(c, begin);
					mItems.set(i, item);
					c.moveToNext();
				}
			}
			c.close();
		} else {
			mItems = null;
		}
	}

	private AlertList.AlertAdapter[] createAdapter() {
		AlertList.AlertAdapter[] ad;
		if (mItems != null && mItems.size() > 0) {
			// Ceiling division gives the page count: 5 alerts with 4 per page gives (3+5)/4 = 2
			// pages, starting at indices 0 and 4.
			ad = new AlertList.AlertAdapter [(mUnitCount-1+ mItems.size())/mUnitCount];
			for (int i=0;i<ad.length;i++) {
				ad[i] = new AlertList.AlertAdapter(mUnitCount * i);
			}
		} else {
			// With no alerts, a single page still exists and shows the alert templates in place of
			// real alerts.
			ad = new AlertList.AlertAdapter[1];
			
			ad[0] = new AlertAdapter(0);
		}
		
		return ad;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Other code posts an alert id as msg.what after that alert fires. Its next time is
		// recalculated and only its page is redrawn; with no alerts left there is nothing to redraw.
		mFinishAlert = new Handler() {
			public void handleMessage(Message msg) {
				for (int i=0;mItems!=null && i<mItems.size();i++) {
					if (mItems.get(i).id == msg.what) {
						mItems.get(i).alertTime = mAlertManager.getNextAlertTime(msg.what);
						
						// The page holding index i is i / mUnitCount; for example, index 5 with 4
						// per page is redrawn on page 1.
						mBody.reloadAdapter(i/mUnitCount);
						break;
					}
				}
			}
		};
		
		mAlertManager = new AlertManager(this);
		
		// number of alerts per page, chosen from the screen size
		if (mUnitCount == -1) {
			Display dp = this.getWindowManager().getDefaultDisplay();
			// The width is stored statically on GalleryFrame for it to use.
			GalleryFrame.screenWidth = dp.getWidth();
			
			int height = dp.getHeight();
			// For example, a 480x800 screen fails the 400 test but passes the 1000 test, so it
			// gets 4 alerts per page.
			if (height <= 400 && GalleryFrame.screenWidth <= 400) {
				mUnitCount = 2;
			} else if (height <= 1000 && GalleryFrame.screenWidth <= 1000) {
				mUnitCount = 4;
			} else {
                mUnitCount = 10;
            }
		}

        // The gallery, the bottom button and the hidden menu anchor are built only when the middle
        // view exists.
        if (mMiddleView != null) {
            getAllItem();
            mBody = new GalleryFrame(this);

            mBottomBtn.setText(getString(R.string.add_alert));
            mBottomBtn.setBackgroundResource(R.drawable.newremind_bk);

            mMiddleView.addView(mBody);

            BaseAdapter[] base = createAdapter();

            mBody.setAdapter(base, this, this);

            // Invisible view that exists only to anchor the context menu; onItemLongClick opens
            // the menu through it.
            mMenuView = new TextView(this);
            mMenuView.setVisibility(View.GONE);

            mMiddleView.addView(mMenuView);

            registerForContextMenu(mMenuView);
        }

		final AlertSettings anSettings = AlertSettings.getInstance(null);

		// savedInstanceState == null keeps a recreated activity from scheduling the request a
		// second time.
		if (anSettings.firstRun && savedInstanceState == null) {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1987) {
						// The HTTP request runs on its own thread because this handler runs on the
						// main thread.
						Thread thread = new Thread() {
							public void run() {
								String url = ObmedorUtility.MakeUrl(AlertList.this, "1");
								DefaultHttpClient client = new DefaultHttpClient();
								HttpGet method = new HttpGet(url);
								try {
									client.execute(method);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}		
							}
						};
						thread.start();
						// The flag is cleared and saved right after the thread starts, whatever
						// the request's outcome.
						anSettings.firstRun = false;
						anSettings.bChange = true;
						anSettings.save();
					}
				}
				
			};
			handler.sendEmptyMessageDelayed(1987, 3000);
		}
		
		// The update check runs only on a fresh start, not after recreation.
		if (savedInstanceState == null) {
			checkUpdate();	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Ignores taps while the gallery is being swiped.
		if (!mBody.isMoving()) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			
			if (mItems != null && mItems.size() > 0) {
				// id is the absolute list index, mStartPos + position, from
				// AlertAdapter.getItemId.
				intent.setClass(getApplicationContext(), alertClasses[mItems.get((int)id).type]);
				// A real tap passes a view and opens the detail screen; the context menu's Edit
				// passes null and opens the editor.
				if (v != null) {
					bundle.putInt(EXTRA_STATUS, AlertBase.IS_DETAIL_ALERT);
				} else {
					bundle.putInt(EXTRA_STATUS, AlertBase.IS_EDIT_ALERT);
				}
				bundle.putInt(EXTRA_ID, mItems.get((int)id).id);
				intent.putExtras(bundle);
				
				startActivityForResult(intent, 111);
			} else {
				// In template mode the position is the alert type, so the matching class is
				// started to create a new alert.
				intent.setClass(getApplicationContext(), alertClasses[position]);
				bundle.putInt(EXTRA_STATUS, AlertBase.IS_NEW_ALERT);
				intent.putExtras(bundle);
				startActivityForResult(intent, 110);
			}
		}
	}

	/**
	 * Absolute list index of the long-pressed item, kept for onContextItemSelected.
	 */
	private int iLongID;
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		iLongID = (int)id;
		mMenuView.showContextMenu();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Only results carrying an alert id are handled; pos ends as that alert's list index,
			// or -1 if it is not listed.
			int id = data.getIntExtra(EXTRA_ID, -1);
			if (id != -1) {
				int pos = -1;
				if (mItems != null) {
					for (int i=0;i<mItems.size();i++) {
						if (mItems.get(i).id == id) {
							pos = i;
						}
					}
				}
	
				Uri uri = Uri.withAppendedPath(AlertProvider.URI_ALERT, String.valueOf(id));
				// Re-reads the single alert row so the list reflects what the child activity
				// saved.
				Cursor c = getContentResolver().query(uri, null, null, null, null);
				
				if (c == null) {
					Toast.makeText(this, getString(R.string.alert_deleted), Toast.LENGTH_SHORT).show();
				} else {
					switch (requestCode) {
						case 110:
						assert pos == -1;
					
						if (c.moveToFirst()) {
							AlertData item = new AlertData();
							item.id = AlertProvider.getInt(c, AlertProvider.COL_ID, -1);
							item.title = AlertProvider.getString(c, AlertProvider.COL_TITLE).toString();
							item.type = AlertProvider.getInt(c, AlertProvider.COL_TYPE, -1);
							item.alertTime = mAlertManager.getNextAlertTime(c, System.currentTimeMillis());
							
							// The first real alert replaces the template page, so the old pages
							// are cleared before a new adapter is added.
							if (mItems == null) {
								mItems = new Vector<AlertData>();
								mBody.removeAllViews();
							}
							
							mItems.add(item);
							pos = mItems.size()-1;
							
							// A new page is needed only when the new index starts one: with 4 per
							// page, index 4 adds a page at 4, while index 5 just redraws page 1.
							if ((pos % mUnitCount) == 0) {
								AlertList.AlertAdapter base = new AlertList.AlertAdapter(pos);
								mBody.addNewAdapter(base);
							} else {
								mBody.reloadAdapter(pos / mUnitCount);
							}
						} 
						break;
					case 111:
						assert pos != -1;
						
						if (c.moveToFirst()) {
							mItems.get(pos).title = AlertProvider.getString(c, AlertProvider.COL_TITLE).toString();
							mItems.get(pos).alertTime = mAlertManager.getNextAlertTime(c, System.currentTimeMillis());
						}
						
						mBody.reloadAdapter(pos / mUnitCount);
						break;
					// Results from the history and missed lists open that alert's detail screen,
					// whose own result then comes back as 111.
					case 112:
						if (c.moveToFirst()) {
							int type = AlertProvider.getInt(c, AlertProvider.COL_TYPE, -1);
							
							Bundle bundle = new Bundle();
							Intent intent = new Intent();
							intent.setClass(this, alertClasses[type]);
							bundle.putInt(EXTRA_STATUS, AlertBase.IS_DETAIL_ALERT);
							bundle.putInt(EXTRA_ID, id);
							intent.putExtras(bundle);
							
							startActivityForResult(intent, 111);
						}
						break;
					default:
						break;
					}
					c.close();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static handler so other code stops posting to a destroyed activity.
		mFinishAlert = null;
		super.onDestroy();
	}
	
	public void onStart() {
		super.onStart();
	}

	public boolean dispatchTouchEvent(MotionEvent e) {
		// The gallery sees every touch first for its swipe gesture, then normal dispatch
		// continues.
		mBody.onSetGesture(e);
		
		return super.dispatchTouchEvent(e);
	}

	/**
	 * Built on the main thread, so sendEmptyMessage(122) from the worker thread runs the dialog
	 * code on the main thread.
	 */
	private class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 122) {
				// No dialog is shown once the activity is finishing.
				if (!AlertList.this.isFinishing())
					showDialog(DLG_UPDATE);
			} else if (msg.what == 121) {
				Thread thread = new Thread() {
					
					@Override
					public void run() {
						String url = "http://update.vendor.example/newversion/analert.txt";
						String curVer = "";
						try {
							// The installed version code is formatted as "version=N" to compare
							// with the first line of the server response.
							int versionCode = getPackageManager()
									.getPackageInfo(getPackageName(), 0).versionCode;
							curVer = "version="+versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							return;
						}
						
						if (!TextUtils.isEmpty(curVer)) {
							DefaultHttpClient client = new DefaultHttpClient();
							HttpGet method = new HttpGet(url);
							try {
								HttpResponse response = client.execute(method);
								HttpEntity entity = response.getEntity();
								// The response is skipped if the activity started finishing during
								// the request.
								if (entity != null && !AlertList.this.isFinishing()) {
									InputStream data = entity.getContent();
									if (data != null) {
										BufferedReader br = new BufferedReader(new InputStreamReader(data));
										String newVer = br.readLine();
										if (newVer != null && newVer.startsWith("version=")) {
											// Compares the numbers: a longer one is the larger, so
											// "version=10" is above "version=9".
											if (newVer.length() > curVer.length() || (newVer.length() == curVer.length()
													&& newVer.compareToIgnoreCase(curVer) > 0)) {
												sendEmptyMessage(122);
											}
										}
									} 
								}
							} catch (ClientProtocolException e) {
							} catch (IOException e) {
							} finally {
								// Releases the client's connections whether the request succeeded
								// or threw.
								client.getConnectionManager().shutdown();
							}
							
						}
					}
				};
				thread.start();
			}
		}
		
	}

/**
 * Backs one gallery page; mStartPos is the absolute list index of the page's first item.
 */
public class AlertAdapter extends BaseAdapter {
		
		public int mStartPos;
		
		public AlertAdapter(int start) {

			mStartPos = start;
			
			// The shared image table is built once, on first construction.
			if (images == null) {
				images = new int [] {R.drawable.t_wake,R.drawable.t_yh,R.drawable.t_jn,
						R.drawable.t_birth,R.drawable.t_dq,R.drawable.t_xyk,R.drawable.t_bhd,
						R.drawable.t_zj,R.drawable.t_hn,R.drawable.t_lb,R.drawable.t_tc,
						R.drawable.t_custom,R.drawable.t_djs,R.drawable.t_int,R.drawable.t_dclz,
						R.drawable.t_w1,R.drawable.t_m1,R.drawable.t_y1,R.drawable.t_w2,R.drawable.t_wy,R.drawable.t_cy};
			}
		}

		@Override
		public int getCount() {
			int count;
			if (mItems == null || mItems.size() == 0) {
				// With no alerts, the page lists one template per entry of mAlertList.
				count = mAlertList.length;
			} else {
				// The last page may be partial: 6 alerts, start 4 and 4 per page give 2 items.
				count = mItems.size()-mStartPos;
				count = (count>mUnitCount)?mUnitCount:count;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the absolute list index, which onItemClick and onItemLongClick use as their
			// id.
			return mStartPos+position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LinearLayout.inflate(AlertList.this, R.layout.alert_item, null);
            ImageView iv = (ImageView)view.findViewById(R.id.alert_icon);
            TextView tv = (TextView)view.findViewById(R.id.alert_txt);
            TextView time = (TextView)view.findViewById(R.id.alert_time);
			
			if (mItems != null && mItems.size() > 0) {
				AlertData element = mItems.get(mStartPos+position);
				// The alert type selects the icon from the same index order as alertClasses.
				iv.setImageResource(images[element.type]);
				tv.setText(element.title);
				
				// A time of zero or less means no upcoming alert.
				if (element.alertTime <= 0) {
					time.setText(R.string.no_alert);
				} else {
					time.setText(mAlertManager.dateToStringEx(element.alertTime));
				}
			} else {
				time.setText(R.string.no_alert);
				tv.setText(mAlertList[position]);
				iv.setImageResource(images[position]);
			}
			return view;
		}
	}
	
	/**
	 * In-memory copy of one alert row; alertTime is the next fire time from AlertManager, with
	 * values of zero or less meaning none.
	 */
	private class AlertData {
		public int id;
		public int type;
		public String title;
		public long alertTime;
	}
	
	@Override
	public void onClickBottomBtn (View v) {
		showDialog(DLG_SELECT_ALERT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Edit and Delete are added only when real alerts exist and no swipe is under way;
		// otherwise the menu has no items.
		if (mItems != null  && mItems.size() != 0 && !mBody.isMoving()) {
			menuEdit = menu.add(R.string.edit);
			menuDel = menu.add(R.string.delete);
		}
	}
	
	private MenuItem menuEdit, menuDel;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.equals(menuEdit)) {
			// Passing a null view makes onItemClick open the editor rather than the detail screen.
			onItemClick(null, null, iLongID, iLongID);
		} else if (item.equals(menuDel)) {
			Uri uri = Uri.withAppendedPath(AlertProvider.URI_ALERT, String.valueOf(mItems.get(iLongID).id));
			// The sub-alert rows and the list are touched only when exactly one main row was
			// deleted.
			if (getContentResolver().delete(uri, null, null) == 1) {
				uri = Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(mItems.get(iLongID).id));
				getContentResolver().delete(uri, null, null);
				
				int size = mItems.size();
				if (size == 1) {
					// Removing the last alert returns the gallery to template mode.
					mItems = null;
				} else {
					mItems.removeElementAt(iLongID);
					size--;
					// A page disappears when the count drops onto a page boundary: going from 5 to
					// 4 alerts with 4 per page removes page 1.
					if ((size % mUnitCount)==0) {
						mBody.removeLastAdapter();
					}
				}
				
				// Every remaining page is redrawn because items after the deleted one shift back;
				// with size 1 left after emptying, this redraws the template page 0.
				for (int i=0;i<(mUnitCount-1+size)/mUnitCount;i++) {
					mBody.reloadAdapter(i);
				}
				// Restarts the alert service so scheduled alerts match the database.
				AlertService.startService(AlertList.this,-1);
			}
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuClear = menu.add(R.string.clear_all);
		menuSet = menu.add(R.string.set_title);
		menuHis = menu.add(R.string.history);
		menuMiss = menu.add(R.string.miss_alert);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private MenuItem menuClear, menuSet, menuHis, menuMiss;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.equals(menuClear)) {
			getContentResolver().delete(AlertProvider.URI_ALERT, null, null);
			getContentResolver().delete(AlertProvider.URI_SUB_ALERT, null, null);
			
			// Rebuilds the gallery from the emptied provider with just the first page.
			mBody.removeAllViews();
			
			getAllItem();
			
			BaseAdapter[] base = createAdapter();
			mBody.addNewAdapter(base[0]);
			AlertService.startService(AlertList.this,-1);
			return true;
		} else if (item.equals(menuHis)) {
			Intent intent = new Intent();
			intent.setClass(this, AlertHistory.class);
			// Request code 112 makes onActivityResult open the detail screen of the alert chosen
			// in history.
			startActivityForResult(intent, 112);
		} else if (item.equals(menuMiss)) {
			Intent intent = new Intent();
			intent.setClass(this, AlertMiss.class);
			startActivityForResult(intent, 112);
		} else if (item.equals(menuSet)) {
			Intent intent = new Intent();
			intent.setClass(this, GetSettings.class);
			startActivity(intent);
		}
		// Returns false for every item except Clear all, which returns true above.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always lets the options menu show, with no per-state changes.
		return true;
	}
}
