/*
 * Checks how AlertManager computes the next time for each loop type: it inserts one alert per case
 * and asks for the next time after a chosen moment. Every moment is a fixed local time in 2030.
 * Each check expects the first occurrence strictly after that moment, or 0 when there is none. The
 * last test adds lead times, an occurrence already finished and a snooze, including the time
 * handed to the QueryAlert callback.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obmedor.anclock.BasePanel.AlertType;
import com.obmedor.anclock.BasePanel.LoopType;
import com.obmedor.anclock.alerts.LoopMode;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The next-time rules of AlertManager, by loop type. */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private final AlertManager am = new AlertManager(RuntimeEnvironment.getApplication());

    /**
     * clear() zeroes every field first, so milliseconds are 0 and results compare exactly; month
     * is 1-based here.
     */
    private static long at(int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Builds an AT_CUSTOM alert at 09:00:00 starting on date, with cs as its loop custom value.
     */
    private Cursor row(LoopType loop, int cs, String date, String... subTimes) {
        return row(Ui.alert(AlertType.AT_CUSTOM.ordinal(), "a", date, "09:00:00", loop, cs), subTimes);
    }

    private Cursor row(ContentValues cv, String... subTimes) {
        return Ui.row(cr, Ui.insert(cr, cv, subTimes));
    }

    @Test
    public void onceDailyWeeklyMonthlyYearly() {
        Cursor c = row(LoopType.LT_ONE, 0, "2030-01-10");
        assertEquals(at(1, 10, 9, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        // Asked at the alert's own time, a one-off alert has nothing left, which shows the next
        // time must be strictly later.
        assertEquals(0, am.getNextAlertTime(c, at(1, 10, 9, 0)));
        c = row(LoopType.LT_BY_DAY, 0, "2030-01-10");
        // Jan 15 at 10:00 is past that day's 09:00, so the daily loop moves on to Jan 16.
        assertEquals(at(1, 16, 9, 0), am.getNextAlertTime(c, at(1, 15, 10, 0)));
        c = row(LoopType.LT_BY_WEEK, Calendar.MONDAY, "2030-01-10");
        // Jan 14, 2030 is the first Monday on or after the Jan 10 start; from that Monday at 09:00
        // the next time is a week later.
        assertEquals(at(1, 14, 9, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(1, 21, 9, 0), am.getNextAlertTime(c, at(1, 14, 9, 0)));
        c = row(LoopType.LT_BY_MONTH, 8, "2030-01-10");
        // In January, day 8 falls before the Jan 10 start, so the first monthly time is Feb 8.
        assertEquals(at(2, 8, 9, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(3, 8, 9, 0), am.getNextAlertTime(c, at(2, 8, 9, 0)));
        c = row(LoopType.LT_BY_YEAR, 0, "2030-01-10");
        // The yearly case uses Calendar.add because at() fixes the year to 2030, while the
        // expected time is Jan 10 of the next year.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(at(1, 10, 9, 0));
        next.add(Calendar.YEAR, 1);
        assertEquals(next.getTimeInMillis(), am.getNextAlertTime(c, at(6, 1, 0, 0)));
    }

    @Test
    public void workDaysCustomWeekdaysEveryNWeeksAndHourlyChime() {
        Cursor c = row(LoopType.LT_WORK_DAY, 0, "2030-01-12");
        // The Jan 12 start is a Saturday, so the first work day is Monday Jan 14; from Friday Jan
        // 18 at 09:00 the weekend is skipped to Jan 21.
        assertEquals(at(1, 14, 9, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(1, 21, 9, 0), am.getNextAlertTime(c, at(1, 18, 9, 0)));
        c = row(LoopType.LT_CUSTOM_WEEK, LoopMode.item[2] | LoopMode.item[4], "2030-01-10");
        // The chosen days fall on Thursday Jan 10 and Tuesday Jan 15, so after Jan 10 the next
        // time is five days on.
        assertEquals(at(1, 10, 9, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(1, 15, 9, 0), am.getNextAlertTime(c, at(1, 10, 9, 0)));
        c = row(LoopType.LT_N_WEEKS, 2, "2030-01-10");
        // Every two weeks counts from the Jan 10 start: Jan 24, then Feb 7.
        assertEquals(at(1, 24, 9, 0), am.getNextAlertTime(c, at(1, 11, 0, 0)));
        assertEquals(at(2, 7, 9, 0), am.getNextAlertTime(c, at(1, 30, 0, 0)));
        c = row(LoopType.LT_INTEGER_HOUR, LoopMode.item[8] | LoopMode.item[20], "2030-01-10");
        // Hourly chime times come from the custom bits, 08:00 and 20:00, not from the row's
        // 09:00:00; after 20:00 the next time is 08:00 the following day.
        assertEquals(at(1, 10, 8, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(1, 10, 20, 0), am.getNextAlertTime(c, at(1, 10, 8, 0)));
        assertEquals(at(1, 11, 8, 0), am.getNextAlertTime(c, at(1, 10, 20, 0)));
        // without their value these loops have no next time
        for (LoopType loop : new LoopType[] {LoopType.LT_BY_WEEK, LoopType.LT_N_WEEKS, LoopType.LT_CUSTOM_WEEK,
                LoopType.LT_INTEGER_HOUR}) {
            assertEquals(loop.name(), 0, am.getNextAlertTime(row(loop, 0, "2030-01-10"), at(2, 1, 0, 0)));
        }
    }

    @Test
    public void shiftRotationWithRestDaysAndMedicineDoses() {
        // Sub times form a cycle from the start date. Day one is empty and skipped, day two is at
        // 08:00 and day three at 20:00. Jan 13 is empty again, so Jan 14 at 08:00 follows.
        Cursor c = row(LoopType.LT_LUN_BAN, 0, "2030-01-10", "", "08:00:00", "20:00:00");
        assertEquals(at(1, 11, 8, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(1, 12, 20, 0), am.getNextAlertTime(c, at(1, 11, 8, 0)));
        assertEquals(at(1, 14, 8, 0), am.getNextAlertTime(c, at(1, 12, 20, 0)));
        // Doses repeat daily: from 12:30 the next time is the 18:00 dose, and after the last dose
        // it moves to 08:00 the next day.
        c = row(LoopType.LT_CHI_YAO, 0, "2030-01-10", "08:00:00", "12:00:00", "18:00:00");
        assertEquals(at(1, 10, 8, 0), am.getNextAlertTime(c, at(1, 1, 0, 0)));
        assertEquals(at(1, 10, 18, 0), am.getNextAlertTime(c, at(1, 10, 12, 30)));
        assertEquals(at(1, 11, 8, 0), am.getNextAlertTime(c, at(1, 10, 18, 0)));
    }

    @Test
    public void leadTimesFinishedOccurrencesAndSnooze() {
        ContentValues party = Ui.alert(AlertType.AT_PARTY.ordinal(), "p", "2030-01-10", "09:00:00", LoopType.LT_ONE, 0);
        AlertProvider.putValue(AlertProvider.COL_ADVANCE, party, 2);
        // For a party, advance 2 is read as hours: 7,200,000 ms.
        assertEquals(2 * 3600000L, am.getBeforeTime(row(party)));

        // a monthly card two days ahead, dismissed at its lead time: the next is the month after
        ContentValues card = Ui.alert(AlertType.AT_CREDITCARD.ordinal(), "c", "2030-01-20", "09:00:00",
                LoopType.LT_BY_MONTH, 20);
        AlertProvider.putValue(AlertProvider.COL_ADVANCE, card, 2);
        AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, card, at(3, 20, 9, 0));
        Cursor c = row(card);
        // The same advance 2 on a credit card is read as days: 172,800,000 ms.
        assertEquals(2 * 86400000L, am.getBeforeTime(c));
        assertEquals(at(4, 20, 9, 0), am.getNextAlertTime(c, at(3, 18, 9, 0)));

        // snoozed: the snooze time comes next, and is armed without the lead time
        long snooze = (System.currentTimeMillis() / 1000 + 600) * 1000;
        AlertProvider.putValue(AlertProvider.COL_FINISHED_TIME, party, at(1, 10, 9, 0));
        AlertProvider.putValue(AlertProvider.COL_AGAIN_ALERT, party, snooze);
        c = row(party);
        assertEquals(snooze, am.getNextAlertTime(c, System.currentTimeMillis()));
        final long[] armed = new long[1];
        am.getTodayAlert(c, new AlertManager.QueryAlert() {
            public void onStartAlert(Cursor cursor, boolean today, long time) {
                armed[0] = time;
            }

            public void onTodayFinishFound(Cursor cursor) {
            }

            public void onMissFound(Cursor cursor, long time) {
            }
        });
        // The callback gets the snooze time itself, not moved earlier by the party's two-hour
        // lead.
        assertEquals(snooze, armed[0]);
    }
}
