/*
 * Loads every track that MediaStore flags as music from the external media table into Song objects
 * on a background thread, in the song order SortingUtils gives for this context. The list is
 * cached in mSongs. onStartLoading redelivers it at once and starts a new load when nothing is
 * cached, the configuration changed, or the observer recorded a change to the media table. The
 * observer is registered at the first start and unregistered in onReset, and the cached list
 * survives the reset.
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
 * This is loader class responsible for loading all songs in background thread
 */
public class SongsLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = "SongsLoader";

    /**
     * Last finished result, delivered at each start before any reload.
     */
    ArrayList<Song> mSongs;
    /**
     * Holds the configuration from the previous start. When applyNewConfig reports a change,
     * onStartLoading forces a reload.
     */
    final ConfigChanges mConfigChanges = new ConfigChanges();
    /**
     * Null until the first start and again after a reset, so it shows whether an observer is
     * registered.
     */
    private ForceLoadContentObserver mContentObserver;

    /**
     * Constructor of <code>SongsLoader</code>
     * @param context
     */
    public SongsLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // A local cursor, so each load opens and closes its own.
        Cursor mMusicCursor = null;
        // Only rows with a non-zero IS_MUSIC flag are returned, so other audio in the media table
        // is left out.
        final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        final String[] projection = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.YEAR
        };
        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mMusicCursor = getContext().getContentResolver().query(
                    uri,
                    projection,
                    selection,
                    null,
                    SortingUtils.SortSongs.getSortingOrder(getContext()));
            // With a null cursor, songs keeps the previous mSongs, so the old result, or null on
            // the first load, is returned.
            if (mMusicCursor != null) {
                songs = new ArrayList<>(mMusicCursor.getCount());
                mMusicCursor.moveToFirst();
                // An empty cursor makes isAfterLast true right after moveToFirst, so the result is
                // an empty list.
                while (!mMusicCursor.isAfterLast()) {
                    // Each column is found with getColumnIndex, which depends on the column being
                    // in the projection above.
                    long id = mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media._ID));
                    String title = mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.TITLE));

                    Song song = new Song();
                    song.setSongTitle(title);
                    song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.ALBUM)));
                    song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Media.ARTIST)));
                    song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.DATA)));
                    song.setSongID(id);
                    song.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.ALBUM_ID)));
                    // MediaStore gives DATE_MODIFIED in seconds since the epoch, not milliseconds.
                    song.setDateModified(mMusicCursor.getLong(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Media.DATE_MODIFIED)));
                    song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.YEAR)));

                    songs.add(song);
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // The error is printed and also logged at debug level. The list held so far is still
            // stored and returned below.
            ex.printStackTrace();
            Log.d(TAG, "Problems loading all songs " + ex.getMessage());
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
        // Results that arrive while stopped are dropped, and the next start redelivers them from
        // mSongs.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mSongs != null) {
            // Cached songs are delivered first, so the UI fills at once even when a reload
            // follows.
            deliverResult(mSongs);
        }
        if (mContentObserver == null) {
            mContentObserver = new ForceLoadContentObserver();
            // Passing true for descendants means a change under any track URI below the media URI
            // also triggers the observer.
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.
                            EXTERNAL_CONTENT_URI,
                    true,
                    mContentObserver);
        }
        final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // takeContentChanged clears the flag the observer set while stopped, so one change causes
        // one reload.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        // Unregistering and nulling the observer lets the next start register a fresh one. mSongs
        // is kept.
        super.onReset();
        onStopLoading();
        if (mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
