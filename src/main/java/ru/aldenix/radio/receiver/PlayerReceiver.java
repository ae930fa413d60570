/*
 * Reacts to headset plug, audio-becoming-noisy and network broadcasts by pausing or resuming the
 * radio. It reads the player state from the static RadioFragment.state, which the playback service
 * keeps current. Pausing and resuming are delegated to StationUtil. The flags are static, so they
 * persist across receiver instances and remember which kind of event caused a pause, and only that
 * kind of event resumes it.
 */
package ru.aldenix.radio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.util.MainUtil;
import ru.aldenix.radio.util.StationUtil;

public class PlayerReceiver extends BroadcastReceiver {

    /**
     * Set when unplugging headphones paused playback, so a later plug-in event resumes only what
     * the unplug paused.
     */
    private static boolean isHeadsetPaused = false;
    /**
     * Set when going offline paused playback. A later network event that finds the device online
     * resumes playback only in that case, then clears the flag.
     */
    private static boolean isPaused = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //Обработчик события подключения/отключения наушников
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // A missing state extra yields -1, which matches neither case and is ignored; 1 means
            // plugged and 0 means unplugged.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 1:
                    // Resumes only a pause caused by an earlier unplug, and only if the player is
                    // not already started.
                    if (isHeadsetPaused && RadioFragment.state != AbstractPlayer.State.STARTED) {
                        play(context);
                        isHeadsetPaused = false;
                    }
                    break;
                case 0:
                    if (RadioFragment.state == AbstractPlayer.State.STARTED) {
                        pause(context);
                        isHeadsetPaused = true;
                    }
                    break;
            }

        //Обработчик события, когда отключили наушники
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Pauses without setting either flag, so this event on its own never leads to an
            // automatic resume.
            if (RadioFragment.state == AbstractPlayer.State.STARTED) {
                pause(context);
            }

        //Обработчик событий, связанных с состоянием сети
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

            //Если не в сети, пауза
            if (!MainUtil.isOnline(context) && RadioFragment.state == AbstractPlayer.State.STARTED) {
                // Both network actions share this logic. For example, going offline while STARTED
                // pauses and sets isPaused; a later event that finds the device online with the
                // state not STARTED resumes and clears it.
                pause(context);
                isPaused = true;

            //Если в сети, включаем
            } else if (MainUtil.isOnline(context) && RadioFragment.state != AbstractPlayer.State.STARTED && isPaused) {
                play(context);
                isPaused = false;
            }
        }
    }

    /**
     * Запуск радио
     */
    private void play(Context context) {
        StationUtil.resumeRadio(context);
    }

    /**
     * Пауза радио
     */
    private void pause(Context context) {
        StationUtil.pauseRadio(context);
    }
}
