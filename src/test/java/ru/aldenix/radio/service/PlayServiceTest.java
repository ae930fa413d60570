/*
 * Drives the real MainActivity and PlayService under Robolectric against the loopback Backend.
 * Each test presses the play and pause buttons or fires notification actions, audio focus changes
 * and system broadcasts, then moves time on with Host.run and checks the shared
 * RadioFragment.state, which buttons are clickable, the notification posted with id 7 and the URLs
 * that Backend recorded. setUp must start Backend before the activity is built so that the app's
 * HTTP traffic already goes through Backend's proxy setting.
 */
package ru.aldenix.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;
import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.host.Backend;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.model.Station;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.util.MainUtil;
import ru.aldenix.radio.util.StationUtil;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ImageButton play, pause;

    @Before
    public void setUp() throws Exception {
        // Points the JVM's HTTP proxy at the loopback server, so it must run before the activity
        // makes any request.
        Backend.start();
        // A static shared by all tests; left over, it could make a state check pass on a previous
        // test's playback.
        RadioFragment.state = null;
        // setup() takes the activity through create, start and resume, so its buttons can be found
        // and clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        play = activity.findViewById(R.id.playBtn);
        pause = activity.findViewById(R.id.pauseBtn);
    }

    /**
     * Playing goes through the real button, so the service is started by the app itself and then
     * built and fed its intents by Host.run.
     */
    private void playStation(String quality) throws Exception {
        MainUtil.getShare(app).edit().putString("play_quality", quality).apply();
        play.performClick();
        // Two seconds leaves time for the stream request, preparation and the notification update.
        Host.run(2000);
    }

    private Notification notification() {
        // Gives null if nothing was posted with id 7, so the id has to match the one the service
        // posts under.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(7);
    }

    @Test
    public void playButtonPlaysTheChosenStreamAndSwapsTheButtons() throws Exception {
        // two starts come while the stream prepares, as two quick taps would
        Host.service = Robolectric.buildService(PlayService.class).create();
        // Called directly on a service that already exists, so Host.run hands the button's later
        // start to this same instance instead of building a new one.
        Host.service.get().onStartCommand(new Intent("ru.aldenix.radio.PLAY"), 0, 1);
        Host.service.get().onStartCommand(new Intent("ru.aldenix.radio.PLAY"), 0, 2);
        playStation("medium");

        assertEquals(AbstractPlayer.State.STARTED, RadioFragment.state);
        // contains, not an index check, because the list holds every URL asked for, in any order,
        // including ones the play request did not cause.
        assertTrue(Backend.requests.contains("http://stream-host.example/radio/medium"));
        assertFalse(play.isClickable());
        assertTrue(pause.isClickable());
        // The first action is the play and pause toggle; while playing, its title is the pause
        // label.
        assertEquals(app.getString(R.string.pause), notification().actions[0].title);
        // no loading dialog stays open
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that have since been closed, so each one is
            // checked for isShowing rather than for being absent.
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void pauseResumeAndCloseFromTheNotification() throws Exception {
        playStation("high");
        pause.performClick();
        Host.run(200);
        assertEquals(AbstractPlayer.State.PAUSED, RadioFragment.state);
        assertTrue(play.isClickable());
        assertEquals(app.getString(R.string.play_short), notification().actions[0].title);

        // Fires the toggle, which at this point is in its play state, so this resumes playback.
        notification().actions[0].actionIntent.send();
        Host.run(500);
        assertEquals(AbstractPlayer.State.STARTED, RadioFragment.state);
        assertFalse(play.isClickable());

        // The second action closes playback; Host destroys a stopped service and sets the field to
        // null, so the null check proves the service was stopped.
        notification().actions[1].actionIntent.send();
        Host.run(200);
        assertNull(Host.service);
        assertTrue(play.isClickable());
    }

    @Test
    public void songOnAirReachesTheTitleAndTheNotification() throws Exception {
        // the song on air changes each SLOT_MILLIS; the test starts well clear of that
        while (System.currentTimeMillis() % Backend.SLOT_MILLIS > Backend.SLOT_MILLIS - 10_000) Thread.sleep(100);
        playStation("");
        String expected;
        // The expected song is fetched from Backend through the same proxy rather than written
        // out, because it changes from slot to slot.
        try (InputStream in = new URL("http://radio.example/api/station/1/air-info").openStream()) {
            // The \A delimiter makes Scanner return the whole response body as one token.
            expected = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("last_song_name");
        }
        TextView title = activity.findViewById(R.id.songTitle);
        assertEquals(expected, title.getText().toString());
        assertEquals(expected, notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void streamLinkFallsBackWhenTheQualityHasNone() throws Exception {
        Station station = StationUtil.getRadio(app);
        String low = station.getLowLink();
        // Each case is the quality, the low link to set and the expected path after /radio/: low
        // with an empty low link is expected to fall back to medium, and a quality with no case of
        // its own (none) to the stream path.
        String[][] cases = {{"low", "", "medium"}, {"high", low, "high"}, {"none", low, "stream"}};
        try {
            for (String[] c : cases) {
                station.setLowLink(c[1]);
                MainUtil.getShare(app).edit().putString("play_quality", c[0]).apply();
                // Cleared so that get(0) below is the first URL this case's service asks for.
                Backend.requests.clear();
                Host.service = Robolectric.buildService(PlayService.class).create();
                Host.service.withIntent(new Intent("ru.aldenix.radio.PLAY")).startCommand(0, 1);
                Host.run(300);
                // The quality is the failure message, so a failing case names itself.
                assertEquals(c[0], "http://stream-host.example/radio/" + c[2], Backend.requests.get(0));
                // Ends this case's service so the next case builds a fresh one that reads the new
                // preference.
                Host.destroyService();
            }
        } finally {
            // Restores the low link even when an assertion fails, so the change does not outlast
            // this test.
            station.setLowLink(low);
        }
    }

    @Test
    public void audioFocusLossPausesDuckingHalvesAndGainResumesOnlyWhatLossPaused() throws Exception {
        playStation("");
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Two reads by name, mPlayer in the service and then player inside it, so with these
        // preferences the player must hold an ExoPlayer in a field named player.
        ExoPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(Host.service.get(), "mPlayer"), "player");

        // Ducking is expected to halve the volume without pausing; gain brings it back to full.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.5f, player.getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AbstractPlayer.State.STARTED, RadioFragment.state);
        assertEquals(1f, player.getVolume(), 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A full loss after ducking pauses; the gain that follows must both resume and put the
        // volume back to 1, not leave it at the ducked 0.5.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AbstractPlayer.State.PAUSED, RadioFragment.state);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AbstractPlayer.State.STARTED, RadioFragment.state);
        assertEquals(1f, player.getVolume(), 0);

        // A pause by the user: the later gain must not resume it, since the loss did not cause
        // this pause.
        pause.performClick();
        Host.run(200);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AbstractPlayer.State.PAUSED, RadioFragment.state);
    }

    /**
     * Sends the broadcast, lets 300 ms pass for the receiver and the player, then checks the state
     * with the intent as the failure message.
     */
    private void broadcast(Intent intent, AbstractPlayer.State expected) throws Exception {
        app.sendBroadcast(intent);
        Host.run(300);
        assertEquals(intent.toString(), expected, RadioFragment.state);
    }

    @Test
    public void headsetNoisyAndNetworkEventsPauseAndResume() throws Exception {
        playStation("");
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        // A plug extra of 0 means unplugged and is expected to pause; 1, plugged in, to resume.
        broadcast(new Intent(plug).putExtra("state", 0), AbstractPlayer.State.PAUSED);
        broadcast(new Intent(plug).putExtra("state", 1), AbstractPlayer.State.STARTED);

        // After becoming noisy, plugging in is expected not to resume playback.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY), AbstractPlayer.State.PAUSED);
        broadcast(new Intent(plug).putExtra("state", 1), AbstractPlayer.State.PAUSED);
        // unplugged and plugged in again while paused: it stays paused
        broadcast(new Intent(plug).putExtra("state", 0), AbstractPlayer.State.PAUSED);
        broadcast(new Intent(plug).putExtra("state", 1), AbstractPlayer.State.PAUSED);
        // Resumes by hand so the network checks below start from playing.
        play.performClick();
        Host.run(300);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the same network can be put back after going offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the connectivity broadcast is expected to pause; restoring the
        // network, to resume.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), AbstractPlayer.State.PAUSED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), AbstractPlayer.State.STARTED);
    }
}
