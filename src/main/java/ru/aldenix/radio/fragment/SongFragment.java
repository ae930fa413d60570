/*
 * Shows music search results for the query passed in the fragment arguments, and plays or
 * downloads the song the user picks. On start it runs a GetDataAsync search. The JSON reply comes
 * back through taskCompleted, is parsed into songsList and is shown by SongsAdapter, which reports
 * clicks through onItemClick. Playback uses one AbstractPlayer from PlayerFactory: play loads a
 * song, onPrepared starts it, onStateChanged refreshes the list and onEnded moves on to the next
 * row. onStart creates the player and the search task and onStop tears them down, while the
 * playing index lives in a static field shared by all instances.
 */
package ru.aldenix.radio.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldenix.radio.GetDataAsync;
import ru.aldenix.radio.OnTaskCompleted;
import ru.aldenix.radio.R;
import ru.aldenix.radio.adapter.SongsAdapter;
import ru.aldenix.radio.model.Song;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.player.PlayerFactory;
import ru.aldenix.radio.util.AdsUtil;
import ru.aldenix.radio.util.AnalyticUtil;
import ru.aldenix.radio.util.MainUtil;

public class SongFragment extends Fragment implements OnTaskCompleted, AbstractPlayer.onPreparedListener,
        AbstractPlayer.onStateChangeListener, SongsAdapter.ClickListener, AbstractPlayer.onEndedListener {
    public static final String TAG = "SongFragment";
    private static final String QUERY_PARAM = "query";
    /**
     * Request code that onRequestPermissionsResult matches in order to resume a pending download.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    private Context context;
    private ProgressDialog pdialog;
    private ArrayList<Song> songsList = new ArrayList<>();
    private SongsAdapter songsAdapter;
    private ListView songs_lv;
    private String query;
    private GetDataAsync task;
    private AbstractPlayer player;
    /**
     * Last state the player reported. It is static, so every instance shares it and it outlives
     * this fragment.
     */
    public static AbstractPlayer.State state;
    /**
     * Index in songsList of the song loaded into the player, or -1 when there is none. onStop and
     * failed plays reset it to -1.
     */
    public static int currentPosition = -1;
    /**
     * Song chosen for download while the storage permission request is pending.
     */
    private Song songToDownload;

    public SongFragment() {
    }

    /**
     * Stores the query in the argument bundle, which Android restores when it recreates the
     * fragment, so onCreate can read the query back.
     */
    public static Fragment newInstance(String query) {
        Fragment fragment = new SongFragment();
        Bundle args = new Bundle(1);
        args.putString(QUERY_PARAM, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the adapter, the toasts, the player and the dialog, which all need a Context.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            query = getArguments().getString(QUERY_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_song, container, false);
        songs_lv = rootView.findViewById(R.id.songs_lv);
        songs_lv.setEmptyView(rootView.findViewById(android.R.id.empty));
        setup();
        return rootView;
    }

    private void setup() {
        // Each created view gets a fresh empty list, so onStart starts a new search after the view
        // is rebuilt.
        songsList = new ArrayList<>();
        songsAdapter = new SongsAdapter(context, songsList, this);
        songs_lv.setAdapter(songsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle("Поиск: " + query);
        // Searches only when nothing is shown, so a fragment whose view survived a stop keeps its
        // results instead of querying again.
        if (songsList.size() == 0) {
            startSearch(query);
            AnalyticUtil.searchEvent(getActivity(), "Музыка", query);
        }
        // Needed on every start because onStop releases the player; initPlayer returns early if a
        // player already exists.
        initPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the player, hides any dialog, cancels the search and forgets the playing row, so
        // the next onStart begins from a clean state.
        releasePlayer();
        showProgress(false);
        stopLoad();
        currentPosition = -1;
    }

    @Override
    public void taskCompleted(String result, String tag) {
        showSearchResult(result);
    }

    private void startSearch(String query) {
        if (query != null && task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            MainUtil.showToast(context, R.string.error_try_later, false);
        }
        if (query == null) {
            MainUtil.showToast(context, R.string.error_try_later, false);
        }
        // An AsyncTask can run only once, so a finished task is replaced; a null field, on the
        // first search or after stopLoad, also gets a new task.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new GetDataAsync(this, "search_result");
        }
        try {
            // This assigns only the parameter, so the field keeps the raw text used in the title.
            // Encoding lets spaces and non-ASCII letters travel in the URL.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception ignore) {
        }
        task.execute("http://radio.example/api/music/search?q=" + query);
    }

    private void stopLoad() {
        if (task == null) return;
        // cancel(true) may interrupt the running request. The field is cleared so that startSearch
        // builds a new task next time.
        task.cancel(true);
        task = null;
    }

    /**
     * Expects a JSON object whose error key is missing or null and whose response array holds a
     * count at element 0 and song objects with artist, title and url after it. For example, [2,
     * {...}, {...}] yields two songs.
     */
    private void showSearchResult(String result) {
        if (context == null) return;

        // Если результат пустой
        if (TextUtils.isEmpty(result)) {
            MainUtil.showToast(context, R.string.error_try_later, false);
            return;
        }
        songsList.clear();
        // Парсим содержимое результата
        try {
            JSONObject jsonObject = new JSONObject(result);
            // isNull is true for a missing key or a JSON null, so only a real error value aborts
            // the parse.
            if (!jsonObject.isNull("error")) {
                MainUtil.showToast(context, R.string.error_try_later, false);
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("response");
            // A count of 0 or less skips the loop and leads to the empty-result toast below.
            if (jsonArray.getInt(0) > 0) {
                for (int i = 1; i < jsonArray.length(); i++) {
                    String artist = jsonArray.getJSONObject(i).getString("artist");
                    String title = jsonArray.getJSONObject(i).getString("title");
                    String url = jsonArray.getJSONObject(i).getString("url");
                    Song song = new Song();
                    song.setUrl(url);
                    song.setArtist(artist);
                    song.setTitle(title);
                    songsList.add(song);
                }
            }
        } catch (JSONException e) {
            // Songs parsed before the failing element stay in the list and are still shown.
            AnalyticUtil.logException(e);
        }
        if (songsList.size() <= 0) {
            MainUtil.showToast(context, R.string.search_empty, false);
        } else {
            songsAdapter.notifyDataSetChanged();
        }
    }

    private void showProgress(boolean show) {
        if (getActivity() == null) return;
        if (show) {
            // Builds a new non-cancelable dialog each time; its cancel button runs stopLoad.
            pdialog = new ProgressDialog(context);
            pdialog.setMessage(getString(R.string.loading));
            pdialog.setCancelable(false);
            pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    (dialog, which) -> stopLoad()
            );
            // The dialog is not shown while the activity is finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                pdialog.show();
            }
        } else {
            if (pdialog != null) {
                pdialog.dismiss();
                pdialog = null;
            }
        }
    }

    /**
     * Does nothing when a player exists, so both onStart and play can call it. init must run
     * before the listener setters, which hand the listeners to the engine that init creates.
     */
    private void initPlayer() {
        if (player != null) return;
        player = PlayerFactory.make(context);
        player.init();
        player.setOnStateChangeListener(this);
        player.setOnPreparedListener(this);
        player.setOnEndedListener(this);
    }

    private void releasePlayer() {
        if (player == null) return;
        try {
            player.stop();
            player.release();
        } catch (Exception ignore) {
        }
        player = null;
    }

    /**
     * Creates a player if there is none; otherwise stops and resets the existing one so it accepts
     * a new data source.
     */
    private void play(Song song) {
        if (player == null) {
            initPlayer();
        } else {
            stopPlayer();
            player.reset();
        }
        MainUtil.stopRadio(getContext());
        try {
            player.setDataSource(Uri.parse(song.getUrl()));
            player.prepareAsync();
            // The dialog stays up until onPrepared dismisses it and starts playback; if setting
            // the source fails, an error toast appears instead.
            showProgress(true);
        } catch (IOException e) {
            MainUtil.showToast(getContext(), getString(R.string.error, 54312325), false);
            AnalyticUtil.logException(e);
        }
        // Runs on every play attempt, including failed ones and the automatic advance from
        // onEnded.
        AdsUtil.showRandomIntersAds(context, MainUtil.COUNTER_ADS_SONG_PLAY, MainUtil.COUNTER_ADS_SONG_PLAY_COUNT);
    }

    private void stopPlayer() {
        if (player == null) return;
        // Stops only a playing player; a paused or preparing one is left for reset in play.
        if (player.isPlaying()) {
            player.stop();
        }
    }

    @Override
    public void onPrepared(AbstractPlayer player) {
        // The player calls this once prepareAsync completes; it closes the loading dialog and
        // starts the sound.
        showProgress(false);
        player.play();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_CODE) {
            // If permission is denied, songToDownload is not cleared.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (songToDownload != null) {
                    MainUtil.downloadFile(getContext(), songToDownload);
                    songToDownload = null;
                }
            } else {
                MainUtil.showToast(context, R.string.grant_permission_to_download_file, false);
            }
        }
    }

    @Override
    public void onStateChanged(AbstractPlayer.State state) {
        SongFragment.state = state;
        // Only these three states refresh the list, and the screen stays on only while the state
        // is STARTED.
        if (state == AbstractPlayer.State.STARTED || state == AbstractPlayer.State.STOPPED || state == AbstractPlayer.State.PAUSED) {
            songsAdapter.notifyDataSetChanged();
            if (getView() != null) {
                getView().setKeepScreenOn(state == AbstractPlayer.State.STARTED);
            }
        }
    }


    @Override
    public void onItemClick(View item, int position) {
        switch (item.getId()) {
            case R.id.play_pause_clickable_container:
                itemAtPositionSelected(position);
                break;
            case R.id.song_download_icon:
                // Stored before the permission check so onRequestPermissionsResult can finish the
                // download once the user grants it.
                songToDownload = songsList.get(position);
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                    return;
                }
                MainUtil.downloadFile(getContext(), songToDownload);
                break;
        }
    }

    private void itemAtPositionSelected(final int position) {
        // Clicking the current row toggles pause, and any other row loads that song. If loading
        // throws, for example on an index out of range, the row is forgotten and playback stops.
        if (position == currentPosition) {
            player.togglePlayPause();
        } else {
            try {
                currentPosition = position;
                play(songsList.get(position));
            } catch (Exception e) {
                currentPosition = -1;
                stopPlayer();
            }
        }
    }

    @Override
    public void onEnded(AbstractPlayer player) {
        // After the last song the index wraps. With 3 songs and currentPosition 2 it becomes -1,
        // so position 0 plays next; with currentPosition 0, position 1 plays. For an empty list
        // get(0) throws, and itemAtPositionSelected catches that.
        if (currentPosition >= (songsList.size() - 1)) {
            currentPosition = -1;
        }
        // Released first so that play builds a fresh player for the next song.
        releasePlayer();
        itemAtPositionSelected(currentPosition + 1);
    }
}
