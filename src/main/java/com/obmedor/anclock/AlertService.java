/*
 * Rebuilds the alert summary each time the service is started. A worker thread queries every alert
 * from AlertProvider and cancels, through AlertManager, the ids recorded by the previous run. It
 * then hands the cursor to three AlertManager queries, which report back through the QueryAlert
 * callbacks below; these refill the static ids list and the today, finished and missed counters.
 * The thread then posts a custom notification with those counts and the earliest today alert, or
 * removes the notification when the query gives no cursor. Last, it stops the service with the
 * start id it captured.
 */
package com.obmedor.anclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Vector;

public class AlertService extends Service implements AlertManager.QueryAlert {
    /**
     * Paired with the tag "service_started" in both notify and cancel; the same pair is needed to
     * replace or remove the one summary notification.
     */
    public static final int NOTIFY_ID = 139;
    
    private NotificationManager mNM;
    private RemoteViews mRV;
    
    private AlertManager mAM;
    private int iTodayCount;//today alerts
    private int iFinishCount;//today finished alerts
    private int iMissCount;//missed alerts
    /**
     * minTitle and iMinAt describe the earliest today alert and mean something only while
     * iTodayCount is above zero.
     */
    private CharSequence minTitle;
    private long iMinAt;        //min time value
    private int startID;
    private int lastStartId;    // the system's id of the latest start, which the last run stops
    // the ids armed by the last run, kept for the next run to cancel
    private static Vector<Integer> ids = new Vector<Integer>();
    
    @Override
        public IBinder onBind(Intent intent) {
        return null;
    }

    @Override 
    public void onStart(Intent intent, int startId) {
        lastStartId = startId;
        handleCommand(intent);

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        handleCommand(intent);
        // Sticky restarts can deliver a null intent, which handleCommand turns into startID -1.
        return START_STICKY;
    }

    private void showNotification() {
        StringBuffer buf = new StringBuffer();

        buf.append(getString(R.string.today_alert, iTodayCount));
        mRV.setTextViewText(R.id.today, buf);

        buf = new StringBuffer();
        buf.append(getString(R.string.today_miss,iMissCount));
        buf.append("  ");
        buf.append(getString(R.string.today_finish,iFinishCount));
        mRV.setTextViewText(R.id.today_miss_finish, buf);

        buf = new StringBuffer();
        buf.append(getString(R.string.today_next));
        // Without a today alert, minTitle and iMinAt may still hold values from an earlier run, so
        // only the label is written.
        if(iTodayCount>0){
          buf.append(minTitle);
          buf.append("  ");
          buf.append(mAM.dateToString(iMinAt));
          buf.append(" ");
          buf.append(mAM.timeToString(iMinAt));
        }
        mRV.setTextViewText(R.id.today_next, buf);
    
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, AlertList.class), 0);

        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.contentView = mRV;
        notification.contentIntent = contentIntent;

        mNM.notify("service_started", NOTIFY_ID, notification);
    }
    public static void  startService(Context ctx,int id) {
        Intent intent = new Intent(ctx, AlertService.class);
        if(id>=0)
          intent.putExtra("item_id", id); 
        ctx.startService(intent);
    }
    public void handleCommand(Intent intent) {
        if(intent!=null)
           startID = intent.getIntExtra("item_id", -1);
        else
           startID = -1;
        // stopSelf(int) stops the service only when its id matches the latest start. Each run
        // keeps its own copy, so an earlier run finishes without stopping the service while a
        // newer start is still pending.
        final int stopId = lastStartId;
      
        // Runs of quick successive starts take turns, and only the run of the latest start stops
        // the service, so no run shares the counters and ids with another or is cut short.
        new Thread() {
            public void run() {
              synchronized (ids) {
                Cursor c = getContentResolver()
                    .query(AlertProvider.URI_ALERT, null, null, null, null);
                // A separate AlertManager serves this run; mAM is used only to format the date and
                // time in the notification.
                AlertManager am = new AlertManager(AlertService.this);

                // 1.取消上次触发的所有的
                for(int i=0;i<ids.size();i++)
                    am.cancelAlert(ids.get(i));
                // Cleared after cancelling so the callbacks below fill it with this run's ids
                // only.
                ids.clear();

                if (c != null) {
                    //2.分别设置各种闹钟
                    iMissCount=iFinishCount=iTodayCount=0;
                    am.getTodayAlert(c, AlertService.this);
                    am.getTodayFinishAlert(c, AlertService.this);
                    am.getMissAlert(c, AlertService.this);
                    c.close();

                    //3.显示通知系统
                    showNotification();
                } else {
                    mNM.cancel("service_started", NOTIFY_ID);
                }

                // 4.停止服务
                stopSelf(stopId);
              }
            }
        }.start();
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAM = new AlertManager(this);
        mRV = new RemoteViews("com.obmedor.anclock", R.layout.notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The toast shows only when the start named an item and that item's id is in the list
        // recorded by a run.
        if ((startID >= 0) && (ids.contains(startID))) {
            Toast.makeText(this, getString(R.string.start_alert), Toast.LENGTH_SHORT).show();
        }
    }

    // override QueryAlert
    public void onStartAlert(Cursor c, boolean isToday, long at) {
        // Every reported alert is recorded for the next run to cancel, whether today or not; a row
        // without an id records -1.
        ids.add(AlertProvider.getInt(c, AlertProvider.COL_ID, -1));
        // Only today's alerts are counted and compete for the next one.
        if (!isToday) {
            return;
        }

        iTodayCount++;
        // The first today alert seeds the minimum, and later ones replace it only when strictly
        // earlier: at values 900, 500, 700 leave iMinAt at 500.
        if(1==iTodayCount||at<iMinAt){
          minTitle = AlertProvider.getString(c, AlertProvider.COL_TITLE);
          iMinAt = at;
        }
    }

    public void onTodayFinishFound(Cursor c) {
      iFinishCount++;
    }

    public void onMissFound(Cursor c, long at) {//call by thread
      iMissCount++;
    }
    
}
