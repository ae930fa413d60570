/*
 * Robolectric test of the downloaded-files screen, plus a helper that other tests use to pick
 * popup menu items. The test fills the files directory with three tracks copied from audio URLs
 * and stamped one second apart. It checks newest-first ordering and playback moving on to the next
 * file. It checks that deletion and a refresh keep the playing file selected, and that sharing
 * goes through a content URI. Finally, a file plays again after a cancelled load and after leaving
 * the screen.
 */
package ru.aldenix.radio.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;
import ru.aldenix.radio.host.Backend;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.util.MainUtil;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {

    /** Clicks the item with this title in the popup menu shown last, as a tap on it would. */
    public static void clickPopupItem(String title) {
        // The last window view is taken as the popup shown most recently, and its ListView is
        // found by a depth-first search.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                // performItemClick with a null view and id 0 runs the list's item click listener
                // for that position, which is where a tap on the row ends.
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        // A missing title fails the test rather than clicking nothing.
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The instanceof check in the loop condition ends the loop at once for a leaf view, so a
        // leaf that is not a list yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void listsNewestFirstPlaysOnDeletesAndShares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend.start();
        File dir = new File(MainUtil.getFilesDir(app));
        dir.mkdirs();
        String[] names = {"Oldest song_.mp3", "Middle song_.mp3", "Newest song_.mp3"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            try (InputStream in = new URL("http://radio.example/music/" + i + ".wav").openStream()) {
                Files.copy(in, file.toPath());
            }
            // Each file is stamped 1000 ms later than the one before, so names[2] is the newest
            // and names[0] the oldest.
            file.setLastModified(1_000_000_000_000L + i * 1000);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_files);
        Host.run(200);

        ListView list = activity.findViewById(R.id.files_list_view);
        assertEquals(names[2], ((File) list.getItemAtPosition(0)).getName());
        assertEquals(names[0], ((File) list.getItemAtPosition(2)).getName());

        list.getChildAt(0).performClick();
        Host.run(1000);
        assertEquals(0, FileFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, FileFragment.state);
        Host.run(2500);
        // Once the first file has finished, playback has moved on to position 1 and is running
        // again.
        assertEquals(1, FileFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, FileFragment.state);

        list.getChildAt(0).performLongClick();
        clickPopupItem(app.getString(R.string.delete));
        assertFalse(new File(dir, names[2]).exists());
        assertEquals(2, list.getCount());
        // Deleting row 0 shifts the playing file, names[1], from position 1 to 0, and
        // currentPosition follows it.
        assertEquals(0, FileFragment.currentPosition);

        // a newer file appears; after a refresh the selection still follows the file playing
        File fresh = new File(dir, "Fresh song_.mp3");
        Files.copy(new File(dir, names[0]).toPath(), fresh.toPath());
        fresh.setLastModified(1_000_000_010_000L);
        fragment(activity).onRefresh();
        // After the refresh the list is the fresh file, names[1], names[0], so the playing
        // names[1] must be at currentPosition 1.
        assertEquals(names[1], ((File) list.getItemAtPosition(FileFragment.currentPosition)).getName());

        Host.run(100);
        list.getChildAt(2).performLongClick();
        clickPopupItem(app.getString(R.string.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Row 2 is names[0]. Its stream is a content URI built from the provider authority, the
        // music path and the encoded file name.
        assertEquals("content://ru.aldenix.radio.dagestan.provider/music/" + Uri.encode(names[0]), uri.toString());

        // loading is cancelled, then the same row is tapped again: the file plays
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper delivers the cancellation before the state is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(AbstractPlayer.State.STOPPED, FileFragment.state);
        list.getChildAt(0).performClick();
        Host.run(1000);
        assertTrue(player(activity).isPlaying());

        // after leaving the screen and coming back, a tap on that row plays it again
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Switching away and back puts a new FileFragment in the container, so the list view and
        // the player are looked up again.
        navigation.setSelectedItemId(R.id.nav_about);
        navigation.setSelectedItemId(R.id.nav_files);
        Host.run(200);
        ((ListView) activity.findViewById(R.id.files_list_view)).getChildAt(0).performClick();
        Host.run(1000);
        assertTrue(player(activity).isPlaying());
    }

    private static FileFragment fragment(MainActivity activity) {
        return (FileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static AbstractPlayer player(MainActivity activity) {
        // The fragment's private player field is read by reflection.
        return ReflectionHelpers.getField(fragment(activity), "player");
    }
}
