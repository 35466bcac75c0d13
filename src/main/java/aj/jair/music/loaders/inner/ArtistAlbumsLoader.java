/*
 * Lists the albums of one artist from the media store's per-artist album table, sorted by album
 * key, storing each album as a Song whose album, artist, album id, year and song number fields
 * hold the album name, artist, album id, last year and the artist's song count on that album. The
 * list is cached in mSongs, redelivered on each start, and rebuilt when a content change is
 * flagged, nothing is cached, or a configuration change is reported. A ForceLoadContentObserver
 * registered on the artist's album URI at the first start flags content changes, and onReset
 * unregisters it.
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

public class ArtistAlbumsLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = ArtistAlbumsLoader.class.getSimpleName();
    private final long artistId;
    ArrayList<Song> mSongs;
    final ConfigChanges mConfigChanges = new ConfigChanges();
    /**
     * Created on the first start only, so repeated starts never register twice; set back to null
     * in onReset, so a start after reset registers a fresh one.
     */
    private ForceLoadContentObserver mContentObserver;

    public ArtistAlbumsLoader(Context context, long artistId) {
        super(context);
        this.artistId = artistId;
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        Cursor mAlbumCursor = null;
        String[] projection = new String[]{
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.LAST_YEAR,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST,
                MediaStore.Audio.Albums._ID
        };
        String sortOrder = MediaStore.Audio.Albums.ALBUM_KEY + " COLLATE LOCALIZED ASC";

        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            // The "external" volume plus artistId yields the album table already limited to that
            // artist, so the query needs no selection.
            Uri artistUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
            mAlbumCursor = getContext().getContentResolver().query(artistUri, projection, null, null, sortOrder);
            if (mAlbumCursor != null) {
                // Sized from getCount so the list does not have to grow as rows are added.
                songs = new ArrayList<>(mAlbumCursor.getCount());
                mAlbumCursor.moveToFirst();
                while (!mAlbumCursor.isAfterLast()) {
                    // Columns are read by their position in the projection
                    Song mSong = new Song();
                    // Index 0 is ALBUM, 1 ARTIST, 2 LAST_YEAR, 3 NUMBER_OF_SONGS_FOR_ARTIST, 4
                    // _ID; reordering the projection above changes which value lands in which
                    // field without any error.
                    mSong.setSongAlbum(mAlbumCursor.getString(0));
                    mSong.setSongArtist(mAlbumCursor.getString(1));
                    mSong.setAlbumID(mAlbumCursor.getLong(4));
                    // The song number here carries how many of this artist's songs the album
                    // holds, not a track position.
                    mSong.setSongNumber(mAlbumCursor.getInt(3));
                    mSong.setSongYear(mAlbumCursor.getInt(2));
                    songs.add(mSong);
                    mAlbumCursor.moveToNext();
                }

            }
        } catch (Exception ex) {
            // Only printed; whatever rows were added before the failure, or the previous list if
            // the query threw, are still stored and returned.
            ex.printStackTrace();
        } finally {
            if (mAlbumCursor != null) {
                mAlbumCursor.close();
            }
        }
        mSongs = songs;
        return mSongs;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // Dropped results are not lost: mSongs already holds them for the next onStartLoading.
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
            // With notifyForDescendants set to true, changes under the artist's album URI also
            // reach the observer; while started a change forces a reload, while stopped it is
            // remembered for takeContentChanged below.
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Artists.Albums.getContentUri("external", artistId), true, mContentObserver);
        }
        boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // takeContentChanged clears the flag as it reads it, so a change seen while stopped causes
        // exactly one reload at the next start.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }

    }

    @Override
    protected void onReset() {
        super.onReset();
        // mSongs is not cleared, so a start after reset redelivers the old list before deciding on
        // a reload.
        onStopLoading();
        if (mContentObserver != null) {
            // Unregistering stops change notifications from reaching a reset loader.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
