/*
 * Robolectric tests of the song search screen opened with a query. The first checks that results
 * are listed, that one plays, and that the next starts when it ends. The second checks that a
 * result's download asks for the storage permission and queues the DownloadManager request once it
 * is granted.
 */
package ru.aldenix.radio.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.pm.PackageManager;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.SongActivity;
import ru.aldenix.radio.host.Backend;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.model.Song;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.util.MainUtil;

@RunWith(RobolectricTestRunner.class)
public class SongFragmentTest {

    @Test
    public void showsResultsPlaysOneAndTheNextWhenItEnds() throws Exception {
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class).putExtra("query", "Lena Park");
        SongActivity activity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        Host.run(500);
        ListView list = activity.findViewById(R.id.songs_lv);
        // This query gives two results, and the first is shown by its full "artist - title" name.
        assertEquals(2, list.getCount());
        assertEquals("Lena Park - Morning Light", ((Song) list.getItemAtPosition(0)).getFullName());

        list.getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        Host.run(1000);
        assertEquals(0, SongFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, SongFragment.state);

        Host.run(2500);
        // After another 2500 ms the first song has ended and playback has moved on to position 1.
        assertEquals(1, SongFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, SongFragment.state);
    }

    @Test
    public void downloadsAResultOnceTheStoragePermissionIsGranted() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SongActivity.class).putExtra("query", "aurora");
        SongActivity activity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        Host.run(500);
        ListView list = activity.findViewById(R.id.songs_lv);
        // Tapping the download icon first requests WRITE_EXTERNAL_STORAGE rather than downloading.
        list.getChildAt(0).findViewById(R.id.song_download_icon).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant is recorded in the shadow first, then the result is handed to the activity, as
        // the system would after the user allows it.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
        // The request fetches the result's own URL into the files directory, named after the
        // song's full name with the fixed suffix.
        assertEquals(((Song) list.getItemAtPosition(0)).getUrl(), request.getUri().toString());
        assertEquals(new File(MainUtil.getFilesDir(app), "Nordic Sound - Aurora_.stream-portal.example].mp3").getPath(),
                request.getDestination().getPath());
    }
}
