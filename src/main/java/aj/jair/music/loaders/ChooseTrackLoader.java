/*
 * Loads every track that MediaStore flags as music from the external media table into Song objects
 * on a background thread, including each track's duration. Rows come in the song order
 * SortingUtils gives for this context. The list is cached in mSongs, and onStartLoading redelivers
 * it. A reload happens when nothing is cached, a content change was recorded, or the configuration
 * changed. This loader registers no content observer and has no onReset override.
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
 * This is loader responsible for getting songs in background.
 *
 */
public class ChooseTrackLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = "ChooseTrackLoader";
    ArrayList<Song> mSongs;
    /**
     * Holds the configuration from the previous start. A change reported by applyNewConfig forces
     * a reload.
     */
    final ConfigChanges mConfigChanges = new ConfigChanges();

    /**
     * Constructor of <code>ChooseTrackLoader</code>
     *
     * @param context of caller
     */
    public ChooseTrackLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // A local cursor, so each load opens and closes its own.
        Cursor mMusicCursor = null;
        // Keeps only rows whose IS_MUSIC flag is non-zero, so other audio in the media table is
        // left out.
        final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        final String[] projection = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DURATION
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
                // On an empty cursor isAfterLast is true right after moveToFirst, so the result is
                // an empty list.
                while (!mMusicCursor.isAfterLast()) {
                    Song song = new Song();
                    song.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Media.TITLE)));
                    song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Media.ALBUM)));
                    song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Media.ARTIST)));
                    song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndex
                            (MediaStore.Audio.Media.DATA)));
                    // _ID and ALBUM_ID are read with getInt here, whereas SongsLoader reads them
                    // with getLong.
                    song.setSongID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media._ID)));
                    song.setAlbumID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.ALBUM_ID)));
                    // MediaStore gives DURATION in milliseconds, so a three-minute track stores
                    // 180000.
                    song.setDuration(mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.DURATION)));
                    song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore
                            .Audio.Media.YEAR)));
                    songs.add(song);
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // The error is printed and also logged at debug level. The list held so far is still
            // stored and returned.
            ex.printStackTrace();
            Log.d(TAG, "Problems loading songs " + ex.getMessage());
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
            // Cached tracks are delivered before any reload decision.
            deliverResult(mSongs);
        }
        final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // Without an observer, only a configuration change, an empty cache, or a change recorded
        // by some caller leads to a reload.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }
    }
}
