/*
 * Drives the alert list screen end to end under Robolectric: alerts are added, edited and deleted
 * through the rows, buttons and dialogs the screens show, then checked both on screen and in the
 * rows AlertProvider stores. Each test gets a freshly opened list, and all helpers share it and
 * its content resolver. The helpers chain in a fixed order: add opens an editor for a type, fill
 * or pick set its values, and save or refused close it and return to the list. Grid pages hold
 * four alerts each, and tap and longPress use that to find a row by its overall index.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obmedor.anclock.BasePanel.LoopType;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertListTest {
    private AlertList list;
    private ContentResolver cr;

    @Before
    public void start() {
        // cr comes from the list, so queries read the same provider the screens write to.
        list = Ui.open(AlertList.class, null);
        cr = list.getContentResolver();
    }

    /**
     * type indexes the type choice, so 8 is the type addConference retitles from al_title8; the
     * editor that opens is returned.
     */
    private Activity add(int type) throws Exception {
        Ui.click(list, list.getString(R.string.add_alert));
        Ui.choose(type);
        Ui.ok(Ui.dialog());
        return Ui.next(list);
    }

    /**
     * A save counts as accepted only if it finishes the editor; a refused save keeps the editor
     * open, which is what refused checks.
     */
    private void save(Activity editor) {
        Ui.click(editor, editor.getString(R.string.save_alert));
        assertTrue(editor.isFinishing());
        Ui.back(list, editor);
    }

    /**
     * The date is always daysAhead days after the day the test runs, so it never lies in the past.
     */
    static void pickDate(Activity editor, int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        Ui.click(editor, editor.getString(R.string.no_data_date));
        DatePickerDialog d = (DatePickerDialog) Ui.anyDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /** Clicks the row showing text and picks item of the dialog it opens. */
    private static void pick(Activity e, String text, int item) {
        Ui.click(e, text);
        Ui.choose(item);
    }

    /**
     * This is the text the repeat row shows for a loop, for example alert_count filled with the
     * loop_day label, so pick can click it.
     */
    private static String repeat(Activity e, int loop) {
        return e.getString(R.string.alert_count, e.getString(loop));
    }

    /**
     * Sets each type's editor to values that the tables in the first test check. The item picked
     * on the not_before row is stored as the advance, so type 19 picks 4 and expects 4. Types
     * without a case only get a date, and their saves are still expected to succeed.
     */
    private void fill(int type, Activity e) {
        String before = e.getString(R.string.not_before);
        // The monthly row starts at day 8. Types 5 and 7 open it by this text, and type 19, which
        // never changes it, is expected to store day 8.
        String monthly8 = e.getString(R.string.loop_month) + ":" + e.getString(R.string.day, 8);
        switch (type) {
            case 0:
                pickDate(e, 1);
                pick(e, repeat(e, R.string.loop_day), 2);
                Ui.click(e, e.getString(R.string.vibrate_on));
                break;
            case 1:
                pickDate(e, 1);
                pick(e, before, 2);
                Ui.click(e, e.getString(R.string.no_data_remark));
                ((EditText) shadowOf(Ui.dialog()).getView()).setText("Bring cake");
                Ui.ok(Ui.dialog());
                break;
            // Item 1 on the special-day row is expected back as loop type 0 with loop custom 1.
            case 2: pickDate(e, 1); pick(e, e.getString(R.string.no_data_spectial), 1); break;
            case 3: pickDate(e, 1); pick(e, e.getString(R.string.no_qinyou), 0); pick(e, before, 3); break;
            // Item 1 of the repeat row leads to a second choice; choosing 2 there is expected as
            // LT_BY_WEEK with custom 3.
            case 4: pick(e, repeat(e, R.string.loop_day), 1); Ui.choose(2); break;
            // Item 14 of the monthly list is expected as day 15, one more than the item index;
            // item 0 in type 7 gives day 1 in the same way.
            case 5: pick(e, monthly8, 14); pick(e, e.getString(R.string.no_bank), 1); break;
            case 6: pick(e, e.getString(R.string.no_loan), 0); break;
            case 7: pick(e, monthly8, 0); pick(e, before, 1); break;
            case 8: pickDate(e, 2); Ui.click(e, "hour +"); pick(e, before, 1); break;
            case 9: pickDate(e, 1); pick(e, e.getString(R.string.need_days_ex, 3), 1); break;
            // Items 1 and 3, chosen after item 6 of the repeat row, are expected as custom 0x0A,
            // which has bits 1 and 3 set.
            case 11:
                pickDate(e, 1);
                pick(e, repeat(e, R.string.loop_day), 6);
                Ui.choose(1);
                Ui.choose(3);
                Ui.ok(Ui.dialog());
                break;
            // Choosing items 8 and 20 is expected as custom (1 << 8) | (1 << 20), one bit for each
            // chosen item.
            case 13:
                Ui.click(e, repeat(e, R.string.loop_integer));
                Ui.choose(8);
                Ui.choose(20);
                Ui.ok(Ui.dialog());
                break;
            case 15: pick(e, repeat(e, R.string.loop_week), 1); break;
            case 16: pick(e, repeat(e, R.string.loop_month), 0); break;
            case 18:
                pickDate(e, 1);
                pick(e, e.getString(R.string.loop_n_week) + ":" + e.getString(R.string.week, 1), 1);
                break;
            case 19: pick(e, before, 4); break;
            case 20: pickDate(e, 1); pick(e, e.getString(R.string.need_days, 3), 1); break;
            default: pickDate(e, 1); break;
        }
    }

    /**
     * Sends a horizontal drag at y=200: one down, five evenly spaced moves 20 ms apart, and an up
     * at 120 ms. From 300 to 20 the moves land at 244, 188, 132, 76 and 20. The looper then runs
     * for a second so the page settles before scroll positions are read.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 200, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Fails unless exactly one row has this type, so a test may add each type only once; the
     * caller closes the cursor.
     */
    private Cursor stored(int type) {
        Cursor c = cr.query(AlertProvider.URI_ALERT, null, "alertType=?", new String[] {String.valueOf(type)}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    /**
     * The parent id is read from column 0 of c.
     */
    private int subRows(Cursor c) {
        Cursor s = cr.query(Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(c.getInt(0))),
                null, null, null, null);
        int n = s.getCount();
        s.close();
        return n;
    }

    @Test
    public void everyTypeIsAddedThroughItsRowsAndDialogsAndShowsOnItsPage() throws Exception {
        // All 21 types are added in order, so type t is the alert at overall index t.
        for (int t = 0; t < 21; t++) {
            Activity e = add(t);
            fill(t, e);
            save(e);
        }
        // At four alerts per page, 21 alerts need ceil(21 / 4) = 6 pages, and the last one, type
        // 20, sits alone at the head of page 5.
        assertEquals(6, Ui.grids(list.getWindow().getDecorView()).size());
        for (int p = 0; p < 6; p++) {
            assertFalse(Ui.page(list, p), Ui.page(list, p).contains(list.getString(R.string.no_alert)));
        }
        assertTrue(Ui.page(list, 5).startsWith(list.getString(R.string.al_title20) + "|"));
        // Page 0 starts unscrolled. A leftward swipe must bring in page 1 and scroll page 0's
        // container, and the swipe back must return it to 0.
        assertEquals(0, grid(0).getScrollX() + ((View) grid(0).getParent()).getScrollX());
        swipe(300, 20);
        assertEquals(0, ((View) grid(1).getParent()).getScrollX());
        assertTrue(((View) grid(0).getParent()).getScrollX() != 0);
        swipe(20, 300);
        assertEquals(0, ((View) grid(0).getParent()).getScrollX());

        // Expected loop type and loop custom for each alert type, indexed by type; each pair
        // traces back to fill, for example type 18 picks item 1 on the n-week row and expects
        // LT_N_WEEKS with 2.
        int[][] loops = {
            {LoopType.LT_WORK_DAY.ordinal(), 0}, {0, 0}, {0, 1}, {LoopType.LT_BY_YEAR.ordinal(), 0},
            {LoopType.LT_BY_WEEK.ordinal(), 3}, {LoopType.LT_BY_MONTH.ordinal(), 15},
            {LoopType.LT_BY_MONTH.ordinal(), 8}, {LoopType.LT_BY_MONTH.ordinal(), 1}, {0, 0},
            {LoopType.LT_LUN_BAN.ordinal(), 0}, {0, 0}, {LoopType.LT_CUSTOM_WEEK.ordinal(), 0x0A}, {0, 0},
            {LoopType.LT_INTEGER_HOUR.ordinal(), (1 << 8) | (1 << 20)}, {0, 0}, {LoopType.LT_BY_WEEK.ordinal(), 2},
            {LoopType.LT_BY_MONTH.ordinal(), 1}, {LoopType.LT_BY_YEAR.ordinal(), 0},
            {LoopType.LT_N_WEEKS.ordinal(), 2}, {LoopType.LT_BY_MONTH.ordinal(), 8},
            {LoopType.LT_CHI_YAO.ordinal(), 0}};
        // Expected advance for each type: the not_before item picked in fill, or 0 where that row
        // was left alone.
        int[] before = {0, 2, 0, 3, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0};
        for (int t = 0; t < 21; t++) {
            Cursor c = stored(t);
            // The -1 default makes a missing loop column fail the check instead of matching an
            // expected 0.
            assertEquals("type " + t, loops[t][0], AlertProvider.getInt(c, AlertProvider.COL_LOOP_TYPE, -1));
            assertEquals("type " + t, loops[t][1], AlertProvider.getInt(c, AlertProvider.COL_LOOP_CUSTOM, -1));
            assertEquals("type " + t, before[t], AlertProvider.getInt(c, AlertProvider.COL_ADVANCE, 0));
            c.close();
        }
        Cursor c = stored(0);
        assertEquals(1, AlertProvider.getInt(c, AlertProvider.COL_VIBRATE, 0));
        c.close();
        c = stored(1);
        assertEquals("Bring cake", AlertProvider.getString(c, AlertProvider.COL_REMARK).toString());
        c.close();
        c = stored(3);
        assertEquals("Father", AlertProvider.getString(c, AlertProvider.COL_NAME).toString());
        c.close();
        c = stored(5);
        assertEquals("City bank", AlertProvider.getString(c, AlertProvider.COL_NAME).toString());
        c.close();
        // The shift (9) and medicine (20) alerts both picked item 1 on their day-count row, and
        // each is expected to store two sub rows.
        c = stored(9);
        assertEquals(2, subRows(c));
        c.close();
        c = stored(20);
        assertEquals(2, subRows(c));
        c.close();
    }

    /**
     * Replaces the text shown at from by way of the edit dialog it opens;
     * saveRefusesIncompleteAlerts passes an empty to in order to blank a title.
     */
    private void retitle(Activity e, String from, String to) {
        Ui.click(e, from);
        AlertDialog d = Ui.dialog();
        ((EditText) shadowOf(d).getView()).setText(to);
        Ui.ok(d);
    }

    /**
     * Adds a type 8 alert two days ahead; the tests that add two expect the first one added at
     * index 0.
     */
    private Activity addConference(String title) throws Exception {
        Activity e = add(8);
        pickDate(e, 2);
        retitle(e, e.getString(R.string.al_title8), title);
        save(e);
        return e;
    }

    /**
     * Grids are found in the window's view tree in page order.
     */
    private GridView grid(int page) {
        return (GridView) Ui.grids(list.getWindow().getDecorView()).get(page);
    }

    /**
     * The row view is built fresh from the adapter for the click. The controller, not the
     * activity, is returned so a test can recreate the screen that opens.
     */
    private ActivityController<? extends Activity> tap(int index) throws Exception {
        GridView g = grid(index / 4);
        g.performItemClick(g.getAdapter().getView(index % 4, null, g), index % 4, g.getItemIdAtPosition(index % 4));
        return Ui.nextController(list);
    }

    /**
     * The grid's long-click listener is called directly, then menuItem is picked from the menu
     * that opens; in the tests below item 0 edits and item 1 deletes.
     */
    private void longPress(int index, int menuItem) {
        GridView g = grid(index / 4);
        g.getOnItemLongClickListener().onItemLongClick(g, g.getAdapter().getView(index % 4, null, g), index % 4,
                g.getItemIdAtPosition(index % 4));
        Ui.idle();
        Ui.choose(menuItem);
    }

    /**
     * Counts the alarms scheduled on the shadow AlarmManager, which the delete and clear tests
     * compare before and after.
     */
    private int alarms() {
        return shadowOf((AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void openShowsDetailWithTabsAndEditUpdatesRowAndList() throws Exception {
        addConference("Budget");
        addConference("Review");
        // tap(0) opens Budget; the detail view starts on tab item1, and clicking Review switches
        // the alert shown.
        ActivityController<? extends Activity> ctl = tap(0);
        Activity d = ctl.get();
        assertEquals("Budget", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertTrue(d.findViewById(R.id.item1).isSelected());
        Ui.click(d, "Review");
        assertEquals("Review", ((TextView) d.findViewById(R.id.title)).getText().toString());
        // a rotation keeps the alert shown, and the one being edited
        d = ctl.recreate().get();
        assertEquals("Review", ((TextView) d.findViewById(R.id.title)).getText().toString());
        Ui.click(d, d.getString(R.string.edit_alert));
        d = ctl.recreate().get();
        retitle(d, "Review", "Retro");
        Ui.click(d, d.getString(R.string.no_data_remark));
        ((EditText) shadowOf(Ui.dialog()).getView()).setText("Agenda");
        Ui.ok(Ui.dialog());
        save(d);
        assertTrue(Ui.page(list, 0), Ui.page(list, 0).contains("Retro|"));
        assertNotNull(cr.query(AlertProvider.URI_ALERT, null, "title=?", new String[] {"Retro"}, null));

        // a title and remark confirmed unchanged are no change: nothing is saved or re-armed
        longPress(1, 0);
        Activity e = Ui.next(list);
        Ui.click(e, "Retro");
        Ui.ok(Ui.dialog());
        Ui.click(e, "Agenda");
        Ui.ok(Ui.dialog());
        // Started services are cleared just before the save, so the null check below sees only
        // what the save itself starts.
        shadowOf(list).clearStartedServices();
        Ui.click(e, e.getString(R.string.save_alert));
        assertTrue(e.isFinishing());
        assertNull(shadowOf(list).getNextStartedService());
    }

    private void addTwoArmedConferences() throws Exception {
        addConference("Budget");
        addConference("Review");
        // After AlertService runs once, both alerts are armed; the later alarm counts are measured
        // against this 2.
        Ui.runService(new Intent(list, AlertService.class));
        assertEquals(2, alarms());
    }

    @Test
    public void longPressEditOpensEditorAndDeleteRemovesAlertAndItsAlarm() throws Exception {
        addTwoArmedConferences();

        longPress(1, 0);
        Activity e = Ui.next(list);
        assertEquals(View.VISIBLE, e.findViewById(R.id.alert_edits).getVisibility());
        assertEquals("Review", ((TextView) e.findViewById(R.id.alert_title)).getText().toString());
        e.finish();
        Ui.back(list, e);

        // Deleting index 0 removes Budget and leaves Review as the only line on page 0.
        longPress(0, 1);
        assertEquals("Review|", Ui.page(list, 0).substring(0, 7));
        assertEquals(1, Ui.page(list, 0).split("\n").length);
        // Once the started service has run, only Review's alarm remains.
        Ui.runStartedService(list);
        assertEquals(1, alarms());

        // the last alert deleted while it rings: its OK finds the list empty
        Cursor c = cr.query(AlertProvider.URI_ALERT, null, null, null, null);
        c.moveToFirst();
        // Type 8 matches the type these conferences were added as, and the id is that of the last
        // remaining row.
        AlertFinish.finishAlert(list, 8, c.getInt(0), System.currentTimeMillis());
        c.close();
        Activity f = Ui.open(AlertFinish.class, shadowOf(list).getNextStartedActivity());
        longPress(0, 1);
        Ui.click(f, f.getString(R.string.ok));
        assertEquals(21, grid(0).getAdapter().getCount());
    }

    @Test
    public void clearAllRemovesEveryAlertAndAlarm() throws Exception {
        addTwoArmedConferences();

        // The options menu is built into a RoboMenu so its first item can be selected directly;
        // the test expects that item to remove everything.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertTrue(list.onOptionsItemSelected(menu.getItem(0)));
        // The provider answers a query with no rows with null rather than with an empty cursor,
        // which is what this check expects.
        assertNull(cr.query(AlertProvider.URI_ALERT, null, null, null, null));
        assertEquals(21, grid(0).getAdapter().getCount());
        Ui.runStartedService(list);
        assertEquals(0, alarms());

        // the pages can be loaded again
        GalleryFrame frame = (GalleryFrame) grid(0).getParent().getParent();
        frame.setAdapter(new BaseAdapter[] {list.new AlertAdapter(0)}, list, list);
        assertEquals(1, Ui.grids(frame).size());
    }

    /**
     * A refused save leaves the editor open and shows the toast; the editor is then finished by
     * hand to get back to the list.
     */
    private void refused(Activity e, int toast) {
        Ui.click(e, e.getString(R.string.save_alert));
        assertFalse(e.isFinishing());
        assertTrue(ShadowToast.showedToast(e.getString(toast)));
        e.finish();
        Ui.back(list, e);
    }

    @Test
    public void saveRefusesIncompleteAlerts() throws Exception {
        Activity e = add(10);
        pickDate(e, 1);
        // A blank title on a type 10 alert that already has a date is refused.
        retitle(e, e.getString(R.string.al_title10), "");
        refused(e, R.string.update_save_failed);

        // Type 0 with nothing chosen, not even a date, is refused as well.
        refused(add(0), R.string.update_save_failed);

        e = add(9);
        pickDate(e, 1);
        // Item 0 on the shift's day-count row is refused with its own not_rest_all toast, not the
        // generic one.
        pick(e, e.getString(R.string.need_days_ex, 3), 0);
        refused(e, R.string.not_rest_all);

        for (int type : new int[] {13, 15, 16}) {
            // showedToast looks at every toast since the last reset; without the reset, the
            // earlier update_save_failed toast would let these checks pass by themselves.
            ShadowToast.reset();
            refused(add(type), R.string.update_save_failed);
        }
        // None of the refused editors left a row behind.
        assertNull(cr.query(AlertProvider.URI_ALERT, null, null, null, null));
    }

    /**
     * Work times come back in query order, with a null time mapped to an empty string so rest days
     * compare inside arrays.
     */
    private String[] subTimes(String title) {
        Cursor c = cr.query(AlertProvider.URI_ALERT, null, "title=?", new String[] {title}, null);
        c.moveToFirst();
        Cursor s = cr.query(Uri.withAppendedPath(AlertProvider.URI_SUB_ALERT, String.valueOf(c.getInt(0))),
                null, null, null, null);
        c.close();
        String[] out = new String[s.getCount()];
        for (int i = 0; s.moveToNext(); i++) {
            CharSequence t = AlertProvider.getString(s, AlertProvider.COL_SUB_WORK_TIME);
            out[i] = t == null ? "" : t.toString();
        }
        s.close();
        return out;
    }

    @Test
    public void shiftAndMedicineEditorsSaveTheirSubRows() throws Exception {
        Activity e = add(9);
        pickDate(e, 1);
        save(e);
        // An untouched shift saves three sub rows: an empty first one and two at 08:00:00.
        assertArrayEquals(new String[] {"", "08:00:00", "08:00:00"}, subTimes(e.getString(R.string.al_title9)));

        e = tap(0).get();
        Ui.click(e, e.getString(R.string.edit_alert));
        ((CheckBox) e.findViewById(R.id.check_rest)).performClick();
        Ui.click(e, "hour +");
        Ui.click(e, e.getString(R.string.save_alert));
        // Saving an edit opened from the detail screen is checked through its result code.
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Ui.back(list, e);
        assertArrayEquals(new String[] {"09:00:00", "08:00:00", "08:00:00"}, subTimes(e.getString(R.string.al_title9)));

        e = add(20);
        pickDate(e, 1);
        // Item 1 on the three-day dose row yields two doses, expected as 8:00:00 and 16:00:00,
        // with no leading zero on the hour.
        pick(e, e.getString(R.string.need_days, 3), 1);
        save(e);
        String medicine = e.getString(R.string.al_title20);
        assertArrayEquals(new String[] {"8:00:00", "16:00:00"}, subTimes(medicine));

        e = tap(1).get();
        Ui.click(e, e.getString(R.string.edit_alert));
        // The row now reads with 2 days; item 3 is expected to add two more doses, each stored as
        // 8:0:00 after the first two.
        pick(e, e.getString(R.string.need_days, 2), 3);
        Ui.click(e, e.getString(R.string.save_alert));
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Ui.back(list, e);
        assertArrayEquals(new String[] {"8:00:00", "16:00:00", "8:0:00", "8:0:00"}, subTimes(medicine));

        // a shift whose rest day has no stored time at all saves unchanged
        int id = Ui.insert(cr, Ui.alert(9, "Night", "2030-01-10", null, LoopType.LT_LUN_BAN, 0), "22:00:00");
        ContentValues rest = new ContentValues();
        AlertProvider.putValue(AlertProvider.COL_SUB_PARENT_ID, rest, id);
        AlertProvider.putValue(AlertProvider.COL_SUB_WHERE_TIME, rest, 1);
        // The rest row gets where-time 1 and an explicit null in the work-time column.
        rest.putNull(AlertProvider.getFieldName(AlertProvider.COL_SUB_WORK_TIME));
        cr.insert(AlertProvider.URI_SUB_ALERT, rest);
        // The EXTRA_STATUS and EXTRA_ID extras open AlertLB directly on the inserted alert; a
        // finishing editor shows the save went through despite the null time.
        e = Ui.open(com.obmedor.anclock.alerts.AlertLB.class, new Intent(list, com.obmedor.anclock.alerts.AlertLB.class)
                .putExtra(BasePanel.EXTRA_STATUS, 3).putExtra(BasePanel.EXTRA_ID, id));
        Ui.click(e, e.getString(R.string.save_alert));
        assertTrue(e.isFinishing());
    }
}
