/*
 * Runs internet radio playback as a foreground service. It is driven by intent actions from its
 * notification buttons and other senders, and reports progress through local broadcasts. A PLAY
 * action goes to prepareRadio, which either toggles an already prepared player or resets it and
 * prepares the station stream asynchronously; onPrepared then calls playRadio. playRadio takes
 * audio focus, starts the player, refreshes the notification, holds the Wi-Fi lock and starts
 * song-info polling on a single-thread scheduled executor. Player state changes are copied into
 * the static RadioFragment.state, which PlayerReceiver reads to decide when to pause or resume.
 * onDestroy releases the player, audio focus, Wi-Fi lock, receiver, poller and foreground status.
 */
package ru.aldenix.radio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;
import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.model.Station;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.player.PlayerFactory;
import ru.aldenix.radio.receiver.PlayerReceiver;
import ru.aldenix.radio.util.AnalyticUtil;
import ru.aldenix.radio.util.PreferencesUtil;
import ru.aldenix.radio.util.StationUtil;

public class PlayService
        extends LifecycleService
        implements AudioManager.OnAudioFocusChangeListener,
        AbstractPlayer.onPreparedListener,
        AbstractPlayer.onErrorListener,
        AbstractPlayer.onStateChangeListener
{

    /**
     * One ID is used for both startForeground and notify, so every later notification replaces the
     * same one in place.
     */
    private static final int NOTIFICATION_ID = 7;
    /**
     * Static song title shown as the notification title, where "---" means unknown. It is reset on
     * each prepare and on each poll.
     */
    private static String lastSong = "---";

    /**
     * The same instance must be passed to registerReceiver in onCreate and to unregisterReceiver
     * in onDestroy.
     */
    private final PlayerReceiver receiver = new PlayerReceiver();

    /**
     * Read once in onCreate. When it is null, prepareRadio stops the service and
     * getOrUpdateNotification returns null.
     */
    private Station station;

    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifiLock;
    private AbstractPlayer mPlayer;

    /**
     * Created once and reused by every executor that getCurrentSongTask creates.
     */
    private Runnable songChecker = null;
    /**
     * Null whenever polling is stopped. A shut-down executor rejects new tasks, so
     * stopGetCurrentSong nulls it and getCurrentSongTask builds a fresh one.
     */
    private ScheduledExecutorService worker = null;

    /**
     * Records whether playback was running when audio focus was lost, so that a later focus gain
     * restarts it.
     */
    private boolean run_after_gain = false;
    /**
     * Cached from preferences so that the first-play mark and log happen at most once per service
     * instance.
     */
    private boolean isFirstRadioPlay;

    @Override
    public void onStateChanged(AbstractPlayer.State state) {
        // Publishes every player state change to the shared static field that PlayerReceiver
        // reads.
        RadioFragment.state = state;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Настройки
        station = StationUtil.getRadio(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the service enters the foreground at once with a plain
        // placeholder notification, before the player is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showSimpleNotification(getString(R.string.app_name), "---");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The lock is not reference counted, so one release undoes any number of acquires;
        // wifiLockToggle also checks isHeld before acting.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
            wifiLock.setReferenceCounted(false);
        }
        registerPlayerReceiver();
        initPlayer();

        isFirstRadioPlay = PreferencesUtil.isFirstRadioPlay(getBaseContext());
    }

    /**
     * Показать простое уведомление и перевести сервис в foreground
     */
    private void showSimpleNotification(String title, String text) {
        // On O and later, getNotificationChannelId also creates the channel before the builder
        // uses its ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId());
        builder.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);

        // Reuses NOTIFICATION_ID, so the loading and player notifications shown later replace this
        // one.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Зарегистрировать приемник
     */
    private void registerPlayerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The headset plug action is added only on Lollipop and later; the noisy and network
        // actions are always registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        }
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Иницилизция плеера
     */
    private void initPlayer() {
        // Each call makes a new player and replaces mPlayer. Listeners are attached after init so
        // that every new instance reports back to this service.
        mPlayer = PlayerFactory.make(getApplicationContext());
        mPlayer.init();

        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnStateChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // An intent with no action, or an action not listed here, is ignored.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                //Обработчик воспроизведения
                case "ru.aldenix.radio.PLAY":
                    prepareRadio();
                    break;
                //Обработчик паузы
                case "ru.aldenix.radio.PAUSE":
                    pauseRadio(true);
                    break;
                // Stopping first means a fresh executor gets the task, rather than a second
                // periodic task being added to the running one.
                case "ru.aldenix.radio.RECEIVER_SONG_INFO":
                    stopGetCurrentSong();
                    getCurrentSongTask();
                    break;
                //Обработчик закрытия сервиса
                case "ru.aldenix.radio.CLOSE_SERVICE":
                    stopSelf();
                    break;
            }
        }

        // Tells the system not to recreate the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    private void prepareRadio() {
        // Without a station, the service reports an error through a PAUSE broadcast and stops
        // itself.
        if (station == null) {
            sendBroadcast("ru.aldenix.radio.PAUSE", getString(R.string.error, 1353487));
            stopSelf();
        } else {
            // PLAY acts as a toggle: paused resumes and started pauses. Any other state prepares
            // the stream from scratch.
            if (mPlayer.isState(AbstractPlayer.State.PAUSED)) {
                playRadio();
            } else if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                pauseRadio(true);
            } else {
                if (mPlayer.isState(AbstractPlayer.State.IDLE)) {
                    initPlayer();
                } else if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                    stopRadio();
                }
                try {
                    // Reset comes before setDataSource. prepareAsync returns at once, and the
                    // outcome arrives later through onPrepared or onError.
                    mPlayer.reset();
                    String link = getLink(station);
                    mPlayer.setDataSource(Uri.parse(link));
                    mPlayer.prepareAsync();
                    // Shows the station name while loading; clearing lastSong keeps a stale title
                    // out of the next player notification.
                    showSimpleNotification(getString(R.string.loading), station.getName());
                    sendBroadcast("ru.aldenix.radio.RECEIVER_PREPARING", null);
                    lastSong = "---";
                } catch (Exception e) {
                    AnalyticUtil.logException(e);
                    sendBroadcast("ru.aldenix.radio.PAUSE", getString(R.string.error, 21354321));
                    stopSelf();
                }
            }
        }
    }

    /**
     * Получить ссылку на поток с учетом выбранного качества
     */
    private String getLink(Station station) {
        // Falls back to the base link unless the chosen quality has a non-empty link. For example,
        // "high" with an empty high link gives the base link, while "low" with an empty low link
        // and a set medium link gives the medium link. An unset or unknown preference always gives
        // the base link.
        String link = station.getLink();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String quality = pref.getString("play_quality", "");

        if ("high".equals(quality) && !TextUtils.isEmpty(station.getHighLink())) {
            link = station.getHighLink();
        } else if ("medium".equals(quality) && !TextUtils.isEmpty(station.getMediumLink())) {
            link = station.getMediumLink();
        } else if ("low".equals(quality)) {
            if (!TextUtils.isEmpty(station.getLowLink())) {
                link = station.getLowLink();
            } else if (!TextUtils.isEmpty(station.getMediumLink())) {
                link = station.getMediumLink();
            }
        }
        return link;
    }

    /**
     * Метод воспроизведения потока
     */
    private void playRadio() {
        //Запрашиваем аудио-фокус
        int request = audioManager.requestAudioFocus(PlayService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        //Если нам дали фокус
        if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Начинаем воспроизведение потока
            mPlayer.play();

            // Null when no station is set; in that case the service does not re-enter the
            // foreground here.
            Notification notification = getOrUpdateNotification();
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }

            //Обрабатываем WiFi Lock
            wifiLockToggle(true);

            //Отправляем broadcast о том, что воспроизведение началось
            sendBroadcast("ru.aldenix.radio.STARTED", null);
            // Starts song polling; the first poll runs immediately because the initial delay is
            // zero.
            getCurrentSongTask();

            //Первое воспроизведение: отмечаем в настройках и логируем
            if (isFirstRadioPlay) {
                // Cleared in memory and persisted before logging, so later plays in this instance
                // skip this block.
                isFirstRadioPlay = false;
                PreferencesUtil.setFirstRadioPlay(getBaseContext());
                AnalyticUtil.logFirstRadioPlay(getBaseContext(), station);
            }
        //Если аудио-фокус не дали, отправляем сообщение об этом
        } else if (request == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            // On a refused focus request, the prepared player is not started and the UI gets an
            // error message.
            sendBroadcast("ru.aldenix.radio.PAUSE", getString(R.string.error_try_later));
        }
    }

    /**
     * Метод паузы потока
     * @param abandonAudioFocus отказаться от аудио-фокуса
     */
    private void pauseRadio(boolean abandonAudioFocus) {
        // Does nothing unless the player is actually playing, so calling it while preparing sends
        // no broadcast and changes neither the lock nor polling.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            if (abandonAudioFocus) {
                // Focus-loss pauses pass false and keep this listener registered, so a later focus
                // gain can resume; user pauses pass true.
                audioManager.abandonAudioFocus(this);
            }
            // The return value is ignored; the call re-posts the notification so it shows the Play
            // button.
            getOrUpdateNotification();

            sendBroadcast("ru.aldenix.radio.PAUSE", null);

            // The Wi-Fi lock and song polling are held only while playing.
            wifiLockToggle(false);
            stopGetCurrentSong();
        }
    }

    private void stopRadio() {
        mPlayer.stop();
    }

    /**
     * Создать или обновить уведомление плеера
     * @return уведомление или null, если станция не выбрана
     */
    private Notification getOrUpdateNotification() {
        // Synchronized because it is called both from the main thread and from the polling thread
        // through setCurrentSong.
        synchronized (this) {
            if (station != null) {
                //Интент для возвращения на главный экран при нажатии на Notification
                Intent intent = new Intent(this, MainActivity.class);

                int pendingFlags;
                // FLAG_IMMUTABLE is added only on Android M and later, where it exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                // Each PendingIntent uses its own request code: 99 for the activity, and 2, 3 and
                // 4 for the pause, play and close service actions.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        this.getApplicationContext(),
                        99,
                        intent,
                        pendingFlags);

                //Создаем ноитфикацию
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId());
                //Устанавливаем надпись при оповещении
                builder.setTicker(station.getName());
                //Устанавливаем контент ноитфикации
                builder.setContentTitle(lastSong);
                // The current song is the title and the station name is the body text.
                builder.setContentText(station.getName());
                //Устанавливаем интент для возвращения на главный экран при нажатии на Notification
                builder.setContentIntent(resultPendingIntent);
                //Закрывать уведомление при нажатии на него
                builder.setAutoCancel(true);
                //Устанавливаем приоритет
                builder.setPriority(Notification.PRIORITY_HIGH);
                //Устанавливаем постоянное уведомление
                builder.setOngoing(true);

                //Если воспроизведение идет, показываем кнопку "Пауза", в противном случае кнопку "Воспроизведение"
                if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                    //Интент для паузы радио, при нажатии на кнопку паузы на Notification
                    Intent pauseIntent = new Intent(this, PlayService.class);
                    // Pressing the button sends PAUSE back to onStartCommand.
                    pauseIntent.setAction("ru.aldenix.radio.PAUSE");

                    int intentFlags;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    } else {
                        intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                    }

                    PendingIntent pPauseIntent = PendingIntent.getService(getApplicationContext(), 2, pauseIntent, intentFlags);
                    builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), pPauseIntent);
                    builder.setSmallIcon(android.R.drawable.ic_media_play);
                } else {
                    //Интент для воспроизведения радио, при нажатии на кнопку воспроизведения на Notification
                    Intent playIntent = new Intent(this, PlayService.class);
                    // Pressing the button sends PLAY back to onStartCommand, which toggles or
                    // prepares the stream.
                    playIntent.setAction("ru.aldenix.radio.PLAY");

                    int intentFlags;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    } else {
                        intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                    }

                    PendingIntent pPlayIntent = PendingIntent.getService(getApplicationContext(), 3, playIntent, intentFlags);
                    builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play_short), pPlayIntent);
                    builder.setSmallIcon(android.R.drawable.ic_media_pause);
                }

                //Интент для закрытия сервиса, при нажатии на кнопку закрытия на Notification
                Intent closeIntent = new Intent(this, PlayService.class);
                closeIntent.setAction("ru.aldenix.radio.CLOSE_SERVICE");

                int intentFlags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                //Устанавливаем Intent для закрытия сервиса, при нажатии на кнопку закрытия на Notification
                PendingIntent pCloseIntent = PendingIntent.getService(getApplicationContext(), 4, closeIntent, intentFlags);
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), pCloseIntent);
                // Dismissing the notification, where allowed, sends the same CLOSE_SERVICE action
                // as the Close button.
                builder.setDeleteIntent(pCloseIntent);

                Notification notification = builder.build();
                // Posting under the foreground ID updates the visible notification in place.
                notificationManager.notify(NOTIFICATION_ID, notification);

                return notification;
            }

            return null;
        }
    }

    /**
     * On O and later, creates a low-importance silent channel on each call and returns its ID.
     * Below O, or when no NotificationManager is available, it returns an empty ID.
     */
    private String getNotificationChannelId() {
        String id = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = "radio.example";
            NotificationChannel notificationChannel = new NotificationChannel(id, "Example Radio", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                id = "";
            }
        }

        return id;
    }

    @Override
    public void onPrepared(AbstractPlayer mp) {
        // The UI is told first, then playback is started, which still depends on getting audio
        // focus.
        sendBroadcast("ru.aldenix.radio.RECEIVER_PREPARED", null);
        playRadio();
    }

    @Override
    public void onError(AbstractPlayer mp) {
        // Any player error ends the service, and onDestroy then releases everything.
        sendBroadcast("ru.aldenix.radio.PAUSE", getString(R.string.error_try_later));
        stopSelf();
    }

    /**
     * Runs on the polling thread. Input that is not JSON, including null after a network error or
     * "---" when not playing, leaves lastSong as "---" and the link null. If only the link key is
     * missing, the title is kept and the link is null.
     */
    private void setCurrentSong(String currentSong) {
        lastSong = "---";
        String downloadLink = null;

        try {
            JSONObject json = new JSONObject(currentSong);
            lastSong = json.getString("last_song_name");
            downloadLink = json.getString("last_song_download_link");
        } catch (Exception e) {
            AnalyticUtil.logException(e);
            downloadLink = null;
        }

        // Updates the notification before the normalization below, so the notification shows "---"
        // for an unknown song.
        getOrUpdateNotification();

        // The broadcast gets an empty string rather than the "---" placeholder.
        if (TextUtils.isEmpty(lastSong) || lastSong.equals("---")) {
            lastSong = "";
        }

        sendSongInfoBroadcast(lastSong, downloadLink);
    }

    private void getCurrentSongTask() {
        // Polls only for stations whose getReturnSongInfo() is 1; for any other station it stops a
        // running poller.
        if (station != null && station.getReturnSongInfo() == 1) {
            if (worker == null) {
                worker = Executors.newSingleThreadScheduledExecutor();
            }

            if (songChecker == null) {
                songChecker = () -> setCurrentSong(getCurrentSong());
            }

            int checkInterval;
            try {
                // Defaults to 15 seconds when the preference is unset.
                checkInterval = preferences.getInt("song_info_get_interval", 15);
            } catch (NumberFormatException e) {
                checkInterval = 15;
            }

            // Clamped to between 7 and 300 seconds; for example, 5 becomes 7 and 600 becomes 300.
            if (checkInterval < 7) {
                checkInterval = 7;
            } else if (checkInterval > 300) {
                checkInterval = 300;
            }
            // Runs at once and then every checkInterval seconds. If an exception escapes the task,
            // later runs are suppressed.
            worker.scheduleAtFixedRate(songChecker, 0, checkInterval, TimeUnit.SECONDS);
        } else {
            stopGetCurrentSong();
        }
    }

    private void stopGetCurrentSong() {
        // No-op when polling is not running.
        if (worker == null) {
            return;
        }

        if (!worker.isShutdown()) {
            // A periodic task is not rescheduled after shutdown, though a fetch already in
            // progress can still finish.
            worker.shutdown();
        }

        worker = null;
    }

    /**
     * Метод получения json с информацией о песне в данный момент
     * @return json, null при ошибке или "---", если радио не играет
     */
    private String getCurrentSong() {
        // The player state is checked on the polling thread; "---" is returned when the player is
        // not started.
        if (station != null && mPlayer.isState(AbstractPlayer.State.STARTED)) {
            try {
                // Song info is requested per station by inserting the station ID into the path.
                String url = "http://radio.example/api/station/" + station.getId() + "/air-info";

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                // Both the read and connect timeouts are 15 seconds, so a stalled request holds
                // the single polling thread for at most that long per phase.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.addRequestProperty("Referer", "radio.example");

                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String read;
                StringBuilder response = new StringBuilder();

                while ((read = br.readLine()) != null) {
                    // Lines are joined with carriage returns, which the JSON parser treats as
                    // whitespace.
                    response.append(read).append('\r');
                }

                br.close();
                return response.toString();
            } catch (Exception e) {
                // Any network or read failure yields null, which setCurrentSong treats as unknown.
                return null;
            }
        } else {
            return "---";
        }
    }

    /**
     * Отправить информацию о песне
     */
    private void sendSongInfoBroadcast(String songName, String downloadLink) {
        // Sent only inside the app through LocalBroadcastManager; the link extra may be null.
        Intent intent = new Intent("ru.aldenix.radio.RECEIVER_SONG_INFO");
        intent.putExtra("song_name", songName);
        intent.putExtra("song_download_link", downloadLink);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Метод отправки широковещательного сообщения
     *
     * @param message   Действие Intent
     * @param extra     Текст сообщения
     */
    private void sendBroadcast(String message, String extra) {
        // The message becomes the intent action, and the msg extra carries the text, which is null
        // when there is none.
        Intent intent = new Intent(message);

        intent.putExtra("msg", extra);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only if playback was running when focus was lost, then restores full
                // volume after any ducking.
                if (run_after_gain) {
                    playRadio();
                }
                if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                    mPlayer.setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Records whether playback was running, then pauses while keeping the focus
                // listener registered.
                run_after_gain = mPlayer.isState(AbstractPlayer.State.STARTED);
                pauseRadio(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducks to half volume instead of pausing.
                if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                    mPlayer.setVolume(0.5f);
                }
                break;
        }
    }

    /**
     * Захват или освобождение Wi-Fi блокировки
     * @param lock true - захватить, false - освободить
     */
    private void wifiLockToggle(boolean lock) {
        //Если блокировка не создана, выходим
        if (wifiLock == null) {
            return;
        }
        //Если включить
        try {
            if (lock) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }

            if (!lock) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Освобождаем все ресурсы при завершении сервиса
     */
    @Override
    public void onDestroy() {
        // The player is stopped only while playing, but it is always released.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();

        // Tells the UI that playback has ended.
        sendBroadcast("ru.aldenix.radio.PAUSE", null);
        audioManager.abandonAudioFocus(this);
        wifiLockToggle(false);
        // Nulling the lock makes any later wifiLockToggle return at once.
        wifiLock = null;

        // Matches the registration made in onCreate.
        unregisterReceiver(receiver);

        stopGetCurrentSong();

        // Passing true also removes the notification.
        stopForeground(true);

        // The superclass runs last, after all resources are released.
        super.onDestroy();
    }
}
