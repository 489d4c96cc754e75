/*
 * Sends one alert through AlertProvider's URIs in turn. The alert is inserted with the column
 * helpers, read back by id, found by type through URI_ALERT_TITLE, given a sub row and finally
 * deleted. Each step reads what the step before it wrote, so the order matters.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertProviderTest {

    @Test
    public void insertedAlertComesBackByIdAndByTypeAndGoesOnDelete() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cv = new ContentValues();
        AlertProvider.putValue(AlertProvider.COL_TITLE, cv, "Dentist");
        AlertProvider.putValue(AlertProvider.COL_DATE, cv, "2026-12-20");
        AlertProvider.putValue(AlertProvider.COL_TIME, cv, "09:30:00");
        AlertProvider.putValue(AlertProvider.COL_LOOP_TYPE, cv, BasePanel.LoopType.LT_ONE.ordinal());
        AlertProvider.putValue(AlertProvider.COL_LOOP_CUSTOM, cv, 0);
        AlertProvider.putValue(AlertProvider.COL_TYPE, cv, BasePanel.AlertType.AT_CONFERENCE.ordinal());
        Uri uri = cr.insert(AlertProvider.URI_ALERT, cv);
        // The new row's id is the last path segment of the returned URI, and every later by-id
        // query uses it.
        String id = uri.getLastPathSegment();

        Cursor c = cr.query(Uri.withAppendedPath(AlertProvider.URI_ALERT, id), null, null, null, null);
        c.moveToFirst();
        assertEquals("Dentist", AlertProvider.getString(c, AlertProvider.COL_TITLE).toString());
        assertEquals("09:30:00", AlertProvider.getString(c, AlertProvider.COL_TIME).toString());
        c.close();

        String type = String.valueOf(BasePanel.AlertType.AT_CONFERENCE.ordinal());
        // URI_ALERT_TITLE takes the alert type as the selection string itself, with no selection
        // arguments.
        c = cr.query(AlertProvider.URI_ALERT_TITLE, null, type, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(Integer.parseInt(id), AlertProvider.getInt(c, AlertProvider.COL_ID, -1));
        c.close();
        // No alert of type 0 exists here, and the provider answers with null rather than an empty
        // cursor.
        assertNull(cr.query(AlertProvider.URI_ALERT_TITLE, null, "0", null, null));

        Ui.insert(cr, cv, "08:00:00");
        c = cr.query(AlertProvider.URI_SUB_ALERT, null, null, null, null);
        c.moveToFirst();
        // The first row of the unfiltered sub query is expected to carry the 08:00:00 time given
        // above.
        assertEquals("08:00:00", AlertProvider.getString(c, AlertProvider.COL_SUB_WORK_TIME).toString());
        c.close();

        // Deleting by id reports one row, and after that the by-id query returns null.
        assertEquals(1, cr.delete(Uri.withAppendedPath(AlertProvider.URI_ALERT, id), null, null));
        assertNull(cr.query(Uri.withAppendedPath(AlertProvider.URI_ALERT, id), null, null, null, null));
    }
}
