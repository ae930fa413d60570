package ru.aldenix.radio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.aldenix.radio.R;
import ru.aldenix.radio.fragment.AboutFragment;
import ru.aldenix.radio.fragment.FileFragment;
import ru.aldenix.radio.fragment.PlaylistFragment;
import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.fragment.SongFragment;
import ru.aldenix.radio.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensEachScreenAndTheSongSearch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof RadioFragment);
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.adViewContainer)).getChildCount());

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] items = {R.id.nav_playlist, R.id.nav_files, R.id.nav_about};
        Class<?>[] screens = {PlaylistFragment.class, FileFragment.class, AboutFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            Host.run(50);
            assertEquals(screens[i], shown(activity).getClass());
            assertNotNull(shown(activity).getView());
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class).putExtra("query", "abc");
        SongActivity songActivity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        assertTrue(songActivity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SongFragment);
        assertEquals("Поиск: abc", songActivity.getTitle().toString());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
