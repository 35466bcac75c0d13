/*
 * Reads the members of one genre from the media store's per-genre member table, sorted by title,
 * and builds a Song per member with song id, title, album, album id, path, artist and year. The
 * list is cached in mSongs, redelivered on each start, and rebuilt when a content change is
 * flagged, nothing is cached, or ConfigChanges reports a new configuration. A
 * ForceLoadContentObserver on the genre's member URI, registered once at the first start and
 * removed in onReset, flags changes to that genre's membership.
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

public class GenreSongsLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = GenreSongsLoader.class.getSimpleName();
    /**
     * Fixed at construction and used both for the member query and for the observer URI, so both
     * always refer to the same genre.
     */
    private final long genreId;
    ArrayList<Song> mSongs;
    final ConfigChanges mConfigChanges = new ConfigChanges();
    private ForceLoadContentObserver mContentObserver;

    public GenreSongsLoader(Context context, long genreId) {
        super(context);
        this.genreId = genreId;
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        Cursor mMusicCursor = null;
        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            String[] projection = new String[]{
                    MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Genres.Members.TITLE, MediaStore.Audio.Genres.Members.ALBUM, MediaStore.Audio.Genres.Members.ALBUM_ID, MediaStore.Audio.Genres.Members.DATA, MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members.YEAR
            };
            // The member URI on the "external" volume already limits rows to this genre, so no
            // selection is passed.
            Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            // Ordered by TITLE as the provider compares it, without the localized collation used
            // in the other queries here.
            mMusicCursor = getContext().getContentResolver().query(genreUri, projection, null, null, MediaStore.Audio.Genres.Members.TITLE);
            if (mMusicCursor != null) {
                // Sized from getCount so the list need not grow while members are added.
                songs = new ArrayList<>(mMusicCursor.getCount());
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    Song mSong = new Song();
                    // AUDIO_ID identifies the song itself rather than its membership row, so the
                    // stored song id matches the song's id in the media table.
                    mSong.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.AUDIO_ID)));
                    mSong.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.TITLE)));
                    mSong.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM)));
                    mSong.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM_ID)));
                    mSong.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.DATA)));
                    mSong.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ARTIST)));
                    // Track number and duration are not filled in for genre songs.
                    mSong.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.YEAR)));
                    songs.add(mSong);
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // Only printed; rows read before the failure, or the previous list if the query threw,
            // are still stored and returned.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        // Stored after the loop so a start during a load never sees a partial list.
        mSongs = songs;
        return mSongs;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // Results arriving while stopped are dropped here yet remain in mSongs for the next start.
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
            // notifyForDescendants is true, so changes beneath the genre's member URI are also
            // reported; while started they force a reload, while stopped they set the flag read
            // below.
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), true, mContentObserver);
        }
        boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        if (takeContentChanged() || mSongs == null || configChange) {
            // takeContentChanged clears the flag as it reads it, so one stored change gives one
            // reload.
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // mSongs is kept through reset, so a restart first redelivers the old list.
        onStopLoading();
        if (mContentObserver != null) {
            // Unregistering ends change notifications for a reset loader; a later start registers
            // a new observer.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
