/*
 * Loads every audio row in the device's external media store whose album id equals the one given
 * at construction, turning each row into a Song with title, album, album id, artist, file path,
 * song id, year, track number and duration. loadInBackground runs the query off the main thread
 * and caches the list in mSongs. onStartLoading hands that cached list back at once, and starts a
 * fresh load only when content was flagged changed, nothing is cached yet, or ConfigChanges
 * reports a new configuration. deliverResult drops results that arrive while the loader is
 * stopped, but they stay cached for the next start.
 */
package aj.jair.music.loaders.inner;

import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

public class AlbumSongsLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = AlbumSongsLoader.class.getSimpleName();

    /**
     * Fixed for the loader's lifetime, so showing a different album needs a new loader.
     */
    private final long albumId;
    /**
     * Last list built by loadInBackground; null until a query has returned a cursor, and read by
     * onStartLoading both to redeliver and to decide whether to reload.
     */
    ArrayList<Song> mSongs;
    final ConfigChanges mConfigChanges = new ConfigChanges();

    public AlbumSongsLoader(Context context, long albumId) {
        super(context);
        this.albumId = albumId;
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // The id is a long, so it is concatenated straight into the selection with no selection
        // arguments; for albumId 42 this gives album_id = 42.
        String mSelection = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;
        String[] projection = {
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID};

        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor mMusicCursor = null;
        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            // If the resolver returns null, songs keeps the previous mSongs (null on a first
            // load), so the earlier result is stored and returned again.
            mMusicCursor = getContext().getContentResolver().query(media, projection, mSelection, null, MediaStore.Audio.Media.TRACK + " COLLATE LOCALIZED ASC");
            if (mMusicCursor != null) {
                songs = new ArrayList<>();
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs and an empty list is kept.
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    Song mSong = new Song();
                    mSong.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                    mSong.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                    mSong.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                    mSong.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    mSong.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                    mSong.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                    mSong.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
                    mSong.setSongNumber(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)));
                    mSong.setDuration(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                    songs.add(mSong);
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // A failure here, such as a column missing for getColumnIndexOrThrow, is only printed;
            // the method still stores and returns songs, holding the rows added before the
            // failure, or the previous list if the query itself threw.
            ex.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both the normal and the failing path.
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        mSongs = songs;
        return mSongs;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // A result arriving while stopped is dropped here, but loadInBackground has already stored
        // it in mSongs, so the next onStartLoading delivers it.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Redelivering the cache first shows the old list at once, even when a reload follows
        // below.
        if (mSongs != null) {
            deliverResult(mSongs);
        }
        // Evaluated on every start, before the condition, so short-circuiting in the test below
        // can never skip giving ConfigChanges the current resources.
        boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // takeContentChanged also clears the changed flag, so one recorded change leads to one
        // reload.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }
    }
}
