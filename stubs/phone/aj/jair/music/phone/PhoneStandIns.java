package aj.jair.music.phone;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import aj.jair.music.MusicPlaybackService;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;
import android.view.View;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Puts on Robolectric the phone's parts that it lacks, for one folder of audio files: the
 * MediaStore stand-in (MediaStoreProvider, authority "media") filled from the folder, media info
 * for Robolectric's MediaPlayer shadow so that each file plays for its own duration (keyed by the
 * path, which the app's player passes to setDataSource), the storage permissions granted, the
 * media session service (MediaSessions) for the sessions created from then on, and the phone's
 * binding of MusicPlaybackService: a MediaBrowser (PlayableActivity's MediaBrowserCompat) that
 * binds it gets the service's own binder, the service being created at that first bind (as
 * BIND_AUTO_CREATE does) or by playbackService().
 * Call install(folder) in a Robolectric test or runner before the app starts.
 * - install(folder): all of the above; returns the provider.
 * - playbackService(): the service the activities connect to (created if none is yet).
 * - settle(): runs the main looper's due work and waits (bounded) for loaders, AsyncTasks and
 *   other background work posting back to it; the fake clock does not move (use idleFor for that).
 * - frames(activity, millis): runs the clock in frames, drawing the window at each, as the screen
 *   does: Robolectric draws nothing itself, so the panel and the drawer would never slide.
 * - copyTagged(...): a tagged copy of a sample file, to make a folder of one's own songs.
 */
public class PhoneStandIns {
    /** A small folder of tagged audio files (relative to the project's base directory). */
    public static final File SAMPLE_MUSIC = new File("stubs/phone/sample-music");

    private static ServiceController<MusicPlaybackService> sService;

    public static MediaStoreProvider install(File folder) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.scan(folder);
        Cursor cursor = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
        while (cursor.moveToNext())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(0)),
                    new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0));
        cursor.close();
        sService = null;
        MediaSessions.relay(application);
        ComponentName component = new ComponentName(application, MusicPlaybackService.class);
        // The binder is the service's own, asked for when the MediaBrowser first uses it.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component), component,
                new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return ((Binder) playbackService().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)))
                                .queryLocalInterface(descriptor);
                    }
                });
        return provider;
    }

    public static MusicPlaybackService playbackService() {
        if (sService == null)
            sService = Robolectric.buildService(MusicPlaybackService.class).create();
        return sService.get();
    }

    /** Lets the app settle: until nothing is left to run for a while, at most 10 s. */
    public static void settle() throws Exception {
        // The support library's loaders run on the pool of its package-private ModernAsyncTask.
        Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            main.idle();
            Thread.sleep(20);
            boolean busy = !main.isIdle() || busy(AsyncTask.THREAD_POOL_EXECUTOR)
                    || busy((Executor) loaders.get(null));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Runs the clock for millis in frames of 16 ms, drawing the activity's window at each as the
     * phone's screen does: what moves on in computeScroll (the sliding panel, the drawer) gets there.
     */
    public static void frames(Activity activity, int millis) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int time = 0; time < millis; time += 16) {
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static boolean busy(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /**
     * Copies an audio file (e.g. one of SAMPLE_MUSIC) into a folder as TITLE.EXT, tagged anew, so a
     * test can make a folder of its own songs.
     */
    public static File copyTagged(File audio, File folder, String title, String artist, String album,
                                  String genre, String year, String track) throws Exception {
        File copy = new File(folder, title + audio.getName().substring(audio.getName().lastIndexOf('.')));
        Files.copy(audio.toPath(), copy.toPath(), REPLACE_EXISTING);
        AudioFile audioFile = AudioFileIO.read(copy);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        tag.setField(FieldKey.YEAR, year);
        tag.setField(FieldKey.TRACK, track);
        audioFile.commit();
        return copy;
    }

    /**
     * The phone decodes MediaStore images (MediaStore.Images.Media.getBitmap, which ArtFragment
     * loads the album art with); Robolectric's shadow of it gives a blank 100x100 bitmap instead.
     * Shadowing nothing puts the framework's own code back.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealImagesMedia {
    }
}
