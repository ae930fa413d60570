/*
 * Robolectric tests of the playlist screen. It loads 20 entries per request, and page 2 adds only
 * names not yet shown. A refresh starts again from page 1, even while a page load is pending, and
 * a response that arrives while the screen is stopped is covered too. Further checks cover an
 * entry without a name, the search box's three-character minimum and the song search that a query
 * or a tapped row opens.
 */
package ru.aldenix.radio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;
import ru.aldenix.radio.activity.SongActivity;
import ru.aldenix.radio.host.Backend;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.model.PlaylistItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
    /**
     * The controller is kept so a test can stop and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // the playlist moves on each SLOT_MILLIS; a test starts well clear of that
        while (System.currentTimeMillis() % Backend.SLOT_MILLIS > Backend.SLOT_MILLIS - 10_000) Thread.sleep(100);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_playlist);
        Host.run(500);
    }

    private String lastRequest() {
        // Backend.requests keeps the requests in order, so its last element is the most recent
        // load.
        return Backend.requests.get(Backend.requests.size() - 1);
    }

    @Test
    public void loadsPageByPageWithNoNameTwiceAndRefreshStartsOver() throws Exception {
        ListView list = activity.findViewById(R.id.playlist_lv);
        assertEquals(20, list.getCount());
        assertTrue(lastRequest().endsWith("get.php?playlist&limit=20&page=1&station_id=1"));
        PlaylistFragment fragment = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        String first = ((PlaylistItem) list.getItemAtPosition(0)).getSongName();
        // loads from here on wait in this queue until it is run
        PausedExecutorService loads = new PausedExecutorService();
        // AsyncTask work started from here waits in loads until runAll runs it, so the test
        // decides when each response arrives.
        ShadowPausedAsyncTask.overrideExecutor(loads);

        // the screen stops while page 2 loads; once back, page 2 is the one asked for
        list.setSelection(19);
        Host.run(100);
        controller.pause().stop();
        // This response is released while the activity is stopped; after resuming, the test
        // scrolls to the end again.
        loads.runAll();
        controller.start().resume();
        list.setSelection(19);
        Host.run(100);
        loads.runAll();
        Host.run(500);
        // the backend's 30 songs repeat from the 31st slot back, so page 2 adds 10 names
        assertTrue(lastRequest().contains("&page=2&"));
        // 30 rows carrying 30 distinct names: the names page 2 repeats are not listed a second
        // time.
        assertEquals(30, list.getCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((PlaylistItem) list.getItemAtPosition(i)).getSongName());
        }
        assertEquals(30, names.size());

        fragment.onRefresh();
        loads.runAll();
        Host.run(500);
        assertTrue(lastRequest().contains("&page=1&"));
        // The refresh replaces the list with page 1 alone, 20 rows.
        assertEquals(20, list.getCount());

        // a refresh while page 2 loads shows page 1 alone
        list.setSelection(19);
        Host.run(100);
        fragment.onRefresh();
        loads.runAll();
        Host.run(500);
        assertTrue(lastRequest().contains("&page=1&"));
        // The page 2 response released after the refresh leaves the list starting with the same
        // entry as at first.
        assertEquals(first, ((PlaylistItem) list.getItemAtPosition(0)).getSongName());

        // an entry without a name, with more entries after it
        fragment.taskCompleted("[{\"id\": 1}, {\"name\": \"Lena Park - Encore\"}]", "playlist_result");
        // 20 rows become 22, so neither the nameless entry nor the named one after it is dropped.
        assertEquals(22, list.getCount());
    }

    @Test
    public void searchNeedsThreeCharactersThenOpensTheSongSearch() throws Exception {
        TextView search = activity.findViewById(R.id.search_atv);
        ImageButton button = activity.findViewById(R.id.search_button);
        // "ab" is one character short of the minimum, so a toast asks for a more exact query and
        // no activity starts.
        search.setText("ab");
        button.performClick();
        assertEquals("Уточните запрос..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        search.setText("lena park");
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("lena park", intent.getStringExtra("query"));

        ListView list = activity.findViewById(R.id.playlist_lv);
        list.getChildAt(0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        // Tapping a playlist row opens the song search with that row's song name as the query.
        assertEquals(((PlaylistItem) list.getItemAtPosition(0)).getSongName(), intent.getStringExtra("query"));
    }
}
