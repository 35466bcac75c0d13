/*
 * Reads the members of one playlist from the media store's per-playlist member table in play order
 * and builds a Song per member with title, album, album id, path, song id and artist. The list is
 * cached in mSongs, redelivered on each start, and rebuilt when a content change is flagged,
 * nothing is cached, or ConfigChanges reports a new configuration. A ForceLoadContentObserver on
 * the playlist's member URI, registered at the first start and removed in onReset, flags edits to
 * the playlist so they trigger a reload.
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

public class PlaylistSongsLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private static final String TAG = PlaylistSongsLoader.class.getSimpleName();

    /**
     * Used both for the member query and for the observer URI, so both refer to the same playlist.
     */
    long playlistId;
    ArrayList<Song> mSongs;
    final ConfigChanges mConfigChanges = new ConfigChanges();
    private ForceLoadContentObserver mContentObserver;

    public PlaylistSongsLoader(Context context, long playlistId) {
        super(context);
        this.playlistId = playlistId;
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // A null selection returns every member of the playlist.
        String mSelection = null;
        Cursor mMusicCursor = null;
        String[] projection = new String[]{
                MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ALBUM, MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.YEAR
        };
        // PLAY_ORDER gives the playlist's own sequence, so songs come back in the order the
        // playlist holds them rather than by title or track.
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " COLLATE LOCALIZED ASC";
        // Filled in a local list and kept in mSongs only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Song> songs = mSongs;
        try {
            // The member URI on the "external" volume already limits rows to this playlist.
            Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            mMusicCursor = getContext().getContentResolver().query(mUri, projection, mSelection, null, sortOrder);
            if (mMusicCursor != null) {
                songs = new ArrayList<>();
                // An empty playlist leaves the cursor after its last row, so an empty list is
                // stored.
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    Song mSong = new Song();
                    mSong.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE)));
                    mSong.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM)));
                    mSong.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID)));
                    mSong.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA)));
                    // AUDIO_ID names the song rather than its membership row, so the same song
                    // listed twice in a playlist yields two Songs with equal ids.
                    mSong.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                    mSong.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST)));
                    // Track number and duration are not filled in for playlist songs.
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
        // Assigned only after the loop so a start during a load redelivers the last complete list.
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
            deliverResult(mSongs);
        }
        if (mContentObserver == null) {
            mContentObserver = new ForceLoadContentObserver();
            // notifyForDescendants is true, so adding, removing or reordering members reaches this
            // observer; while started a reload is forced, while stopped the flag read below is
            // set.
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), true, mContentObserver);
        }
        boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        if (takeContentChanged() || mSongs == null || configChange) {
            // takeContentChanged clears the flag as it reads it, so several edits made while
            // stopped lead to a single reload.
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // mSongs is not cleared here, so a start after reset redelivers the cached list.
        onStopLoading();
        if (mContentObserver != null) {
            // Unregistering stops change notifications for a reset loader; the next start
            // registers a new observer.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
