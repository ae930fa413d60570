/*
 * Shows a paged list of songs for the current station and lets the user open a song search from a
 * typed query or a tapped row. Pages are fetched through GetDataAsync into the shared playlist
 * list, which the adapter displays. New pages are requested when the list is scrolled to its end,
 * and pull-to-refresh clears the list and starts again from page 1. The view fields must be set in
 * onCreateView before onViewCreated builds the adapter. onResume loads only when the list is
 * empty, and onStop cancels any load in progress.
 */
package ru.aldenix.radio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldenix.radio.GetDataAsync;
import ru.aldenix.radio.OnTaskCompleted;
import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.SongActivity;
import ru.aldenix.radio.adapter.PlaylistAdapter;
import ru.aldenix.radio.model.PlaylistItem;
import ru.aldenix.radio.model.Station;
import ru.aldenix.radio.util.MainUtil;
import ru.aldenix.radio.util.StationUtil;

public class PlaylistFragment extends Fragment implements OnTaskCompleted, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, PlaylistAdapter.ItemClickListener {

    /**
     * Serves both as the page size sent in each request and as the row count onScroll needs before
     * it asks for more pages.
     */
    private static final int LIMIT = 20;

    private SwipeRefreshLayout swipeRefreshLayout;
    private PlaylistAdapter playlistAdapter;

    /**
     * The fragment owns this list and changes it; the adapter gets the same list, and each change
     * is followed by notifyDataSetChanged.
     */
    private final ArrayList<PlaylistItem> playlist = new ArrayList<>();
    private ListView playlist_lv;

    private AutoCompleteTextView search_atv;
    private ImageButton search_btn;

    private Context context;
    /**
     * Number of the last page requested. startLoadPlaylist increments it before each request,
     * clearPlaylist resets it to 0, and stopLoad decrements it when a running load is cancelled.
     */
    private int page = 0;
    private Station station;
    /**
     * Holds at most one load. An AsyncTask can execute only once, so a finished task is replaced
     * rather than reused.
     */
    private GetDataAsync task;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null, in which case requests are sent without a station_id parameter.
        station = StationUtil.getRadio(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.refresh_playlist);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_dark, R.color.dark_green);

        search_atv = rootView.findViewById(R.id.search_atv);
        search_btn = rootView.findViewById(R.id.search_button);
        playlist_lv = rootView.findViewById(R.id.playlist_lv);
        playlist_lv.setEmptyView(rootView.findViewById(android.R.id.empty));

        setupSearchBlock();

        return rootView;
    }

    private void setupSearchBlock() {
        // The button sends the same editor action as the keyboard, so both paths go through one
        // length check.
        search_btn.setOnClickListener(v -> search_atv.onEditorAction(EditorInfo.IME_ACTION_SEARCH));

        search_atv.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // Only queries of three or more characters start a search. A query such as "ab" shows
            // a toast and returns false, so the event is not consumed.
            if (v.getText().toString().length() > 2) {
                startSearch(v.getText().toString());
                return true;
            }
            MainUtil.showToast(context, "Уточните запрос..", false);
            return false;
        });
    }

    private void startSearch(String query) {
        Intent intent = new Intent(context, SongActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playlistAdapter = new PlaylistAdapter(context, playlist, this);
        playlist_lv.setOnScrollListener(this);
        playlist_lv.setAdapter(playlistAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading only when the list is empty keeps the pages already loaded when the user returns
        // to the screen.
        if (playlist.size() == 0) {
            startLoadPlaylist();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        stopLoad();
    }

    private void startLoadPlaylist() {
        // onScroll fires repeatedly while the list rests at its end, so this guard keeps loads
        // from overlapping.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // A task that is still PENDING is reused, and only a missing or FINISHED one is replaced.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new GetDataAsync(this, "playlist_result");
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // After clearPlaylist, page goes from 0 to 1, so the request asks for limit=20&page=1; the
        // next scroll to the end asks for page=2.
        page++;

        String url = "http://stream-host.example/get.php?playlist&limit=" + LIMIT + "&page=" + page;

        if (station != null) {
            url += "&station_id=" + station.getId();
        }

        task.execute(url);
    }

    private void stopLoad() {
        if (task == null) {
            return;
        }

        // A page still loading is dropped, so the next load asks for it again.
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            page--;
        }
        task.cancel(true);
        // Clearing the reference lets the next startLoadPlaylist create a fresh task.
        task = null;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void taskCompleted(String result, String tag) {
        // The spinner stops even when the result is empty or cannot be parsed.
        swipeRefreshLayout.setRefreshing(false);
        populatePlaylist(result);
    }

    /**
     * Resets page to 0 so the next load starts again at page 1.
     */
    void clearPlaylist() {
        page = 0;
        playlist.clear();

        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void updatePlaylist() {
        // Stopping first lets stopLoad adjust page before clearPlaylist resets it, so the refresh
        // starts cleanly from page 1.
        stopLoad();
        clearPlaylist();

        startLoadPlaylist();
    }

    private void populatePlaylist(String playlistString) {
        // A null or empty response leaves the list as it is.
        if (TextUtils.isEmpty(playlistString)) {
            return;
        }

        try {
            JSONArray playlistJsonArray = new JSONArray(playlistString);
            JSONObject songJsonObject;

            // Only arrays with two or more entries are applied.
            if (playlistJsonArray.length() > 1) {

                String songName;
                PlaylistItem playlistItem;

                for (int i = 0; i < playlistJsonArray.length(); i++) {
                    songJsonObject = playlistJsonArray.getJSONObject(i);
                    // Reset on each entry, so an entry without "name" yields an item with no song
                    // name instead of the previous entry's name.
                    songName = null;

                    if (songJsonObject.has("name")) {
                        songName = songJsonObject.getString("name");
                    }

                    playlistItem = new PlaylistItem();

                    if (!TextUtils.isEmpty(songName)) {
                        playlistItem.setSongName(songName);
                    }

                    // skip songs that are already in the list
                    boolean isExist = false;

                    // Linear scan by song name using TextUtils.equals, which also treats two nulls
                    // as equal. A song already in the list is therefore not added again.
                    for (PlaylistItem pi : playlist) {
                        if (TextUtils.equals(pi.getSongName(), songName)) {
                            isExist = true;
                        }
                    }

                    if (!isExist) {
                        playlist.add(playlistItem);
                    }
                }

                // A single notify is sent after the whole page has been merged.
                playlistAdapter.notifyDataSetChanged();
            }
        } catch (JSONException ignore) {
        }
    }

    @Override
    public void onItemClick(View view, @Nullable PlaylistItem item, int position) {
        Intent intent = new Intent(context, SongActivity.class);
        // A null item sends a null query extra.
        intent.putExtra("query", item != null ? item.getSongName() : null);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more when the last row is visible and the list holds at least LIMIT rows. For
        // example, 12 + 8 == 20 and 20 >= 20 fetches page 2, while a list of 15 rows never pages.
        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount >= LIMIT;
        if (loadMore) {
            startLoadPlaylist();
        }
    }

    @Override
    public void onRefresh() {
        updatePlaylist();
    }
}
