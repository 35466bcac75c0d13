package aj.jair.music.utils;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.activity.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import com.afollestad.materialdialogs.MaterialDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Static helpers: API level checks, time and size formatting, the running playback service, and
 * a few app-wide actions and dialogs.
 */
public class Utilities {

    /**
     * Launcher icon of each activity-alias, in the ids dialog/IconChooser uses.
     */
    private static final int[] JAIR_ICONS = {R.drawable.ic_launcher, R.drawable.ic_launcher_bc,
            R.drawable.ic_launcher_by, R.drawable.ic_launcher_po, R.drawable.ic_launcher_ro};

    /**
     * Set by MusicPlaybackService in onCreate and cleared in onDestroy.
     */
    private static WeakReference<MusicPlaybackService> sMusicService = new WeakReference<>(null);

    public static void setMusicService(MusicPlaybackService service) {
        sMusicService = new WeakReference<>(service);
    }

    public static WeakReference<MusicPlaybackService> getMusicService() {
        return sMusicService;
    }

    /**
     * The running service, or null when none runs.
     */
    public static MusicPlaybackService getMusicService(Context context) {
        return sMusicService.get();
    }

    public static boolean hasJellyBeanApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKatApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipopApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallowApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Position as a percentage of the duration, 0 to 100.
     */
    public static int getProgress(long currentDuration, long totalDuration) {
        return (int) ((double) currentDuration / totalDuration * 100);
    }

    /**
     * The position in ms that a percentage of the duration stands for.
     */
    public static int progressToTimer(int progress, int totalDuration) {
        return (int) ((double) progress / 100 * totalDuration);
    }

    public static long getMillis(int hours, int minutes, int seconds) {
        return ((hours * 60L + minutes) * 60 + seconds) * 1000;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Where the cover fetched for an album is written.
     */
    public static File getAlbumCoverFile(long albumId) {
        File covers = new File(Environment.getExternalStorageDirectory(), "Jair/covers");
        covers.mkdirs();
        return new File(covers, albumId + ".png");
    }

    /**
     * The text of an HTML fragment: line breaks become new lines, tags go and entities are
     * decoded.
     */
    public static String stripHtml(String html) {
        String text = Jsoup.clean(html.replaceAll("\\s*<br\\s*/?>\\s*", "\n"), "", Safelist.none(),
                new Document.OutputSettings().prettyPrint(false));
        return Parser.unescapeEntities(text, false).trim();
    }

    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0 B";
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * The launcher icon of the alias with that IconChooser id.
     */
    public static Bitmap getJairIcon(Context context, int index) {
        return BitmapFactory.decodeResource(context.getResources(), JAIR_ICONS[index]);
    }

    /**
     * Opens the app, or its store page when it is not installed.
     */
    public static void launchAnotherApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts Main again in a new task, so every screen is rebuilt with the saved theme. With
     * killProcess the old process ends as well.
     */
    public static void restartJair(Context context, boolean killProcess) {
        Intent intent = new Intent(context, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (killProcess)
            Process.killProcess(Process.myPid());
    }

    public static MaterialDialog createOpenSourceDialog(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.openSourceLicenses)
                .content(R.string.openSourceLicensesContent)
                .positiveText(android.R.string.ok)
                .build();
    }

    public static MaterialDialog showTranslatorCreditDialog(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.translators)
                .content(R.string.translatorsContent)
                .positiveText(android.R.string.ok)
                .build();
    }

    /**
     * Hidden-string accessor; the strings are not part of this build, so it gives null.
     */
    public static String j(int index) {
        return null;
    }
}
