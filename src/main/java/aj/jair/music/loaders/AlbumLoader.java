/*
 * Loads one entry per album from the external MediaStore albums table into Song objects on a
 * background thread. loadInBackground builds the list and caches it in mSongs. onStartLoading
 * hands that cache straight back, and it starts a new load only when nothing is cached, the
 * observer recorded a change, or the configuration changed. The content observer is registered at
 * the first start and unregistered in onReset, so a start after a reset registers it again.
 */
package aj.jair.music.loaders;

import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;
import aj.jair.music.utils.SortingUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class is responsible for loading all albums in background thread
 */
public class AlbumLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = "AlbumLoader";

    /**
     * Last finished result. onReset does not clear it, so a start after a reset delivers it again
     * before any reload.
     */
    ArrayList<Song> mSongs;
    /**
     * Remembers the configuration from the previous start. When applyNewConfig reports that it
     * differs, onStartLoading forces a reload.
     */
    final ConfigChanges mConfigChanges = new ConfigChanges();
    private Cursor mMusicCursor;
    /**
     * Null until the first start and again after a reset, so it also tells onStartLoading whether
     * an observer is already registered.
     */
    private ForceLoadContentObserver mContentObserver;

    /**
     * Constructor of <code>AlbumLoader</code>
     * @param context
     */
    public AlbumLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        String[] projection = new String[]{
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.LAST_YEAR
        };
        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            // There is no selection, so every album row is returned, already in the order
            // SortingUtils gives for this context. The list is not sorted again here.
            mMusicCursor = getContext().getContentResolver().query(uri,
                    projection,
                    null,
                    null,
                    SortingUtils.SortAlbums.getSortingOrder(getContext()));

            // With a null cursor, songs still holds the previous mSongs, so the old result, or
            // null on the first load, is stored and returned.
            if (mMusicCursor != null) {
                songs = new ArrayList<>(mMusicCursor.getCount());
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and an empty list results.
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    Song song = new Song();
                    song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Albums.ALBUM)));
                    song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Albums.ARTIST)));
                    song.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Albums._ID)));
                    song.setSongNumber(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Albums.NUMBER_OF_SONGS)));
                    // LAST_YEAR is stored as the song year, so an album whose tracks span several
                    // years shows the latest one.
                    song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Albums.LAST_YEAR)));

                    songs.add(song);
                    mMusicCursor.moveToNext();
                }

            }
        } catch (Exception ex) {
            // The error is logged and then dropped. Whatever songs holds at this point is still
            // stored and returned below.
            Log.d(TAG, "Problem loading albums = " + ex.getMessage());
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }

        mSongs = songs;
        return mSongs;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // Results that arrive while the loader is stopped are dropped. The next start redelivers
        // them from mSongs instead.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mSongs != null) {
            // Cached data goes out first, so the UI fills at once even when a reload follows.
            deliverResult(mSongs);
        }
        if (mContentObserver == null) {
            mContentObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Albums
                            .EXTERNAL_CONTENT_URI,
                    true,
                    mContentObserver);
        }
        final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // takeContentChanged also clears the flag the observer set while the loader was stopped,
        // so one change causes one reload.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        // Unregistering and nulling the observer lets the next start register a fresh one.
        super.onReset();
        onStopLoading();
        if (mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
