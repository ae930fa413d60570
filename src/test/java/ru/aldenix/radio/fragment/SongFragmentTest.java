package ru.aldenix.radio.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.SongActivity;
import ru.aldenix.radio.host.Backend;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.model.Song;
import ru.aldenix.radio.player.AbstractPlayer;

@RunWith(RobolectricTestRunner.class)
public class SongFragmentTest {

    @Test
    public void showsResultsPlaysOneAndTheNextWhenItEnds() throws Exception {
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class).putExtra("query", "Lena Park");
        SongActivity activity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        Host.run(500);
        ListView list = activity.findViewById(R.id.songs_lv);
        assertEquals(2, list.getCount());
        assertEquals("Lena Park - Morning Light", ((Song) list.getItemAtPosition(0)).getFullName());

        list.getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        Host.run(1000);
        assertEquals(0, SongFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, SongFragment.state);

        Host.run(2500);
        assertEquals(1, SongFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, SongFragment.state);
    }
}
