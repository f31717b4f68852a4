/*
 * Robolectric tests of FilePreferences against the application context. Values that are put and
 * committed must be read back unchanged by a new instance. Missing or unparsable entries must
 * return the caller's default. A lock file must be reported until unlock removes it, and a forced
 * read must not wait for a leftover lock. The lock file is created directly through
 * openFileOutput, so these tests control its presence without going through FilePreferences.
 */
package com.nortevan.cpuloadgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FilePreferencesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Name of the lock file the tests create by hand to simulate a held lock.
     */
    private final String mstrLockFile = mContext.getPackageName() + ".params.txt.lock";

    @Test
    public void committedValuesReadBackByNewInstance() {
        FilePreferences preferences = new FilePreferences(mContext);
        preferences.putInt("int", -42);
        preferences.putFloat("float", 1.5f);
        preferences.putBoolean("boolean", true);
        // A newline and a comma inside values check that the stored format keeps them intact.
        preferences.putString("lines", "first\nsecond");
        preferences.putString("comma", "a,b");
        // Commit reports 5, the number of keys put above.
        assertEquals(5, preferences.commit());

        FilePreferences read = new FilePreferences(mContext);
        assertEquals(-42, read.getInt("int", 0));
        assertEquals(1.5f, read.getFloat("float", 0f), 0f);
        assertTrue(read.getBoolean("boolean", false));
        assertEquals("first\nsecond", read.getString("lines", null));
        assertEquals("a,b", read.getString("comma", null));
        // Once commit has finished, no lock is left behind.
        assertFalse(read.isLocked());
    }

    @Test
    public void missingFileOrUnparsableValueGivesDefault() {
        FilePreferences preferences = new FilePreferences(mContext);
        // Nothing has been committed in this test, so both reads fall back to their defaults.
        assertEquals(7, preferences.getInt("int", 7));
        assertEquals("none", preferences.getString("text", "none"));

        // Strings stored under the numeric keys cannot be parsed, so getInt and getFloat return
        // their defaults; these reads come from the uncommitted puts.
        preferences.putString("int", "x1");
        preferences.putString("float", "1.2.3");
        assertEquals(7, preferences.getInt("int", 7));
        assertEquals(2.5f, preferences.getFloat("float", 2.5f), 0f);
    }

    @Test
    public void lockFileHeldUntilUnlocked() throws IOException {
        mContext.openFileOutput(mstrLockFile, Context.MODE_PRIVATE).close();
        long start = System.currentTimeMillis();
        // Passing true forces the read, so the leftover lock does not delay construction.
        FilePreferences preferences = new FilePreferences(mContext, true);
        // Forced, the read does not wait out the 3 s for the leftover lock.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertFalse(preferences.isLocked());

        // isLocked follows the file on disk, so recreating it here makes the instance report a
        // lock again.
        mContext.openFileOutput(mstrLockFile, Context.MODE_PRIVATE).close();
        assertTrue(preferences.isLocked());
        preferences.unlock();
        assertFalse(preferences.isLocked());
    }
}
