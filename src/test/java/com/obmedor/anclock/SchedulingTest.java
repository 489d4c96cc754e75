/*
 * Drives alert scheduling end to end under Robolectric. Rows go into AlertProvider through
 * Ui.insert, and Ui.runService runs AlertService and waits for its worker. The shadow AlarmManager
 * and NotificationManager are then read to see what was armed and posted. Firing an armed
 * PendingIntent starts AlertFinish, whose buttons write the finished and snooze times back to the
 * row, and the service is run again to check what it rearms. setUp shifts the default time zone so
 * local time is just past noon, and every expected trigger time is built from the shared
 * whole-second now.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmedor.anclock.BasePanel.AlertType;
import com.obmedor.anclock.BasePanel.LoopType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service arming alarms, the alarm ringing, snooze, the queue, boot and AlertList.showAlert. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * Default zone before setUp changes it; tearDown puts it back because TimeZone.setDefault is
     * JVM-wide and would otherwise carry into later test classes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ContentResolver cr;
    private long now;

    @Before
    public void setUp() {
        // a zone where it is now between noon and one, so that an hour either way is still today
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Worked example: at 03:xx UTC the offset is 12 - 3 = 9, which "%+03d" formats as
        // "GMT+09:00", so local time reads 12:xx. The offsets run from GMT+12:00 at 00:xx UTC to
        // GMT-11:00 at 23:xx UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", 12 - hour)));
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Gives AlertSettings an instance over the "set" preferences before any screen asks for
        // it, so the getInstance(null) read in the showAlert test sees the same settings.
        AlertSettings.getInstance(app.getSharedPreferences("set", Context.MODE_PRIVATE));
        // A static field outlives each test's application, so it is cleared here to keep an
        // earlier test's value out of this one.
        AlertList.mFinishAlert = null;
        // Truncated to whole seconds because insert stores the time as "HH:mm:ss". The times the
        // service reads back then equal the now-based values exactly, which alarmAt compares with
        // ==.
        now = System.currentTimeMillis() / 1000 * 1000;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Formats in the default zone that setUp chose, so the stored date is the local wall-clock
     * date.
     */
    private static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(t);
    }

    private static String time(long t) {
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(t);
    }

    /**
     * Inserts one alert with lead before (COL_ADVANCE), the given finished time, vibration on and
     * the remark "<title> notes", and returns the new row id. The unit of before follows the alert
     * type: the tests below assert that 2 moves a birthday two days earlier and 1 moves a party
     * one hour earlier.
     */
    private int insert(int type, String title, long t, LoopType loop, int before, long finished) {
        ContentValues cv = Ui.alert(type, title, date(t), time(t), loop, 0);
        AlertProvider.putValue(AlertProvider.COL_ADVANCE, cv, before);
        AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, cv, finished);
        AlertProvider.putValue(AlertProvider.COL_VIBRATE, cv, 1);
        AlertProvider.putValue(AlertProvider.COL_REMARK, cv, title + " notes");
        return Ui.insert(cr, cv);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Requires an exact trigger-time match; on failure the message reports how many alarms were
     * armed.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(long t) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            if (a.getTriggerAtMs() == t) {
                return a;
            }
        }
        throw new AssertionError("no alarm at " + t + " in " + alarms().size());
    }

    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Reads the ongoing notification that AlertService posts under the tag "service_started" and
     * NOTIFY_ID, inflates its RemoteViews into a throwaway FrameLayout and returns the text of
     * view id.
     */
    private String notificationText(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("service_started", AlertService.NOTIFY_ID);
        View v = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceArmsEachAlertAtItsLeadTimeAndPostsTheNotification() throws Exception {
        // Budget arms at its own time. Ann, a yearly birthday three days out with lead 2, arms at
        // now + 3 days - 2 days = now + 1 day. Walk runs daily from yesterday and is finished for
        // yesterday, so it arms today at now + 1 h.
        insert(AlertType.AT_CONFERENCE.ordinal(), "Budget", now + 2 * HOUR, LoopType.LT_ONE, 0, 0);
        insert(AlertType.AT_BIRTHDAY.ordinal(), "Ann", now + 3 * DAY, LoopType.LT_BY_YEAR, 2, 0);
        insert(AlertType.AT_CUSTOM.ordinal(), "Walk", now + HOUR - DAY, LoopType.LT_BY_DAY, 0, now - DAY + HOUR);
        // Call is finished for its only occurrence, so nothing is armed for it. Pills runs daily
        // from two days ago and was never finished; it arms its next occurrence, tomorrow at now -
        // 3 h + 1 day.
        insert(AlertType.AT_RING_ONE.ordinal(), "Call", now - HOUR, LoopType.LT_ONE, 0, now - HOUR);
        insert(AlertType.AT_CUSTOM.ordinal(), "Pills", now - 3 * HOUR - 2 * DAY, LoopType.LT_BY_DAY, 0, 0);

        Ui.runService(new Intent(app, AlertService.class));

        // Four alarms: every alert except the finished Call.
        assertEquals(4, alarms().size());
        alarmAt(now + 2 * HOUR);
        alarmAt(now + 3 * DAY - 2 * DAY);
        alarmAt(now + HOUR);
        alarmAt(now - 3 * HOUR + DAY);
        // Today's counts: two still to come (Budget and Walk) and three missed, the Pills
        // occurrences of two days ago, yesterday and three hours ago. One is finished: Call, at
        // now - 1 h.
        assertEquals(app.getString(R.string.today_alert, 2), notificationText(R.id.today));
        assertEquals(app.getString(R.string.today_miss, 3) + "  " + app.getString(R.string.today_finish, 1),
                notificationText(R.id.today_miss_finish));
        // The next alert is Walk, the earliest time still ahead today at now + 1 h.
        assertTrue(notificationText(R.id.today_next), notificationText(R.id.today_next)
                .startsWith(app.getString(R.string.today_next) + "Walk  "));
    }

    /**
     * Fires the alarm as the system would and runs what it posted. It then opens the AlertFinish
     * activity that was started, and fails if something else was started.
     */
    private ActivityController<AlertFinish> ring(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        Ui.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertFinish.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlertFinish.class, started).setup();
    }

    private static String text(AlertFinish f, int id) {
        return ((TextView) f.findViewById(id)).getText().toString();
    }

    private int historyRows() {
        Cursor c = cr.query(AlertProvider.URI_HISTORY, null, null, null, null);
        // A null cursor from the provider counts as zero rows.
        int n = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        return n;
    }

    @Test
    public void alarmRingsAndOkWithSnoozeRearmsAtTheSnoozeTime() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 60 s clip for the tone with ShadowMediaPlayer so the player can prepare it,
        // then makes it the default ringtone, which alerts without their own COL_MUSIC play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        // Lead 1 on a party occurring at now + 2 h arms the alarm one hour early, at now + 1 h.
        int id = insert(AlertType.AT_PARTY.ordinal(), "Party", now + 2 * HOUR, LoopType.LT_ONE, 1, 0);
        Ui.runService(new Intent(app, AlertService.class));

        AlertFinish f = ring(alarmAt(now + HOUR)).get();
        assertEquals("Party", text(f, R.id.title));
        assertEquals("Party notes", text(f, R.id.msg));
        // The ringing screen plays the tone, vibrates because COL_VIBRATE is 1, posts the
        // notification with id 18736 and writes one history row.
        assertNotNull(f.mPlayer);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(18736));
        assertEquals(1, historyRows());

        // The snooze box starts checked.
        assertTrue(((CheckBox) f.findViewById(R.id.check_again)).isChecked());
        // OK stops and drops the player and cancels that notification. It records the occurrence
        // time, now + 2 h, as finished rather than the click time.
        Ui.click(f, app.getString(R.string.ok));
        assertTrue(f.isFinishing());
        assertNull(f.mPlayer);
        assertNull(shadowOf(nm).getNotification(18736));
        Cursor c = Ui.row(cr, id);
        assertEquals(now + 2 * HOUR, AlertProvider.getLong(c, AlertProvider.COL_FINISHED_TIME, 0));
        long snooze = AlertProvider.getLong(c, AlertProvider.COL_AGAIN_ALERT, 0);
        c.close();
        // With the default interval the snooze lands about five minutes after now; the one-minute
        // tolerance absorbs the time the test itself took.
        assertTrue(Math.abs(snooze - System.currentTimeMillis() - 5 * 60000) < 60000);

        // OK started AlertService, and running it arms the snooze time.
        Ui.runService(shadowOf(app).getNextStartedService());
        alarmAt(snooze);
    }

    @Test
    public void snoozeAlarmCarriesItsOccurrenceSoSnoozeAgainWaitsAndDismissArmsNone() throws Exception {
        // Dinner is already finished for its only occurrence, so the snooze time written next, now
        // + 60 s, is what the service arms.
        int id = insert(AlertType.AT_PARTY.ordinal(), "Dinner", now + 3 * HOUR, LoopType.LT_ONE, 3, now + 3 * HOUR);
        ContentValues cv = new ContentValues();
        AlertProvider.putValue(AlertProvider.COL_AGAIN_ALERT, cv, now + 60000);
        cr.update(AlertProvider.URI_ALERT, cv, "_id=" + id, null);
        Ui.runService(new Intent(app, AlertService.class));

        // OK with the box checked snoozes again. After the service runs again, exactly one alarm
        // remains, at the new snooze time.
        Ui.click(ring(alarmAt(now + 60000)).get(), app.getString(R.string.ok));
        Ui.runService(new Intent(app, AlertService.class));
        long snooze = AlertProvider.getLong(Ui.row(cr, id), AlertProvider.COL_AGAIN_ALERT, 0);
        assertEquals(1, alarms().size());
        AlertFinish f = ring(alarmAt(snooze)).get();
        ((CheckBox) f.findViewById(R.id.check_again)).setChecked(false);
        Ui.click(f, app.getString(R.string.ok));
        assertEquals(now + 3 * HOUR, AlertProvider.getLong(Ui.row(cr, id), AlertProvider.COL_FINISHED_TIME, 0));
        Ui.runService(new Intent(app, AlertService.class));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alertsDueWhileRingingQueueUpAndFinishWithTheirOwnTime() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/21");
        Uri own = Uri.parse("content://media/internal/audio/media/34");
        for (Uri u : new Uri[] {tone, own}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        // Three one-off alerts an hour apart. Second gets its own tone in COL_MUSIC and the others
        // use the default.
        int first = insert(AlertType.AT_CONFERENCE.ordinal(), "First", now + HOUR, LoopType.LT_ONE, 0, 0);
        int second = insert(AlertType.AT_CONFERENCE.ordinal(), "Second", now + 2 * HOUR, LoopType.LT_ONE, 0, 0);
        ContentValues cv = new ContentValues();
        AlertProvider.putValue(AlertProvider.COL_MUSIC, cv, own.toString());
        cr.update(AlertProvider.URI_ALERT, cv, "_id=" + second, null);
        int third = insert(AlertType.AT_CONFERENCE.ordinal(), "Third", now + 3 * HOUR, LoopType.LT_ONE, 0, 0);
        Ui.runService(new Intent(app, AlertService.class));
        ActivityController<AlertFinish> ctl = ring(alarmAt(now + HOUR));
        // The later alarms fire while AlertFinish is still open. Each start is handed to the same
        // activity through newIntent, so they queue behind First and each writes a history row.
        for (long t : new long[] {now + 2 * HOUR, now + 3 * HOUR}) {
            alarmAt(t).operation.send();
            Ui.idle();
            ctl.newIntent(shadowOf(app).getNextStartedActivity());
        }
        AlertFinish f = ctl.get();
        assertEquals(3, historyRows());
        assertEquals("First", text(f, R.id.title));

        // Back dismisses First without recording it, which is why its finished time stays 0 below,
        // and shows the next queued alert.
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Ui.idle();
        assertEquals("Second", text(f, R.id.title));
        assertEquals(own, f.mPlayer.getUri());
        // OK on a queued alert records it and moves on without closing; only the OK on the last
        // one finishes the activity.
        Ui.click(f, app.getString(R.string.ok));
        assertFalse(f.isFinishing());
        assertEquals("Third", text(f, R.id.title));
        assertEquals(tone, f.mPlayer.getUri());
        Ui.click(f, app.getString(R.string.ok));
        assertTrue(f.isFinishing());
        // Each finished time is that alert's own occurrence time, not the time OK was clicked.
        assertEquals(0, AlertProvider.getLong(Ui.row(cr, first), AlertProvider.COL_FINISHED_TIME, 0));
        assertEquals(now + 2 * HOUR, AlertProvider.getLong(Ui.row(cr, second), AlertProvider.COL_FINISHED_TIME, 0));
        assertEquals(now + 3 * HOUR, AlertProvider.getLong(Ui.row(cr, third), AlertProvider.COL_FINISHED_TIME, 0));
    }

    @Test
    public void bootRestartsTheService() {
        // idle runs the broadcast delivery; the app's response must be to start AlertService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showAlertOpensTheEditorRingingWithItsFinishDialog() throws Exception {
        int id = insert(AlertType.AT_CONFERENCE.ordinal(), "Review", now + HOUR, LoopType.LT_ONE, 0, 0);
        AlertList list = Ui.open(AlertList.class, null);
        // showAlert for a conference starts the AlertHN editor for that row, with its details
        // showing and a finish dialog over it. Opening it writes one history row.
        AlertList.showAlert(list, AlertType.AT_CONFERENCE.ordinal(), id, now + HOUR);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(com.obmedor.anclock.alerts.AlertHN.class.getName(), started.getComponent().getClassName());
        Activity e = Ui.open(com.obmedor.anclock.alerts.AlertHN.class, started);
        assertEquals(View.VISIBLE, e.findViewById(R.id.alert_details).getVisibility());
        assertEquals("Review", ((TextView) e.findViewById(R.id.title)).getText().toString());
        AlertDialog finish = Ui.dialog();
        assertTrue(finish.isShowing());
        assertEquals(1, historyRows());

        // set_again opens the interval chooser. Item 1 stores againTime 1, which gives the
        // 15-minute snooze checked below.
        finish.findViewById(R.id.set_again).performClick();
        Ui.idle();
        Ui.choose(1);
        assertEquals(1, AlertSettings.getInstance(null).againTime);
        // OK records the occurrence time, now + 1 h, as finished, sets the snooze to about 15
        // minutes from now and starts AlertService to arm it.
        Ui.ok(finish);
        Cursor c = Ui.row(cr, id);
        assertEquals(now + HOUR, AlertProvider.getLong(c, AlertProvider.COL_FINISHED_TIME, 0));
        long snooze = AlertProvider.getLong(c, AlertProvider.COL_AGAIN_ALERT, 0);
        assertTrue(Math.abs(snooze - System.currentTimeMillis() - 15 * 60000) < 60000);
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
