/*
 * Loads every song in the external media store whose artist id matches the id given at
 * construction, across all of that artist's albums, and builds a Song per row with title, album,
 * album id, artist, path, song id, year and track number. Results are cached in mSongs,
 * redelivered on each start, and rebuilt when a content change is flagged, nothing is cached, or
 * ConfigChanges reports a new configuration. No content observer is registered, so a library
 * change is only picked up when one of those conditions holds at a start.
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

public class ArtistSongsLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = ArtistSongsLoader.class.getSimpleName();
    private final long artistId;
    ArrayList<Song> mSongs;
    final ConfigChanges mConfigChanges = new ConfigChanges();

    public ArtistSongsLoader(Context context, long artistId) {
        super(context);
        this.artistId = artistId;
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // For artistId 7 the selection reads artist_id = 7; the id is a long, so only digits are
        // concatenated.
        String mSelection = MediaStore.Audio.Media.ARTIST_ID + " = " + artistId;
        // DURATION is not requested, so songs built here carry no duration.
        String[] projection = {
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media._ID};

        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor mMusicCursor = null;
        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            // Ordering uses only the TRACK column, so songs from different albums interleave by
            // track value instead of being grouped by album.
            mMusicCursor = getContext().getContentResolver().query(media, projection, mSelection, null, MediaStore.Audio.Media.TRACK + " COLLATE LOCALIZED ASC");
            if (mMusicCursor != null) {
                songs = new ArrayList<>();
                // An empty cursor is already after its last row once moveToFirst returns, leaving
                // an empty list.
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
                    songs.add(mSong);
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // Only printed; songs is still stored below, holding the rows read before the failure,
            // or the previous list if the query threw.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        // Stored only after the loop, so onStartLoading never sees a half-built list.
        mSongs = songs;
        return mSongs;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // While stopped the result is dropped, but mSongs already holds it for the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mSongs != null) {
            // The cached list is shown at once even if a reload is started below.
            deliverResult(mSongs);
        }
        boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // With no observer here, takeContentChanged is true only if onContentChanged was called on
        // this loader from elsewhere; it also clears that flag.
        if (takeContentChanged() || mSongs == null || configChange) {
            forceLoad();
        }
    }
}
