/*
 * Lists the files in the app's files directory newest first, plays a tapped file with a player
 * from PlayerFactory, and moves to the next file when one ends, wrapping to the first. Selection
 * and play state live in static fields that FilesAdapter reads to draw the pause icon, so each
 * change is followed by updateFileList. Playback runs through play, then prepareAsync with a
 * loading dialog, then onPrepared to start, with onStateChanged recording the state. A long press
 * opens a menu to copy, share, search for or delete the file.
 */
package ru.aldenix.radio.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ru.aldenix.radio.R;
import ru.aldenix.radio.adapter.FilesAdapter;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.player.PlayerFactory;
import ru.aldenix.radio.util.AnalyticUtil;
import ru.aldenix.radio.util.MainUtil;

public class FileFragment extends Fragment implements FilesAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbstractPlayer.onErrorListener, AbstractPlayer.onPreparedListener, AbstractPlayer.onStateChangeListener, AbstractPlayer.onEndedListener {
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_CODE = 77;

    /**
     * Last state reported by the player; it is static so FilesAdapter can read it without a
     * reference to this fragment.
     */
    public static AbstractPlayer.State state;

    private ListView filesListView;
    private TextView emptyTextView;
    private FilesAdapter adapter;

    private ArrayList<File> filesList = new ArrayList<>();

    private AbstractPlayer player;

    private ProgressDialog pdialog;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Index in filesList of the selected file, or -1 when none is selected; it is static and so is
     * reset in onDestroy.
     */
    public static int currentPosition = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file, container, false);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        filesListView = view.findViewById(R.id.files_list_view);
        emptyTextView = view.findViewById(android.R.id.empty);
        filesListView.setEmptyView(emptyTextView);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout.setOnRefreshListener(this);

        adapter = new FilesAdapter(requireContext(), filesList, this);
        filesListView.setAdapter(adapter);
        // Without the permission a request is sent and the empty view explains why. loadFiles
        // still runs and may list nothing until onRequestPermissionsResult reloads.
        if (getContext() != null && ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_CODE);
            emptyTextView.setText(R.string.grant_permission_to_list_files);
        }
        loadFiles();

        // Created here as well as lazily in play, because a tap on the selected row calls
        // togglePlayPause on it directly.
        initPlayer();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static selection outlives this instance, so it is cleared to keep a later fragment
        // from treating a row as selected.
        currentPosition = -1;
        super.onDestroy();
    }

    private void loadFiles() {
        if (getContext() == null) return;
        refreshLayout.setRefreshing(true);
        // listFiles returns null when the directory is missing or unreadable, and the list is then
        // left as it was.
        File[] files = new File(MainUtil.getFilesDir(getContext())).listFiles();
        if (files == null) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // The selected file is found again after sorting, so currentPosition follows it.
        File current = currentPosition != -1 ? filesList.get(currentPosition) : null;
        filesList.clear();
        filesList.addAll(Arrays.asList(files));

        // Sorts by lastModified, newest first. With first at 200 and second at 100 the comparator
        // returns -1, so the newer file comes first. Equal times keep their relative order because
        // Collections.sort is stable.
        Collections.sort(filesList, (first, second) -> {
            if (first.lastModified() == second.lastModified()) {
                return 0;
            }
            return first.lastModified() < second.lastModified() ? 1 : -1;
        });

        if (current != null) {
            // indexOf gives -1 if the selected file is no longer in the directory, which clears
            // the selection.
            currentPosition = filesList.indexOf(current);
        }

        refreshLayout.setRefreshing(false);
        updateFileList();
    }

    private void play(File file) {
        if (player == null) {
            initPlayer();
        }

        // Stopping and resetting before a new source is set drops the previous file. The radio
        // stream is also stopped before the file starts.
        stopPlayer();
        player.reset();

        MainUtil.stopRadio(getContext());
        updateFileList();

        try {
            player.setDataSource(Uri.fromFile(file));

            player.prepareAsync();
            showProgress(true);
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be set clears the selection and is reported through the same
            // path as a player error.
            currentPosition = -1;
            onError(player);
        }
    }

    private void initPlayer() {
        player = PlayerFactory.make(getContext());
        player.init();
        player.setOnStateChangeListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnEndedListener(this);
    }

    /**
     * Exceptions from stop or release are ignored, and player is set to null so the next play
     * creates a fresh one.
     */
    private void releasePlayer() {
        if (player == null) return;

        try {
            player.stop();
            player.release();
        } catch (Exception ignored) {}

        player = null;
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {}
        }

        showProgress(false);
    }

    private void showProgress(boolean show) {
        if (getActivity() == null) return;

        if (show) {
            // Each call builds a new dialog. Its Cancel button calls stopPlayer, which dismisses
            // the dialog through showProgress(false).
            pdialog = new ProgressDialog(getContext());
            pdialog.setMessage(getString(R.string.loading));
            pdialog.setCancelable(false);
            pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    (dialog, which) -> stopPlayer());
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

    @Override
    public void onRefresh() {
        loadFiles();
    }

    @Override
    public void onItemClick(View view, File file, int position) {
        itemAtPositionSelected(position);
    }

    private void itemAtPositionSelected(int position) {
        // Tapping the selected row toggles play and pause. Any other row becomes the selection
        // before play, so the adapter redraws with it. If the lookup or play throws, the selection
        // is cleared.
        if (position == currentPosition) {
            player.togglePlayPause();
        } else {
            try {
                currentPosition = position;
                play(filesList.get(position));
            } catch (Exception e) {
                currentPosition = -1;
                stopPlayer();
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, final File file, int position) {
        if (getContext() == null) return false;
        PopupMenu menu = new PopupMenu(getContext(), view);

        menu.getMenu().add(R.string.copy_name)
                .setOnMenuItemClickListener(item -> {
                    MainUtil.copyText(getContext(), "", file.getName());
                    return true;
                });

        menu.getMenu().add(R.string.share)
                .setOnMenuItemClickListener(item -> {
                    AnalyticUtil.shareEvent(getContext(), "file", file.getName());
                    MainUtil.shareFile(getContext(), file);
                    return true;
                });

        menu.getMenu().add(R.string.search_on_youtube)
                .setOnMenuItemClickListener(item -> {
                    MainUtil.searchOnYoutube(getContext(), MainUtil.cleanFilename(file.getName()));
                    return true;
                });

        menu.getMenu().add(R.string.search_on_yandex_music)
                .setOnMenuItemClickListener(item -> {
                    MainUtil.searchOnYandexMusic(getContext(), MainUtil.cleanFilename(file.getName()));
                    return true;
                });

        menu.getMenu().add(R.string.search_on_google_play_music)
                .setOnMenuItemClickListener(item -> {
                    MainUtil.searchOnGooglePlayMusic(getContext(), MainUtil.cleanFilename(file.getName()));
                    return true;
                });

        menu.getMenu().add(R.string.delete)
                .setOnMenuItemClickListener(item -> {
                    deleteFile(file);
                    return true;
                });

        menu.show();

        return true;
    }

    private void deleteFile(File file) {
        boolean deleted = file.delete();
        if (!deleted) {
            MainUtil.showToast(getContext(), getString(R.string.error, 432873), false);
            return;
        }

        // Deleting a row above the selection shifts the selected index down. With currentPosition
        // 3 and position 1 deleted, it becomes 2 and still points at the same file. Deleting the
        // selected file stops playback.
        int position = filesList.indexOf(file);
        if (position != -1) {
            if (position == currentPosition) {
                currentPosition = -1;
                stopPlayer();
            } else if (position < currentPosition && currentPosition != 0) {
                currentPosition--;
            }
            filesList.remove(position);
            updateFileList();
        }
    }

    private void updateFileList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(AbstractPlayer player) {
        showProgress(false);
        MainUtil.showToast(getContext(), getString(R.string.error, 5431232), true);
    }

    @Override
    public void onPrepared(AbstractPlayer player) {
        showProgress(false);
        this.player.play();
    }

    @Override
    public void onStateChanged(AbstractPlayer.State state) {
        // Stored for FilesAdapter. Only started, stopped and paused redraw the list, and the
        // screen is kept on only while playback is started.
        FileFragment.state = state;

        if (state == AbstractPlayer.State.STARTED
                || state == AbstractPlayer.State.STOPPED
                || state == AbstractPlayer.State.PAUSED) {
            updateFileList();
            if (getView() != null) {
                getView().setKeepScreenOn(state == AbstractPlayer.State.STARTED);
            }
        }
    }

    @Override
    public void onEnded(AbstractPlayer player) {
        // After the last file the selection is reset so that index 0 plays next. With five files
        // and currentPosition 4, it becomes -1 and 0 is played. With an empty list the lookup of
        // index 0 throws inside itemAtPositionSelected, and the selection stays cleared.
        if (currentPosition >= filesList.size() - 1) {
            currentPosition = -1;
        }
        // Releasing makes play build a new player. The next index never equals currentPosition, so
        // the call always goes to play rather than toggle.
        releasePlayer();
        itemAtPositionSelected(currentPosition + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request sent from onViewCreated is handled. When it is granted, the empty text
        // is restored and the files are loaded again.
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                emptyTextView.setText(R.string.empty_files);
                loadFiles();
            } else {
                MainUtil.showToast(getContext(), R.string.grant_permission_to_list_files, false);
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
