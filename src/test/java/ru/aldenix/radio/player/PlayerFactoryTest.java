/*
 * Checks that the "default" player_type preference makes PlayService play the station through a
 * DefaultPlayer backed by Robolectric's ShadowMediaPlayer, ending in the STARTED state with the
 * player playing.
 */
package ru.aldenix.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.service.PlayService;
import ru.aldenix.radio.util.MainUtil;

@RunWith(RobolectricTestRunner.class)
public class PlayerFactoryTest {

    @Test
    public void defaultPlayerTypePlaysTheStationThroughMediaPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the service is built, so the setting is already in place whenever the
        // service reads it.
        MainUtil.getShare(app).edit().putString("player_type", "default").apply();
        // the host's media: every source plays for a minute after 100 ms of preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // A static, so it can still hold the state from an earlier test; clearing it means the
        // STARTED check can only pass through this test's playback.
        RadioFragment.state = null;

        Host.service = Robolectric.buildService(PlayService.class).create();
        Host.service.withIntent(new Intent("ru.aldenix.radio.PLAY")).startCommand(0, 1);
        // Ten steps of 50 ms, so the 100 ms preparation set above completes by the second step and
        // leaves time for playback to start.
        Host.run(500);
        // Read by name, so renaming mPlayer in PlayService breaks this test at run time rather
        // than at compile time.
        Object player = ReflectionHelpers.getField(Host.service.get(), "mPlayer");
        assertTrue(player instanceof DefaultPlayer);
        assertEquals(AbstractPlayer.State.STARTED, RadioFragment.state);
        assertTrue(((DefaultPlayer) player).isPlaying());
    }
}
