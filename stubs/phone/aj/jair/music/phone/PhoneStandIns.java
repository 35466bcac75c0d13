package aj.jair.music.phone;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * Puts on Robolectric the phone's parts that it lacks, for one folder of audio files: the
 * MediaStore stand-in (MediaStoreProvider, authority "media") filled from the folder, media info
 * for Robolectric's MediaPlayer shadow so that each file plays for its own duration (keyed by the
 * path, which the app's player passes to setDataSource), and the storage permissions granted.
 * Call install(folder) in a Robolectric test or runner before the app starts.
 */
public class PhoneStandIns {
    /** A small folder of tagged audio files (relative to the project's base directory). */
    public static final File SAMPLE_MUSIC = new File("stubs/phone/sample-music");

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
        return provider;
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
}
