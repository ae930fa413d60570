/*
 * Shows the player screen: play and pause buttons, a volume slider bound to the music stream, and
 * the current song title with download and search actions. Playback itself runs in PlayService.
 * The fragment sends it intents and updates the screen from local broadcasts, which the inner
 * Receiver handles between onStart and onStop. The static state field decides which button is
 * active, and a progress dialog is shown while the service reports preparing.
 */
package ru.aldenix.radio.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.slider.Slider;

import ru.aldenix.radio.OnTaskCompleted;
import ru.aldenix.radio.R;
import ru.aldenix.radio.model.Song;
import ru.aldenix.radio.model.Station;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.service.PlayService;
import ru.aldenix.radio.util.AdsUtil;
import ru.aldenix.radio.util.AnalyticUtil;
import ru.aldenix.radio.util.MainUtil;
import ru.aldenix.radio.util.StationUtil;

public class RadioFragment extends Fragment implements OnTaskCompleted, View.OnClickListener {

    /**
     * Read here to choose the enabled button; no code in this class assigns it.
     */
    public static AbstractPlayer.State state;

    /**
     * Static, refreshed on every attach. While it is null, playRadio refuses to start.
     */
    private static Station station = null;

    private BroadcastReceiver receiver;
    private AudioManager audioManager;
    private ProgressDialog pdialog;
    private Context context;

    private ImageButton playBtn;
    private ImageButton pauseBtn;
    private Button songDownloadBtn;
    private TextView songTitle_tv;

    private Slider volumeBar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        station = StationUtil.getRadio(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_radio, container, false);

        songTitle_tv = rootView.findViewById(R.id.songTitle);
        songDownloadBtn = rootView.findViewById(R.id.songDownloadBtn);
        playBtn = rootView.findViewById(R.id.playBtn);
        pauseBtn = rootView.findViewById(R.id.pauseBtn);

        volumeBar = rootView.findViewById(R.id.volumeBar);

        setup();

        return rootView;
    }

    private void setup() {
        // Needs the context stored in onAttach, and runs from onCreateView after all views are
        // found.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        songDownloadBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // isVolumeFixed exists from API 21 onward. On fixed-volume devices the slider is disabled
        // but still shows the current level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
            volumeBar.setEnabled(false);
        }

        // The slider range is 0..max stream steps, so the int cast in the listener maps straight
        // to a volume index. The value is set before the listener is added, so this initial set
        // does not change the volume.
        volumeBar.setValueTo(maxVolume);
        volumeBar.setValue(currentVolume);
        // FLAG_SHOW_UI brings up the system volume panel on each change.
        volumeBar.addOnChangeListener((slider, value, fromUser) ->
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) value,
                        AudioManager.FLAG_SHOW_UI));

        songTitle_tv.setOnClickListener(this);

        // Created here but registered only in onStart.
        receiver = new Receiver();
    }

    private void togglePlayPauseButtons() {
        // Any state other than STARTED, including null, makes play active. Alpha 255 is fully
        // opaque and 155 is dimmed.
        if (state != AbstractPlayer.State.STARTED) {
            playBtn.setImageAlpha(255);
            playBtn.setClickable(true);

            pauseBtn.setImageAlpha(155);
            pauseBtn.setClickable(false);
        } else {
            playBtn.setImageAlpha(155);
            playBtn.setClickable(false);

            pauseBtn.setImageAlpha(255);
            pauseBtn.setClickable(true);
        }
    }

    private void setCurrentSong(String title, String downloadUrl) {
        String lastTitle = songTitle_tv.getText().toString();

        // Titles shorter than five characters, such as "abc", become the "---" placeholder and the
        // download button is hidden.
        if (TextUtils.isEmpty(title) || title.length() < 5) {
            songDownloadBtn.setVisibility(View.GONE);
            title = "---";
        }

        // The comparison ignores case, so a repeated broadcast for "Song" when "SONG" is shown
        // keeps the existing text and download tag.
        if (!title.equalsIgnoreCase(lastTitle)) {
            songTitle_tv.setText(title);
            songTitle_tv.setTag(downloadUrl);

            if (!"---".equals(title)) {
                songDownloadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void getCurrentSong() {
        Intent intent = new Intent(context, PlayService.class);
        // Asks the service for the current song info; the answer comes back as a
        // RECEIVER_SONG_INFO broadcast handled by Receiver.
        intent.setAction("ru.aldenix.radio.RECEIVER_SONG_INFO");
        MainUtil.startService(context, intent);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.playBtn) {
            playRadio();
        } else if (viewId == R.id.pauseBtn) {
            pauseRadio();
            // Passes the activity and two MainUtil counter values to AdsUtil after pausing.
            AdsUtil.showRandomIntersAds(getActivity(), MainUtil.COUNTER_ADS_MAIN, MainUtil.COUNTER_ADS_MAIN_COUNT);
        } else if (viewId == R.id.songDownloadBtn) {
            startDownload();
        } else if (viewId == R.id.songTitle) {
            String songTitle = songTitle_tv.getText().toString();

            // Uses the same five-character threshold as setCurrentSong, so the "---" placeholder
            // opens no menu.
            if (!TextUtils.isEmpty(songTitle) && songTitle.length() >= 5) {
                PopupMenu popup = new PopupMenu(context, view);

                popup.getMenu().add(R.string.download_song).setOnMenuItemClickListener(item -> {
                    startDownload();
                    return true;
                });

                popup.getMenu().add(R.string.copy_name).setOnMenuItemClickListener(
                        item -> {
                            MainUtil.copyText(context, "song_title", songTitle);
                            MainUtil.showToast(context, R.string.copied, false);
                            return true;
                        });

                // Each search action passes the title through cleanFilename before handing it on.
                popup.getMenu().add(R.string.search_on_youtube).setOnMenuItemClickListener(
                        item -> {
                            MainUtil.searchOnYoutube(getContext(), MainUtil.cleanFilename(songTitle));
                            return true;
                        });

                popup.getMenu().add(R.string.search_on_yandex_music).setOnMenuItemClickListener(
                        item -> {
                            MainUtil.searchOnYandexMusic(getContext(), MainUtil.cleanFilename(songTitle));
                            return true;
                        });

                popup.getMenu().add(R.string.search_on_google_play_music).setOnMenuItemClickListener(
                        item -> {
                            MainUtil.searchOnGooglePlayMusic(getContext(), MainUtil.cleanFilename(songTitle));
                            return true;
                        });

                popup.show();
            }
        }
    }

    private void startDownload() {
        Song song = new Song();
        song.setTitle(songTitle_tv.getText().toString());
        // The tag holds the download URL stored by setCurrentSong. When it is null or empty, no
        // download starts.
        song.setUrl((String) songTitle_tv.getTag());

        if (!TextUtils.isEmpty(song.getUrl())) {
            MainUtil.downloadFile(getContext(), song);
        }
    }

    private void pauseRadio() {
        StationUtil.pauseRadio(context);
    }

    private void playRadio() {
        // Connectivity is checked before the station, so offline users get the connection message
        // even when no station is set.
        if (!MainUtil.isOnline(requireContext())) {
            MainUtil.showToast(context, getString(R.string.error_no_connection), false);
            return;
        }

        if (station == null) {
            MainUtil.showToast(context, getString(R.string.error, 64432423), false);
            return;
        }

        if (!MainUtil.isOnline(context)) {
            MainUtil.showToast(context, R.string.error_no_connection, false);
            return;
        }

        Intent intent = new Intent(context, PlayService.class);
        intent.setAction("ru.aldenix.radio.PLAY");
        // The service is told which station to play by its id alone.
        intent.putExtra("radio_id", station.getId());

        MainUtil.startService(context, intent);

        AnalyticUtil.selectContentEvent(getActivity(), "Радио", "Проигрывание", station.getName(),
                String.valueOf(station.getId()));
    }

    @Override
    public void taskCompleted(String result, String tag) {
        // Only a non-empty result tagged "stations_result" records the update time in shared
        // preferences.
        if ("stations_result".equals(tag) && !TextUtils.isEmpty(result)) {
            MainUtil.getShare(context).edit().putLong("last_update_time", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Each call with true replaces the dialog with a new one, and calls with false dismiss and drop
     * it; without an attached activity the call does nothing.
     */
    private void showProgress(boolean show) {
        if (getActivity() == null) {
            return;
        }

        if (!show) {
            if (pdialog != null) {
                pdialog.dismiss();
                pdialog = null;
            }
            return;
        }

        showProgress(false);
        pdialog = new ProgressDialog(context);
        pdialog.setMessage(getString(R.string.loading));
        pdialog.setCancelable(false);

        // The cancel button stops the service and then redraws the buttons from whatever state
        // currently holds.
        pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, id) -> {
                    MainUtil.stopService(getActivity(), PlayService.class);
                    togglePlayPauseButtons();
                });

        // Skips showing the dialog while the activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            pdialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When playback is already running there is no preparing phase to wait for, so any dialog
        // is dropped and the current song is requested.
        if (state == AbstractPlayer.State.STARTED) {
            showProgress(false);
            getCurrentSong();
        }

        togglePlayPauseButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.aldenix.radio.RECEIVER");
        filter.addAction("ru.aldenix.radio.RECEIVER_PREPARING");
        filter.addAction("ru.aldenix.radio.RECEIVER_PREPARED");
        filter.addAction("ru.aldenix.radio.STARTED");
        filter.addAction("ru.aldenix.radio.PAUSE");
        filter.addAction("ru.aldenix.radio.RECEIVER_SONG_INFO");

        // Local broadcasts stay within the app process, and this registration is paired with the
        // unregister in onStop.
        LocalBroadcastManager.getInstance(context).
                registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(context).
                unregisterReceiver(receiver);
        super.onStop();
    }

    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            // Any action may carry a "msg" extra, which is shown as a toast before the action is
            // handled.
            String msg = intent.getStringExtra("msg");
            if (!TextUtils.isEmpty(msg)) {
                MainUtil.showToast(context, msg, false);
            }

            // The plain "ru.aldenix.radio.RECEIVER" action matches no case, so only its msg toast
            // takes effect.
            switch (action) {
                case "ru.aldenix.radio.PAUSE":
                case "ru.aldenix.radio.STARTED":
                    showProgress(false);
                    togglePlayPauseButtons();
                    break;
                case "ru.aldenix.radio.RECEIVER_PREPARING":
                    showProgress(true);
                    break;
                case "ru.aldenix.radio.RECEIVER_PREPARED":
                    showProgress(false);
                    break;
                case "ru.aldenix.radio.RECEIVER_SONG_INFO":
                    setCurrentSong(intent.getStringExtra("song_name"), intent.getStringExtra("song_download_link"));
                    break;
            }
        }
    }
}
