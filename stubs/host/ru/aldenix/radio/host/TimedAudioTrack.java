/*
 * Part of the host (the device's audio output): Robolectric's AudioTrack takes in any amount of
 * audio at once and reports it played at once, so a live stream runs as fast as the network. This
 * shadow plays the written audio at its own rate on the host's clock and takes in no more than
 * its buffer holds, as a device does.
 */
package ru.aldenix.radio.host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

@Implements(AudioTrack.class)
public class TimedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long writtenFrames;
    private double playedFrames;
    private long lastMillis = -1;
    private boolean started;

    private void advance() {
        long now = SystemClock.uptimeMillis();
        // a stopped track still plays out what it holds
        if (started && track.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
            playedFrames = Math.min(writtenFrames, playedFrames + (now - lastMillis) * track.getSampleRate() / 1000.0);
        }
        lastMillis = now;
    }

    private int frameSize() {
        return track.getChannelCount() * AudioFormat.getBytesPerSample(track.getAudioFormat());
    }

    @Implementation
    protected int native_write_native_bytes(ByteBuffer buffer, int position, int size, int format, boolean blocking) {
        advance();
        long room = (track.getBufferSizeInFrames() - (writtenFrames - (long) playedFrames)) * frameSize();
        // Even a blocking write comes back short when the buffer is full, unlike Android, where a
        // blocking write waits until all is written.
        int written = super.native_write_native_bytes(buffer, position, (int) Math.max(0, Math.min(size, room)), format, blocking);
        writtenFrames += written / frameSize();
        return written;
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) playedFrames;
    }

    @Implementation
    protected void play() {
        advance();
        super.play();
        started = true;
    }

    @Implementation
    protected void flush() {
        super.flush();
        writtenFrames = 0;
        playedFrames = 0;
    }
}
