/*
 * Plain JUnit test that a started StressThread reports a count of zero after half a second and a
 * positive count after one second, and that it ends within 5 s of abort.
 */
package com.nortevan.cpuloadgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StressThreadTest {
    @Test
    public void countsHashRoundsUntilAborted() throws InterruptedException {
        StressThread thread = new StressThread();
        thread.start();
        Thread.sleep(500);
        assertEquals(0, thread.getCount());
        Thread.sleep(500);
        assertTrue(thread.getCount() > 0);

        thread.abort();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
