/*
 * Checks that launching ChollosActivity with a CHOLLOS extra acts as a relay. A MainActivity that
 * is already running is finished, the relay finishes itself, and the next activity it starts is a
 * new MainActivity carrying the same CHOLLOS value.
 */
package es.seldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChollosActivityTest {
    @Test
    public void relayRestartsMainActivityWithTheDeals() {
        // Built before the relay so that there is a live MainActivity, which the first assertion
        // expects to be finishing afterwards.
        MainActivity running = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChollosActivity relay = Robolectric.buildActivity(ChollosActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChollosActivity.class).putExtra("CHOLLOS", "42")).setup().get();

        assertTrue(running.isFinishing());
        assertTrue(relay.isFinishing());
        Intent started = shadowOf(relay).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("CHOLLOS"));
    }
}
