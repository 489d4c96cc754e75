/*
 * Opens the history, missed-alerts and settings screens through AlertList's options menu and
 * checks what they list and store. Rows are inserted straight into AlertProvider, and history rows
 * are made by ringing alerts through AlertFinish.finishAlert. History and missed screens are
 * started for a result: picking a row finishes the screen, Ui.back hands its result to the list,
 * and the list then opens that alert's detail activity. Settings are changed by tapping the
 * preference list and its dialog, then read back through AlertSettings and the "set" preferences.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obmedor.anclock.BasePanel.AlertType;
import com.obmedor.anclock.BasePanel.LoopType;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** History, missed alerts and settings, each opened from the list's options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private AlertList list;
    private ContentResolver cr;
    private long now;

    @Before
    public void setUp() {
        // Static, so it keeps its value between tests; cleared before the list opens so none
        // carries over.
        AlertList.mFinishAlert = null;
        list = Ui.open(AlertList.class, null);
        cr = list.getContentResolver();
        // Whole seconds, since the stored time string holds seconds only and the expected times
        // must match exactly.
        now = System.currentTimeMillis() / 1000 * 1000;
    }

    /**
     * A conference alert with the given loop and remark "<title> notes"; no lead or finished time
     * is set.
     */
    private int insert(String title, long t, LoopType loop) {
        ContentValues cv = Ui.alert(AlertType.AT_CONFERENCE.ordinal(), title,
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(t),
                new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(t), loop, 0);
        AlertProvider.putValue(AlertProvider.COL_REMARK, cv, title + " notes");
        return Ui.insert(cr, cv);
    }

    /** Picks item (0 clear all, 1 settings, 2 history, 3 missed) of the list's options menu. */
    private Activity menu(int item) throws Exception {
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.getItem(item));
        // Settings is started with a plain startActivity, not for a result, so Ui.next has nothing
        // to open; settings() takes it from the started activities instead.
        return item == 1 ? null : Ui.next(list);
    }

    private AlertFinish ring(int id, long time) {
        // Starts the ringing screen for that occurrence from the list and opens it. Opening it
        // writes a history row unless history saving is off, as settingsApplyToTheRingingScreen
        // asserts.
        AlertFinish.finishAlert(list, AlertType.AT_CONFERENCE.ordinal(), id, time);
        return Ui.open(AlertFinish.class, shadowOf(list).getNextStartedActivity());
    }

    private static View row(ListView lv, int position) {
        // Binds a fresh row view from the adapter, so it reflects the adapter's data at that
        // moment.
        return lv.getAdapter().getView(position, null, lv);
    }

    /** Picking a row hands its alert back to the list, which opens that alert's detail view. */
    private void pickOpensDetail(Activity screen, ListView lv, int position, String title) throws Exception {
        // The screen finishes itself on a pick; its result is then delivered to the list by hand.
        lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
        assertTrue(screen.isFinishing());
        Ui.back(list, screen);
        Activity detail = Ui.next(list);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.alert_details).getVisibility());
        assertEquals(title, ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsRungAlertsDeletesAndOpensThem() throws Exception {
        int a = insert("Budget", now + HOUR, LoopType.LT_ONE);
        int b = insert("Review", now + 2 * HOUR, LoopType.LT_ONE);
        // Budget rings once and Review twice, giving three history rows. They are listed newest
        // first, so Budget is last, at position 2.
        ring(a, now + HOUR);
        ring(b, now + 2 * HOUR);
        ring(b, now + 2 * HOUR);

        Activity h = menu(2);
        ListView lv = (ListView) h.findViewById(R.id.his_list);
        assertEquals(3, lv.getAdapter().getCount());
        View last = row(lv, 2);
        assertEquals("Budget", text(last, R.id.title));
        assertEquals("Budget notes", text(last, R.id.value));
        // The time column shows the rung occurrence as formatted by AlertManager.dateToStringEx.
        assertEquals(new AlertManager(h).dateToStringEx(now + HOUR).toString(), text(last, R.id.time));

        // Deleting row 0 (a Review) leaves Review then Budget, so position 1 is Budget.
        row(lv, 0).findViewById(R.id.del).performClick();
        Ui.idle();
        assertEquals(2, lv.getAdapter().getCount());
        pickOpensDetail(h, lv, 1, "Budget");

        h = menu(2);
        // Clear all empties the history: the provider query then returns null and the open list
        // shows no rows.
        Ui.click(h, h.getString(R.string.clear_all));
        assertNull(cr.query(AlertProvider.URI_HISTORY, null, null, null, null));
        assertEquals(0, ((ListView) h.findViewById(R.id.his_list)).getAdapter().getCount());
    }

    @Test
    public void missedAlertsListEachMissedOccurrenceAndOpenThem() throws Exception {
        // Budget is still ahead and so not missed. Walk runs daily from two days ago at now - 1 h
        // and has missed three occurrences.
        insert("Budget", now + HOUR, LoopType.LT_ONE);
        insert("Walk", now - HOUR - 2 * DAY, LoopType.LT_BY_DAY);

        Activity m = menu(3);
        ListView lv = (ListView) m.findViewById(R.id.miss_list);
        assertEquals(3, lv.getAdapter().getCount());
        AlertManager am = new AlertManager(m);
        // Rows run oldest first: row i is the occurrence (2 - i) days before today's, so row 0 is
        // at now - 1 h - 2 days.
        for (int i = 0; i < 3; i++) {
            assertEquals("Walk", text(row(lv, i), R.id.title));
            assertEquals(am.dateToStringEx(now - HOUR - (2 - i) * DAY).toString(), text(row(lv, i), R.id.time));
        }
        pickOpensDetail(m, lv, 2, "Walk");
    }

    /** Opens settings from the menu and sets them as a user does; the screen is left paused. */
    private ActivityController<GetSettings> settings(int againIndex, boolean saveHistory, boolean snooze)
            throws Exception {
        menu(1);
        Intent it = shadowOf(list).getNextStartedActivity();
        assertEquals(GetSettings.class.getName(), it.getComponent().getClassName());
        ActivityController<GetSettings> ctl = Robolectric.buildActivity(GetSettings.class, it).setup();
        Ui.idle();
        GetSettings s = ctl.get();
        ListView lv = s.getListView();
        // Item 0 is the snooze interval list preference; clicking it opens its choice dialog.
        lv.performItemClick(null, 0, 0);
        // the dialog's window is attached on its first frame; the list preference dismisses it through it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Ui.choose(againIndex);
        CheckBoxPreference his = (CheckBoxPreference) s.findPreference("save_his");
        // A click toggles a checkbox preference, so it is clicked only when its state differs from
        // the one wanted.
        if (his.isChecked() != saveHistory) {
            lv.performItemClick(null, 1, 1);
        }
        if (((CheckBoxPreference) s.findPreference("use_again")).isChecked() != snooze) {
            lv.performItemClick(null, 2, 2);
        }
        // Callers read the stored settings only after this pause.
        ctl.pause();
        return ctl;
    }

    @Test
    public void settingsShowAndStoreSnoozeIntervalHistoryAndSnooze() throws Exception {
        ActivityController<GetSettings> ctl = settings(3, false, false);
        AlertSettings set = AlertSettings.getInstance(null);
        // Index 3 is stored as againTime 3, both in AlertSettings and as "again_time" in the "set"
        // preferences.
        assertEquals(3, set.againTime);
        assertFalse(set.autoSaveHis);
        assertFalse(set.bUseAgain);
        assertEquals(3, list.getSharedPreferences("set", Context.MODE_PRIVATE).getInt("again_time", -1));

        // After resume the screen shows three preferences, the interval summary names entry 3 of
        // R.array.again, and the history box stays off.
        ctl.resume();
        GetSettings s = ctl.get();
        assertEquals(3, s.getPreferenceScreen().getPreferenceCount());
        ListPreference again = (ListPreference) s.findPreference("again_time");
        assertEquals(s.getString(R.string.pref_again_summary, s.getResources().getStringArray(R.array.again)[3]),
                again.getSummary().toString());
        assertFalse(((CheckBoxPreference) s.findPreference("save_his")).isChecked());
    }

    @Test
    public void settingsApplyToTheRingingScreen() throws Exception {
        // Interval index 3, history off, snooze off.
        settings(3, false, false);
        int id = insert("Budget", now + HOUR, LoopType.LT_ONE);
        list = Ui.open(AlertList.class, null);
        AlertFinish f = ring(id, now + HOUR);
        CheckBox box = (CheckBox) f.findViewById(R.id.check_again);
        assertEquals(f.getString(R.string.again_alert, f.getResources().getStringArray(R.array.again)[3]),
                box.getText().toString());
        // With snooze off the box starts unchecked, and with history off ringing writes no history
        // row.
        assertFalse(box.isChecked());
        assertNull(cr.query(AlertProvider.URI_HISTORY, null, null, null, null));

        // Checking the box and clicking OK snoozes by entry 3, one hour, and also turns the snooze
        // setting back on.
        box.performClick();
        Ui.click(f, f.getString(R.string.ok));
        Cursor c = Ui.row(cr, id);
        long snooze = AlertProvider.getLong(c, AlertProvider.COL_AGAIN_ALERT, 0);
        c.close();
        assertTrue(Math.abs(snooze - System.currentTimeMillis() - HOUR) < 60000);
        assertTrue(AlertSettings.getInstance(null).bUseAgain);
    }
}
