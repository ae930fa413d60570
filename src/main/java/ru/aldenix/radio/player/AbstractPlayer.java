/*
 * Base class for audio players. It keeps a context and a State value, and reports each state
 * change to one listener. Subclasses wrap a playback engine, implement the abstract controls and
 * call setState as they move between states. The toggles use the current state to decide whether
 * to pause, stop, prepare again or play. Subclasses build their engine in init, so init comes
 * before listener registration, setDataSource, prepareAsync and play.
 */
package ru.aldenix.radio.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Releasable;

import java.io.IOException;

public abstract class AbstractPlayer implements Releasable {

    private Context context;
    /**
     * Package-visible so subclasses can read it directly; writes go through setState so the
     * listener hears them.
     */
    State state;
    private onStateChangeListener listener;

    AbstractPlayer(@NonNull Context context) {
        this.context = context;
        // No listener can be set yet, so this first IDLE is not reported.
        this.setState(State.IDLE);
    }

    Context getContext() {
        return context;
    }

    public void setContext(@NonNull Context context) {
        this.context = context;
    }

    public State getState() {
        return state;
    }

    public boolean isState(@NonNull State state) {
        return this.getState() == state;
    }

    /**
     * Every change is forwarded to the listener, even when the new state equals the old one.
     */
    void setState(@NonNull State state) {
        this.state = state;
        if (this.listener != null) {
            this.listener.onStateChanged(state);
        }
    }

    /**
     * Holds one listener only; a later call replaces the earlier one.
     */
    public void setOnStateChangeListener(@NonNull onStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Based on the recorded state; subclasses may ask their engine instead.
     */
    public boolean isPlaying() {
        return this.getState() == State.STARTED;
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else if (isState(State.STOPPED)) {
            // A stopped player must be prepared again; the prepared listener starts it.
            prepareAsync();
        } else {
            play();
        }
    }

    /**
     * Same as togglePlayPause, except that a playing player is stopped instead of paused.
     */
    public void togglePlayStop() {
        if (isPlaying()) {
            stop();
        } else if (isState(State.STOPPED)) {
            // A stopped player must be prepared again; the prepared listener starts it.
            prepareAsync();
        } else {
            play();
        }
    }


    public enum State {
        IDLE,
        NOT_IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED
    }

    public interface onStateChangeListener {
        void onStateChanged(@NonNull State state);
    }

    public interface onPreparedListener {
        void onPrepared(@NonNull AbstractPlayer player);
    }

    public interface onErrorListener {
        void onError(@NonNull AbstractPlayer player);
    }

    public interface onEndedListener {
        void onEnded(@NonNull AbstractPlayer player);
    }

    public abstract void init();

    public abstract void setDataSource(@NonNull Uri uri) throws IOException;

    public abstract void prepareAsync();

    public abstract void setOnPreparedListener(onPreparedListener listener);

    public abstract void setOnErrorListener(onErrorListener listener);

    public abstract void setOnEndedListener(onEndedListener listener);

    public abstract void setVolume(float volume);

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void reset();
}
