/*
 * AbstractPlayer backed by ExoPlayer's SimpleExoPlayer, with buffer sizes taken from a user
 * preference. Ready, ended and error events arrive through Player.Listener callbacks and are
 * passed to the stored listeners. Preparation takes two steps. prepareAsync prepares with
 * playWhenReady false, and the first READY event while PREPARING reports PREPARED. The prepared
 * listener then calls play, which sets playWhenReady true. release frees the engine without
 * changing the state.
 */
package ru.aldenix.radio.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

import ru.aldenix.radio.util.PreferencesUtil;

class ExoPlayer2 extends AbstractPlayer implements Player.Listener {

    private SimpleExoPlayer player;
    private onPreparedListener onPreparedListener;
    private onErrorListener onErrorListener;
    private onEndedListener onEndedListener;

    ExoPlayer2(Context context) {
        super(context);
    }

    @Override
    public void init() {
        final int minBufferSeconds = PreferencesUtil.getPlayerMinBufferSeconds(getContext());
        // Converts seconds to milliseconds; a preference of 2 gives minBuffer 2000.
        final int minBuffer = minBufferSeconds * 1000;
        // With minBuffer 2000 the library gets a min buffer of 6000 ms, a max buffer of 10000 ms
        // and 2000 ms both before starting and after a rebuffer. For any non-negative preference
        // these multiples keep the min at or below the max, and both start thresholds at or below
        // the min.
        final LoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                3 * minBuffer, 5 * minBuffer, minBuffer, minBuffer
        ).build();
        player = new SimpleExoPlayer.Builder(getContext()).setLoadControl(loadControl).build();
        setState(State.INITIALIZED);
    }

    @Override
    public void setDataSource(@NonNull Uri uri) {
        final String userAgent = Util.getUserAgent(this.getContext(), "Radio05Ru");
        final BaseDataSource baseDataSource;
        // Local files are read directly. The open and close here only probe the file, and an
        // IOException is printed rather than thrown.
        if ("file".equals(uri.getScheme())) {
            baseDataSource = new FileDataSource();
            try {
                baseDataSource.open(new DataSpec(uri));
                baseDataSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            baseDataSource = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .createDataSource();
        }
        // The factory returns the same data source instance on every request.
        final DataSource.Factory dataSourceFactory = () -> baseDataSource;
        final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));

        // Only sets the source; loading starts in prepareAsync.
        player.setMediaSource(mediaSource);
    }

    @Override
    public void prepareAsync() {
        player.prepare();
        // Stops playback from starting by itself, which lets onPlaybackStateChanged tell the first
        // READY apart from a resumed play.
        player.setPlayWhenReady(false);
        setState(State.PREPARING);
    }

    @Override
    public void setOnPreparedListener(onPreparedListener listener) {
        player.addListener(this);
        this.onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(onErrorListener listener) {
        player.addListener(this);
        this.onErrorListener = listener;
    }

    @Override
    public void setOnEndedListener(onEndedListener listener) {
        player.addListener(this);
        this.onEndedListener = listener;
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public void play() {
        // Sound starts once the engine is ready, but STARTED is recorded right away.
        player.setPlayWhenReady(true);
        setState(State.STARTED);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        player.stop();
        // Rewinds so that a later prepareAsync from a toggle starts at the beginning.
        player.seekTo(0);
        setState(State.STOPPED);
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {
        // Leaves the recorded state unchanged, so no state callback fires here, unlike in
        // DefaultPlayer.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_ENDED:
                if (onEndedListener != null) {
                    onEndedListener.onEnded(this);
                }
                break;
            case Player.STATE_READY:
                // The first READY after prepareAsync reports PREPARED. A READY while STARTED, such
                // as after buffering, reports STARTED again so the listener refreshes.
                if (this.state == State.PREPARING && !player.getPlayWhenReady()) {
                    setState(State.PREPARED);
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(this);
                    }
                } else if (this.state == State.STARTED && player.getPlayWhenReady()) {
                    setState(State.STARTED);
                }
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (onErrorListener != null) {
            onErrorListener.onError(this);
        }
    }
}
