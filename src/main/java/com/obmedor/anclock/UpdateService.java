/*
 * Downloads and installs an application update, and from an activity checks a remote list once a
 * day to offer it. checkUpdate posts a delayed check to UpdateHandler. Its worker thread reads the
 * list. When a line carries this app's key with another version code, it stores the following url
 * in updateUrl and asks for the update dialog. The dialog's positive button starts this class as a
 * service with that url, and handleCommand downloads the file on a worker thread while an ongoing
 * notification shows progress. Only an archive with this app's package name and signatures goes to
 * the package installer; any failure shows a toast.
 */
package com.obmedor.anclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {
	/**
	 * Used both as the notification tag and as the log tag; notify and cancel must pass this tag
	 * with NOTIFY_ID to address the same notification.
	 */
	private static final String TAG = "update_obmedor";
	private NotificationManager mNM;
	/**
	 * Progress value at the last notification refresh, shared by the showNotification calls of one
	 * download.
	 */
	private int pre = 0;
	public  static final int NOTIFY_ID = 199;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; all work arrives through start intents
		// handled in handleCommand.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Older platforms deliver start requests here instead of onStartCommand, so both paths
		// reach handleCommand.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		handleCommand(intent);
		// START_STICKY lets the system restart the service after it is killed, with a null intent
		// that handleCommand treats as having no url.
		return START_STICKY;
	}
	
	/**
	 * Equal values mean done, a non-positive max means unknown size, otherwise a whole percent in
	 * long arithmetic, e.g. cur 2500 of max 10000 gives 2500*100/10000 = 25%.
	 */
	private String getDownloadingText(long max, long cur) {
    	String text;
        if(max == cur) {
            text = getString(R.string.update_finish);
        } else if(max <= 0){
            text = "";
        } else{
            long percent = (cur * 100) / max;
            text = percent + "%";
        }
        return text;
    }
	
	private void showNotification(int max,int pro) {
		// only refresh the notification when progress moved by more than 1%
		if(0 == pro || max == pro) {
			pre = 0;
		} else if(pro - pre > max/100){
			pre = pro;
		} else {
			return;
		}
    	Notification n = new Notification();
    	n.icon = android.R.drawable.stat_sys_download;
    	// The ongoing flag keeps the notification in place while the download runs; the worker
    	// thread cancels it when it ends.
    	n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;
    	RemoteViews views = new RemoteViews(getPackageName(), R.layout.update_notification);
    	views.setTextViewText(R.id.description, getString(R.string.app_name));
    	views.setTextViewText(R.id.title, getString(R.string.update_state));
    	views.setProgressBar(R.id.progress_bar, max, pro, max == -1);
    	views.setTextViewText(R.id.progress_text, getDownloadingText(max, pro));
    	views.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);
    	n.contentView = views;
    	
    	Intent intent = new Intent();
    	intent.setClassName(getPackageName(),AlertList.class.getName());
    	
    	n.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
    	mNM.notify(TAG,NOTIFY_ID, n);
    }
	
	/**
	 * The url travels as the "url" extra, which the started instance reads in handleCommand.
	 */
	private void startDownUpdate (Context ctx,CharSequence url) {
		Intent intent = new Intent(ctx,UpdateService.class); 
		intent.putExtra("url", url);  
		ctx.startService(intent);
	}
	
	/**
	 * Url found by the check thread in UpdateHandler and handed on by the dialog's positive
	 * button.
	 */
	private String updateUrl;
	public void handleCommand(Intent intent) {
        // A sticky restart brings no intent, and so no url.
        downloadUrl = intent == null ? null : intent.getStringExtra("url");
        if(TextUtils.isEmpty(downloadUrl) || !URLUtil.isHttpUrl(downloadUrl)){
        	stopSelf();
        	return;
		}
        
        new Thread() {
             public void run()
             {
              android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);  
              // A Looper is prepared so the Toast in the failure path can be created on this
              // worker thread.
              Looper.prepare();

              showNotification(100, 0);
              
                  DefaultHttpClient httpclient = new DefaultHttpClient();
 			  	  HttpGet get = new HttpGet(downloadUrl);  
 			  	String filePath;
 			  	FileOutputStream os = null;
			  	  try {
				      HttpResponse response = httpclient.execute(get);
				      // The declared length sizes the space check, ends the read loop and scales
				      // the progress; a missing header or non-numeric value throws into the catch
				      // below.
				      int len = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
				      // If getOutputFile returns null, the FileOutputStream constructor throws and
				      // the catch below handles it.
				      filePath = getOutputFile(len);
				      os = new FileOutputStream(filePath);
				      int nLen = 0;
				      int totalLen = 0;
				      byte[] buffer = new byte[4096];
				      HttpEntity entity = response.getEntity();
				      if (entity != null) {   
				    	  InputStream bs = entity.getContent();
				    	  if (bs != null) {
				    		  // Reads until Content-Length bytes are written or the stream ends;
				    		  // each chunk updates the throttled notification.
				    		  for(;len>totalLen;) {
				    			  nLen = bs.read(buffer);
				    			  if(-1 == nLen) {
				    				  break;
				    			  }
					    		  totalLen += nLen;
					    		  os.write(buffer,0,nLen);
					    		  showNotification(len, totalLen);
				    		  }
				    	  }
				      }
				      os.flush(); 
				      os.close();
				      
				      // The installer is opened only for an archive passing isSignedLikeThisApp;
				      // otherwise the file is removed and the thrown IOException takes the failure
				      // path.
				      if(!isSignedLikeThisApp(filePath)) {
				    	  new File(filePath).delete();
				    	  throw new IOException("downloaded package signature does not match");
				      }
				      
				      Uri fileUri = Uri.fromFile(new File(filePath));
				      Intent intent = new Intent(Intent.ACTION_VIEW); 
				      intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
				      // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				      // service context.
				      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				      startActivity(intent);
				      
				  }catch(Exception ex) {
					  // Aborting releases the connection before the shutdown below; the stream is
					  // closed quietly so the toast is still reached.
					  get.abort();
					  try {
						  if(os != null) os.close();
					  } catch(IOException e) {
					  }
					  Toast.makeText(getApplicationContext(), getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
				  }
				  // Reached after success and failure alike: shuts down the client, removes the
				  // progress notification and stops the service.
				  httpclient.getConnectionManager().shutdown();
                  mNM.cancel(TAG,NOTIFY_ID);
                  stopSelf();
             }
           }.start();
	}
	
	/**
	 * Url of the current download, set per start intent and read by the worker thread and by
	 * getOutputFile for the file name.
	 */
	private String downloadUrl;
	
    /**
     * The archive must parse, carry at least one signature and have this app's package name, and
     * its signature array must equal the installed app's element by element in the same order. A
     * NameNotFoundException yields false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
	
    /**
     * Returns a new empty file in a download folder on external storage, named by
     * URLUtil.guessFileName from downloadUrl. Returns null when storage is not mounted, the folder
     * cannot be made, space is short or creation fails. An existing file of that name is deleted
     * first.
     */
    private String getOutputFile(int fileLen) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getPath();
            File file = new File(path + "/ObmeDorBrowser/download");
            if (file.isDirectory() || file.mkdirs()) {
                StatFs stat = new StatFs(file.getPath());
                // Keeps 4 blocks spare: with 4096-byte blocks and 1000 available, room is 4096*996
                // = 4,079,616 bytes, so a larger fileLen is refused; the 4L keeps the product in
                // long.
                if ((stat.getBlockSize() * (stat.getAvailableBlocks() - 4L)) < fileLen) {
                    Log.e(TAG, "download aborted - not enough free space");
                    return null;
                }
                String filePath = file.getPath() + "/" + URLUtil.guessFileName(downloadUrl,null,null);
                file = new File(filePath);
                if(file.exists()) {
                	file.delete();
                }
                if(file.createNewFile()) {
                	return filePath;
                } 
            }
        }
        return null;
    }
    
    @Override
    public void onCreate() {
        // mNM must be set before any start command reaches showNotification; onCreate runs before
        // onStartCommand.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }
    
    /**
     * Helper use from an activity: actParent is the activity that checkUpdate, UpdateHandler and
     * the dialog work with.
     */
    public UpdateService(Activity p) {
		actParent = p;
	}

	/**
	 * The no-argument constructor lets the system instantiate the class as a service.
	 */
	public UpdateService() {
	}
	
    /**
     * Builds the update dialog on actParent for DLG_UPDATE only, else returns null, also when
     * building throws; the positive button starts the download service with updateUrl.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        try{
	        switch(id) {
	        case DLG_UPDATE:
	            dlg = new AlertDialog.Builder(actParent)
	            .setTitle(R.string.update_title)
	            .setIcon(R.drawable.icon)
	            .setMessage(R.string.update_msg)
	            .setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface d, int which) {
	                	try{
	            			startDownUpdate(actParent, updateUrl);
	                	} catch (Exception e) {
	            		}
	                }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .create();
	           break;
	        }
        }catch(Exception e) {}
        return dlg;
    }
	/**
	 * Static, so the daily limit and updateKey are shared by every instance in the process.
	 */
	private static Calendar nextCheck = null;
	private static String updateKey;
	public Activity actParent;
	private final int DLG_UPDATE = 213;
    
    /**
     * Only the first call stores key plus "=" as updateKey. Each check that runs moves nextCheck
     * one day past its old value: a first call at 09:00 allows the next at 09:00 the day after.
     * The handler binds to the calling thread's Looper, so call this from a thread that has one.
     */
    public void checkUpdate(String key) {
    	// check at most once a day
    	if(null == nextCheck) {
    		updateKey = key + "=";
    		nextCheck = Calendar.getInstance();
    	} else {
    		if(nextCheck.getTimeInMillis() > System.currentTimeMillis()) {
    			return;
    		}
    	}
    	nextCheck.add(Calendar.DATE, 1);
    	new UpdateHandler().sendEmptyMessageDelayed(UpdateHandler.WHAT_CHECK,5000);
    }

    /**
     * WHAT_CHECK starts a network thread, which posts WHAT_UPDATE back so the dialog is shown on
     * the handler's own thread.
     */
    private class UpdateHandler extends Handler {
    	public static final int WHAT_UPDATE = 122;
    	public static final int WHAT_CHECK = 121;
    	
        @Override
        public void handleMessage(Message msg) {
        	try{
	        	if(msg.what == WHAT_UPDATE) {
	        		// A finishing activity gets no dialog; any exception here, such as a null
	        		// actParent, just drops the message.
	        		if(actParent.isFinishing()) {
	        			return;
	        		}
	        		actParent.showDialog(DLG_UPDATE);
	        		return;
	        	}
        	}catch(Exception e) {
        		return;
        	}
        	if(msg.what == WHAT_CHECK) {

        		
        		new Thread() {
         			public void run() {
         				
         				String vName;
         			    try {
         			    	// The expected line is updateKey plus the installed versionCode, e.g.
         			    	// key "clock" and versionCode 12 give "clock=12".
         			    	vName = updateKey + actParent.getPackageManager().getPackageInfo(actParent.getPackageName(), 0).versionCode;
         			    } catch(Exception e) {
         			    	return;
         			    }
         			    if(TextUtils.isEmpty(vName)) {
         			    	return;
         			    }
         			    DefaultHttpClient httpclient = new DefaultHttpClient();
         			    HttpGet get = new HttpGet("http://update.vendor.example/newversion/anupdate.txt");  
         			    try {
         			    	HttpResponse response = httpclient.execute(get);
         			    	HttpEntity entity = response.getEntity();
         			    	if(null != entity && !actParent.isFinishing()) {
         			    		InputStream bs = entity.getContent();
         			    		if(null != bs) {
         			    			BufferedReader br = new BufferedReader(new InputStreamReader(bs));
         			    			String versionStr = br.readLine();
         			    			// look for a line with our key but another version; the next line holds the url
         			    			while(null != versionStr) {
         			    				// Example: with vName "clock=12", a line "clock=13"
         			    				// matches, while "clock=12" and lines of other keys are
         			    				// skipped.
         			    				if(versionStr.startsWith(updateKey) && versionStr.compareToIgnoreCase(vName) != 0) {
         			    					break;
         			    				}
         			    				versionStr = br.readLine();
         			    			}
         			    			if(null == versionStr) {
         			    				return;
         			    			}
         			    			
         			    			// The line after the match must start with "url="; its
         			    			// remainder becomes updateUrl, otherwise no dialog is
         			    			// requested.
         			    			updateUrl = br.readLine();
         			    			if(updateUrl.startsWith("url=")) {
         			    				updateUrl = updateUrl.substring(4);
         			    			} else {
         			    				return;
         			    			}
         			    			sendEmptyMessage(WHAT_UPDATE);
         			    		}
         			    	}
         			    } catch (ClientProtocolException e) {
         			    	e.printStackTrace();
         			    } catch (Exception e) {
         			    	e.printStackTrace();
         			    } finally {
         			    	// Releases the client's connections whether the read succeeded,
         			    	// returned early or failed.
         			    	httpclient.getConnectionManager().shutdown();
         			    }
         			}
         		}.start();

        	}
        }
    }
}
