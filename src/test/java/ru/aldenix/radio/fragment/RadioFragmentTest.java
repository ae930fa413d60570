/*
 * Robolectric tests of the radio screen. One covers the popup on the on-air title, whose items
 * copy the title, open three web searches and queue a download of the song. The other covers the
 * volume slider, whose top is the maximum music stream volume and whose value sets that volume.
 */
package ru.aldenix.radio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;
import ru.aldenix.radio.host.Backend;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.util.MainUtil;

@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void titleMenuCopiesSearchesAndDownloadsTheSongOnAir() throws Exception {
        Backend.start();
        // Resets the static state held by RadioFragment before a new activity is built.
        RadioFragment.state = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.playBtn).performClick();
        Host.run(2000);
        TextView title = activity.findViewById(R.id.songTitle);
        String song = title.getText().toString();
        // The searches use the title after MainUtil.cleanFilename, while the clipboard gets the
        // raw title.
        String query = MainUtil.cleanFilename(song);

        title.performClick();
        FileFragmentTest.clickPopupItem(app.getString(R.string.copy_name));
        assertEquals(song, ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText());

        // Each row pairs a menu item title with the address it must open. The first two encode the
        // query, and the third appends it unencoded.
        String[][] searches = {
                {app.getString(R.string.search_on_youtube), "https://www.youtube.com/results?search_query=" + Uri.encode(query)},
                {app.getString(R.string.search_on_yandex_music), "https://music.yandex.ru/search?text=" + Uri.encode(query)},
                {app.getString(R.string.search_on_google_play_music), "https://play.google.com/music/listen#/sr/" + query}};
        for (String[] search : searches) {
            title.performClick();
            FileFragmentTest.clickPopupItem(search[0]);
            assertEquals(search[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }

        title.performClick();
        FileFragmentTest.clickPopupItem(app.getString(R.string.download_song));
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // The download source is the URL kept as the title view's tag. The file goes into the
        // app's files directory, named from the song with the fixed suffix.
        assertEquals(title.getTag(), request.getUri().toString());
        assertEquals(new File(MainUtil.getFilesDir(app), song + "_.stream-portal.example].mp3").getPath(),
                request.getDestination().getPath());
    }

    @Test
    public void volumeSliderSetsTheMusicStreamVolume() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioManager audio = app.getSystemService(AudioManager.class);
        Slider slider = activity.findViewById(R.id.volumeBar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getValueTo(), 0);
        // A finger drag from the start to 0.63 of the width: the value stops on a step, the stream's volume.
        float before = slider.getValue();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The down event lands 1 px from the start, and move and up come at 0.63 of the width,
            // ending the drag there.
            float x = action == MotionEvent.ACTION_DOWN ? 1 : 0.63f * slider.getWidth();
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
        }
        assertNotEquals(before, slider.getValue(), 0);
        // The value changed and equals the stream volume read back, so the drag set the volume.
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), slider.getValue(), 0);
    }
}
