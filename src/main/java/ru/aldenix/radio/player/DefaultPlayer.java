/*
 * AbstractPlayer backed by the platform MediaPlayer. init creates the MediaPlayer; the listener
 * setters register this object on it, so init must come first. Callbacks are forwarded to the
 * stored prepared, error and ended listeners. The state moves to PREPARING on prepareAsync and to
 * PREPARED when MediaPlayer reports ready. play, pause and stop set STARTED, PAUSED and STOPPED,
 * and release sets IDLE.
 */
package ru.aldenix.radio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import java.io.IOException;

class DefaultPlayer extends AbstractPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    private onPreparedListener onPreparedListener;
    private onErrorListener onErrorListener;
    private onEndedListener onEndedListener;

    DefaultPlayer(Context context) {
        super(context);
    }

    @Override
    public void init() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock during playback so decoding continues with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(this.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
        setState(State.INITIALIZED);
    }

    @Override
    public void setDataSource(@NonNull Uri uri) throws IOException {
        player.setDataSource(this.getContext(), uri);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
        // PREPARING is reported only after the engine has accepted the prepare request.
        setState(State.PREPARING);
    }

    @Override
    public void setOnPreparedListener(onPreparedListener listener) {
        player.setOnPreparedListener(this);
        this.onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(onErrorListener listener) {
        player.setOnErrorListener(this);
        this.onErrorListener = listener;
    }

    @Override
    public void setOnEndedListener(onEndedListener listener) {
        player.setOnCompletionListener(this);
        this.onEndedListener = listener;
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    @Override
    public void play() {
        player.start();
        setState(State.STARTED);
    }

    @Override
    public boolean isPlaying() {
        // Asks MediaPlayer directly instead of checking the recorded state.
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        try {
            // seekTo can throw in some MediaPlayer states, so a failure here is ignored and stop
            // still runs.
            player.seekTo(0);
        } catch (Exception ignore) {
        }
        player.stop();
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        // Returns MediaPlayer to its idle state so it accepts a new data source; the recorded
        // state does not change.
        player.reset();
    }

    @Override
    public void release() {
        // On a second call player is already null, so the call only reports IDLE again.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        setState(State.IDLE);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(State.PREPARED);
        if (this.onPreparedListener != null) {
            this.onPreparedListener.onPrepared(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (this.onErrorListener != null) {
            this.onErrorListener.onError(this);
        }
        // Returning false makes MediaPlayer call onCompletion next, so an error also reaches the
        // ended listener.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        onEndedListener.onEnded(this);
    }
}
