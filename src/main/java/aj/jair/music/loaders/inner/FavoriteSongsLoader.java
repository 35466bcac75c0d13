/*
 * Builds the list of favorite songs by querying every music row in the external media store,
 * sorted by title, and keeping only rows whose _ID MusicUtils.isFavorite confirms against the
 * FavoritesStore instance. Each kept row becomes a Song with title, album, album id, artist, path,
 * song id and year. The list is cached in mSongs and redelivered on each start; a reload runs when
 * a content change is flagged, nothing is cached, or a configuration change is reported. A
 * ForceLoadContentObserver on the whole external audio table, registered at the first start and
 * removed in onReset, flags those content changes.
 */
package aj.jair.music.loaders.inner;

import aj.jair.music.database.FavoritesStore;
import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;
import aj.jair.music.utils.MusicUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

public class FavoriteSongsLoader extends AsyncTaskLoader<ArrayList<Song>>{
    private static final String TAG = FavoriteSongsLoader.class.getSimpleName();

    ArrayList<Song> mSongs;
    final ConfigChanges mConfigChanges = new ConfigChanges();
    private ForceLoadContentObserver mContentObserver;

    public FavoriteSongsLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // Fetched once per load and passed to every isFavorite check in the loop.
        FavoritesStore mFavoriteStore = FavoritesStore.getInstance(getContext());
        Cursor mMusicCursor = null;
        // Rows with IS_MUSIC equal to 0 are left out by the query, before any favorite check.
        String mSelection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Sorting by title here fixes the order of the favorites list, since filtering keeps
            // the cursor's order.
            mMusicCursor = getContext().getContentResolver().query(media, projection, mSelection, null, MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
            if (mMusicCursor != null) {
                songs = new ArrayList<>();
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    // Every music row is read and tested, so the work of a load grows with the
                    // whole library rather than with the number of favorites.
                    if (MusicUtils.isFavorite(mFavoriteStore, mMusicCursor.getLong(
                            mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)))) {
                        Song mSong = new Song();
                        mSong.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                        mSong.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                        mSong.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                        mSong.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                        mSong.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                        mSong.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                        mSong.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
                        songs.add(mSong);
                    }
                    // Advancing outside the if moves past non-favorite rows as well; inside it,
                    // the loop would stop on the first row that is not a favorite.
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // Only printed; the favorites collected before the failure, or the previous list if
            // the query threw, are still stored.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        // Assigned only after the cursor is exhausted, so a start during a load redelivers the
        // previous complete list.
        mSongs = songs;
        return mSongs;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // A dropped result stays in mSongs and is delivered at the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mSongs != null) {
            deliverResult(mSongs);
        }
        if (mContentObserver == null) {
            mContentObserver = new ForceLoadContentObserver();
            // Watching the whole external audio table means a change to any song, favorite or not,
            // triggers a reload; changes kept only in FavoritesStore do not reach this observer.
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        }
        boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // takeContentChanged returns and clears the flag set by the observer while the loader was
        // stopped.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }

    }

    @Override
    protected void onReset() {
        super.onReset();
        // mSongs survives reset, so a later start redelivers it before deciding on a reload.
        onStopLoading();
        if (mContentObserver != null) {
            // Unregistering keeps a reset loader from receiving further change notifications.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
