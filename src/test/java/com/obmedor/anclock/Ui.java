/*
 * Helpers shared by the tests for driving screens, services, dialogs and the alert provider
 * without a device. Everything runs on Robolectric's paused main looper, so each action that posts
 * work is followed by idle(). Services that hand work to plain threads are awaited by joining the
 * threads that appeared since a snapshot. Lookups read the latest dialog shown and search the view
 * tree by visible text, so they act on whatever the screen currently shows.
 */
package com.obmedor.anclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: drives the app's screens and dialogs as a user does. */
final class Ui {
    private Ui() {
    }

    static void idle() {
        // Runs every task already due on the paused main looper; delayed tasks stay queued until
        // the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's worker threads run until cond holds, for at most 20 s. */
    static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // 200 rounds of a 100 ms sleep make the 20 s limit. Each round sleeps first so worker
        // threads can post, then runs what they posted.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        // Checked once more so a condition that turns true in the last round still passes.
        if (!cond.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup drives the activity through create, start, resume and visible, and idle then runs
        // what those steps posted.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /** The activity that `from` started for a result, opened. */
    static Activity next(Activity from) throws ClassNotFoundException {
        return nextController(from).get();
    }

    /** The activity that `from` started for a result, opened, with its controller to recreate it. */
    static ActivityController<? extends Activity> nextController(Activity from) throws ClassNotFoundException {
        // Peeks, leaving the intent queued, so a later back(from, ...) can still take it.
        ShadowActivity.IntentForResult it = shadowOf(from).peekNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(it.intent.getComponent().getClassName());
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, it.intent).setup();
        idle();
        return ctl;
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void back(Activity from, Activity finished) {
        // Takes the start-for-result intent off the queue; for one start, call next before back.
        ShadowActivity.IntentForResult it = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(it.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Runs the service of intent as the system would, and waits for its worker thread. */
    @SuppressWarnings("unchecked")
    static void runService(Intent intent) throws Exception {
        // Snapshot of live threads, so the threads the service starts can be told apart
        // afterwards.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start by the system.
        Robolectric.buildService(c, intent).create().startCommand(0, 1);
        joinNewThreads(before);
    }

    /** Waits for the app's worker threads started since before, then runs what they posted. */
    static void joinNewThreads(java.util.Set<Thread> before) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name are waited for, up to 10 s each.
            // Threads with other names are skipped.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(10000);
            }
        }
        // Runs on the main thread what the worker threads posted to it.
        idle();
    }

    /** Runs the service that a started; fails when a started none. */
    static void runStartedService(Activity a) throws Exception {
        runService(shadowOf(a).getNextStartedService());
    }

    /** An alert row as the editors save it. */
    static ContentValues alert(int type, String title, String date, String time, BasePanel.LoopType loop, int cs) {
        ContentValues cv = new ContentValues();
        AlertProvider.putValue(AlertProvider.COL_TYPE, cv, type);
        AlertProvider.putValue(AlertProvider.COL_TITLE, cv, title);
        AlertProvider.putValue(AlertProvider.COL_DATE, cv, date);
        // time is optional: null leaves COL_TIME out of the row.
        if (time != null) {
            AlertProvider.putValue(AlertProvider.COL_TIME, cv, time);
        }
        AlertProvider.putValue(AlertProvider.COL_LOOP_TYPE, cv, loop.ordinal());
        AlertProvider.putValue(AlertProvider.COL_LOOP_CUSTOM, cv, cs);
        return cv;
    }

    static int insert(ContentResolver cr, ContentValues cv, String... subTimes) {
        // The new id is the last path segment of the URI the provider returns.
        int id = Integer.parseInt(cr.insert(AlertProvider.URI_ALERT, cv).getLastPathSegment());
        // Each sub-time is stored with the parent id, its position as COL_SUB_WHERE_TIME and the
        // string as COL_SUB_WORK_TIME.
        for (int i = 0; i < subTimes.length; i++) {
            ContentValues sub = new ContentValues();
            AlertProvider.putValue(AlertProvider.COL_SUB_PARENT_ID, sub, id);
            AlertProvider.putValue(AlertProvider.COL_SUB_WHERE_TIME, sub, i);
            AlertProvider.putValue(AlertProvider.COL_SUB_WORK_TIME, sub, subTimes[i]);
            cr.insert(AlertProvider.URI_SUB_ALERT, sub);
        }
        return id;
    }

    /** The alert row id, read as the app reads it. */
    static Cursor row(ContentResolver cr, int id) {
        Cursor c = cr.query(Uri.withAppendedPath(AlertProvider.URI_ALERT, String.valueOf(id)), null, null, null, null);
        // Positioned on the row; the caller closes the cursor.
        c.moveToFirst();
        return c;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static Dialog anyDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void choose(int item) {
        // Clicks the item on the latest alert dialog, then runs what the click posted.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the visible view showing text, or fails. */
    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        // An invisible view hides its whole subtree, so a match inside a hidden container is not
        // found.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Needs an exact, case-sensitive match on the full text; the first match in depth-first
        // order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Texts of the items of the list's current page. */
    static String page(AlertList list, int page) {
        // The result has one "title|time" line per grid item.
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (View g : grids(list.getWindow().getDecorView())) {
            // Grids are counted in depth-first order across the whole window and page picks the
            // one at that index. An index past the last grid gives an empty string.
            if (n++ == page) {
                GridView grid = (GridView) g;
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    View item = grid.getAdapter().getView(i, null, grid);
                    b.append(((TextView) item.findViewById(R.id.alert_txt)).getText()).append('|')
                            .append(((TextView) item.findViewById(R.id.alert_time)).getText()).append('\n');
                }
            }
        }
        return b.toString();
    }

    static java.util.List<View> grids(View v) {
        java.util.List<View> out = new java.util.ArrayList<View>();
        // A GridView is collected without searching inside it, so grids nested in it are not
        // collected.
        if (v instanceof GridView) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(grids(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
