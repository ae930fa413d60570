/*
 * Checks three helpers through their results: intervalCounter fires on every nth call for a key,
 * cleanFilename strips a file name down to its song name, and the player buffer preference is
 * clamped and saved back.
 */
package ru.aldenix.radio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void intervalCounterFiresOnEveryNthCall() {
        boolean[] calls = new boolean[6];
        // Each call counts once for the key, so with an interval of 3 the third and sixth calls
        // return true and the others false.
        for (int i = 0; i < calls.length; i++) calls[i] = MainUtil.intervalCounter(app, "test", 3);
        assertArrayEquals(new boolean[]{false, false, true, false, false, true}, calls);
        // A key not used before, with an interval of 1, fires on its very first call.
        assertTrue(MainUtil.intervalCounter(app, "every", 1));
    }

    @Test
    public void cleanFilenameDropsBracketsExtensionAndUnderscores() {
        // The bracketed part, the underscore before it and the .mp3 extension are all dropped.
        assertEquals("Lena Park - River Song", MainUtil.cleanFilename("Lena Park - River Song_[radio.example].mp3"));
        // Pins the exact result for a name with no artist and title separator.
        assertEquals("---abc", MainUtil.cleanFilename("abc.mp3"));
    }

    @Test
    public void playerBufferSecondsAreClampedAndSaved() {
        // Nothing is saved yet, so this is the default.
        assertEquals(3, PreferencesUtil.getPlayerMinBufferSeconds(app));
        // Each case is a saved value and the expected result: 20 drops to 15 and 1 rises to 2, so
        // the allowed range is 2 to 15, and 9 stays as it is.
        int[][] cases = {{20, 15}, {1, 2}, {9, 9}};
        for (int[] c : cases) {
            MainUtil.getShare(app).edit().putInt("play_buffer_in_seconds", c[0]).apply();
            assertEquals(c[1], PreferencesUtil.getPlayerMinBufferSeconds(app));
            // The clamped value is also written back to the preference, not only returned.
            assertEquals(c[1], MainUtil.getShare(app).getInt("play_buffer_in_seconds", 0));
        }
    }
}
