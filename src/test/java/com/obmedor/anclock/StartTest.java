/*
 * Checks the splash screen. Creating Start immediately starts AlertService, and only after three
 * seconds of main-looper time does it open AlertList. That list's grid of alert templates holds 21
 * entries, the last titled by R.string.al_title20.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsServiceThenOpensTheTemplatePage() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        assertEquals(AlertService.class.getName(),
                shadowOf(start).getNextStartedService().getComponent().getClassName());

        // At 2.5 s nothing has been started yet. The next 0.5 s brings the total to 3 s and the
        // start of AlertList.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AlertList.class.getName(), next.getComponent().getClassName());

        AlertList list = Robolectric.buildActivity(AlertList.class, next).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.alert_table);
        // 21 items are indexed 0 to 20, so index 20 is the last.
        assertEquals(21, grid.getAdapter().getCount());
        TextView title = (TextView) grid.getAdapter().getView(20, null, grid).findViewById(R.id.alert_txt);
        assertEquals(list.getString(R.string.al_title20), title.getText().toString());
    }
}
