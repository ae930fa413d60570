/*
 * Static helpers used across the app: persisted interval counters, toasts, preference access,
 * rating and sharing flows, clipboard, service start and stop, web searches and song downloads.
 * Most state lives in the default shared preferences returned by getShare, which also hold the ads
 * flag used by AdsUtil. downloadFile ties several pieces together: it builds a cleaned file name
 * under getFilesDir and queues the download with the system DownloadManager. It then may show an
 * interstitial through AdsUtil and logs an analytics event.
 */
package ru.aldenix.radio.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.net.URLConnection;

import ru.aldenix.radio.Constants;
import ru.aldenix.radio.R;
import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.model.Song;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.service.PlayService;

public class MainUtil {

    public static final String PREF_FIRST_RUN_TIME = "first_run_time";
    public static final String PREF_RATED = "rated";
    public static final String PREF_SHARED = "shared";

    /**
     * Counter names for intervalCounter; paired with a count N, a name fires once every N calls,
     * e.g. COUNTER_ADS_SONG_DOWNLOAD with 3 fires on every third download.
     */
    public static final String COUNTER_RATE_US = "rate_us";
    public static final String COUNTER_SHARE_US = "share_us";
    public static final String COUNTER_ADS_SONG_DOWNLOAD = "ads_song_download";
    public static final String COUNTER_ADS_SONG_PLAY = "ads_song_play";
    public static final String COUNTER_ADS_MAIN = "ads_main";
    public static final String COUNTER_DISABLE_ADS_PROMPT = "disable_ads_prompt";

    public static final int COUNTER_DISABLE_ADS_PROMPT_COUNT = 500;
    public static final int COUNTER_ADS_MAIN_COUNT = 40;
    public static final int COUNTER_ADS_SONG_PLAY_COUNT = 5;
    public static final int COUNTER_ADS_SONG_DOWNLOAD_COUNT = 3;
    public static final int COUNTER_RATE_US_COUNT = 35;
    public static final int COUNTER_SHARE_US_COUNT = 200;

    /**
     * The stored value starts at 1 and grows by one per call; when it reaches targetValue the call
     * returns true and resets it to 1. With targetValue 3 the calls return false, false, true,
     * false, false, true; a targetValue of 1 or less returns true every time.
     */
    public static boolean intervalCounter(Context ctx, String counterName, int targetValue) {
        final String keyName = "random_counter_" + counterName;
        int curr = getShare(ctx).getInt(keyName, 1);

        if (curr >= targetValue) {
            getShare(ctx).edit().putInt(keyName, 1).apply();
            return true;
        }

        getShare(ctx).edit().putInt(keyName, curr + 1).apply();

        return false;
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if (connectivityManager == null) return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting also counts as online.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }

    public static void showToast(final Context ctx, String msg, boolean isLong) {
        if (ctx == null) return;
        // Built on the application context, so the toast does not depend on a possibly finishing
        // activity.
        Toast toast = Toast.makeText(ctx.getApplicationContext(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Resource id variant; unlike the string one, it builds the toast on the given context itself.
     */
    public static void showToast(final Context ctx, int msgId, boolean isLong) {
        if (ctx == null) return;
        Toast.makeText(ctx, ctx.getString(msgId), isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static SharedPreferences getShare(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void rateUs(Activity activity) {
        // The in-app review flow is used from API 21 on; older devices get the plain dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            inAppRate(activity);
        else
            rateUsDialog(activity);

    }

    /**
     * Any failure falls back to rateUsDialog, whether in creating the manager, requesting review
     * info or launching the flow. A successful flow leaves PREF_RATED unset.
     */
    public static void inAppRate(Activity activity) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> {
                        if (!flowTask.isSuccessful()) {
                            rateUsDialog(activity);
                        }
                    });
                } else {
                    rateUsDialog(activity);
                }
            });
        } catch (Exception e) {
            rateUsDialog(activity);
        }
    }

    public static void rateUsDialog(Activity activity) {
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_us);
        builder.setMessage(R.string.rate_us_msg);
        builder.setPositiveButton(R.string.rate, (dialog, which) -> {
            appStoreRate(activity);
            // PREF_RATED is stored only when the user taps rate, right after the store page is
            // opened.
            getShare(activity).edit().putBoolean(PREF_RATED, true).apply();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    public static void appStoreRate(Context ctx) {
        Uri uri = Uri.parse(getAppMarketUrl(ctx));
        // An ActivityNotFoundException from startActivity is not caught here and reaches the
        // caller.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static String getAppMarketUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static void email(Context context, String emailTo, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // Any exception from starting the chooser is caught and reported with a toast instead.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.write_us)));
        } catch (Exception e) {
            showToast(context, "У вас нет ни одного приложения для отправки e-mail", true);
        }
    }

    public static void shareData(final Context context, final String title, final String shareData) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, shareData);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_us)));
    }

    public static void shareFile(final Context context, File file) {
        if (context == null) return;
        // A file URI is kept only below API 24; from API 24 on, the FileProvider authority
        // supplies a content URI. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open it.
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context,
                    "ru.aldenix.radio.dagestan.provider", file);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type is guessed from the file extension and is null when the extension is
        // unknown.
        shareIntent.setType(URLConnection.guessContentTypeFromName(file.getName()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(shareIntent);
    }

    public static void copyText(final Context context, final String title, final String text) {
        if (context == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, the copy is skipped with no message.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(title, text));
    }

    public static void stopRadio(final Context context) {
        // Returns without touching the service unless the player state reads STARTED.
        if (RadioFragment.state != AbstractPlayer.State.STARTED) return;

        stopService(context, PlayService.class);
    }

    public static void startService(Context context, Intent intent) {
        // From API 26 the service must be started as a foreground service, and it is then expected
        // to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ContextCompat.startForegroundService(context, intent);
        else
            context.startService(intent);
    }

    public static void stopService(Context context, Class<PlayService> service) {
        if (context != null)
            context.stopService(new Intent(context, service));
    }

    public static void searchOnYoutube(final Context context, final String query) {
        if (context == null) return;

        AnalyticUtil.searchEvent(context, "youtube", query);

        // The query is URL-encoded, so spaces and symbols survive in the search parameter.
        Uri webpage = Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        context.startActivity(intent);
    }

    public static void searchOnYandexMusic(final Context context, final String query) {
        if (context == null) return;

        AnalyticUtil.searchEvent(context, "yandex_music", query);

        Uri webpage = Uri.parse("https://music.yandex.ru/search?text=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        context.startActivity(intent);
    }

    public static void searchOnGooglePlayMusic(final Context context, final String query) {
        if (context == null) return;

        AnalyticUtil.searchEvent(context, "google_play_music", query);

        Uri webpage = Uri.parse("https://play.google.com/music/listen#/sr/" + query);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        context.startActivity(intent);
    }

    public static boolean isFirstRun() {
        // True during the first minute after Constants.FIRST_RUN_TIME, e.g. 30000 ms later gives
        // FIRST_RUN_TIME + 60000 > now.
        return Constants.FIRST_RUN_TIME + 60 * 1000 > System.currentTimeMillis();
    }

    public static void downloadFile(Context context, Song song) {
        String songName = song.getFullName();
        String songLink = song.getUrl();

        final String downFilePath = getFilesDir(context);
        File dir = new File(downFilePath);

        // Fails only when the directory is missing and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            showToast(context, context.getString(R.string.error, 45323452), false);
            return;
        }

        String cleanSongName = songName.replaceAll("([_(])?(http://|www\\.)?[a-zа-я_-]+\\.(com|ru|net|org|рф|az|su)\\)?", "");
        // Then drops every character except Latin and Cyrillic letters, digits, space and _ ) . (
        // -.
        cleanSongName = cleanSongName.replaceAll("[^a-zA-Z0-9А-Яа-я_).( -]", "");
        // Only spaces are escaped in the link before it is parsed.
        songLink = songLink.replaceAll(" ", "%20");
        // A fixed suffix ending in .mp3 is appended, so the saved name always has that extension.
        songName = cleanSongName + "_.stream-portal.example].mp3";

        // getFilesDir ends with a separator, so plain concatenation yields a path inside the Radio
        // folder.
        File file = new File(downFilePath.concat(songName));

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            showToast(context, context.getString(R.string.error, 54623432), false);
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(songLink));
        request.setDescription("http://stream-portal.example");
        request.setTitle(songName);
        // The notification is shown while downloading and stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        request.setDestinationUri(Uri.fromFile(file));
        try {
            // Any exception from enqueue is shown as an error toast and reported to Crashlytics.
            downloadManager.enqueue(request);
            showToast(context, R.string.download_started, true);
        } catch (Exception e) {
            showToast(context, context.getString(R.string.error, 321312), true);
            AnalyticUtil.logException(e);
        }

        // Runs after the try block, so the download ad counter advances even when queueing failed.
        AdsUtil.showRandomIntersAds(context, COUNTER_ADS_SONG_DOWNLOAD,COUNTER_ADS_SONG_DOWNLOAD_COUNT);

        AnalyticUtil.selectContentEvent(context, "Музыка","Загрузка",
                cleanSongName, songLink);
    }

    /**
     * Turns a file name into a display title by dropping bracketed parts, everything from the
     * first dot, and underscores: 'Artist_-_Song[site].mp3' becomes 'Artist - Song'. A result
     * shorter than 6 characters gets a '---' prefix, e.g. 'ab.mp3' becomes '---ab'.
     */
    public static String cleanFilename(String str) {
        str = str.replaceAll("\\[.*?]", "");
        str = str.replaceAll("\\..*$", "");
        str = str.replace("_", " ");
        str = str.trim();
        return str.length() < 6 ? "---" + str : str;
    }

    public static String getFilesDir(Context context) {
        File externalDir;
        // From API 29 the app-specific Music folder is used; older devices, or a null context, use
        // the shared public Music folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null)
            externalDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        else
            externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        // The path always ends with a separator, which downloadFile relies on when appending the
        // file name.
        return externalDir.getAbsolutePath() + File.separator + "Radio" + File.separator;
    }

}
