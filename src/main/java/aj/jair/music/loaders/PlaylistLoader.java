/*
 * Builds the playlist overview on a background thread. The first entry is Favorites, counted from
 * the app's own favorites table, and every MediaStore playlist on external storage follows with
 * its track count. Each playlist costs one extra members query. The list is cached in mPlaylist
 * and redelivered by onStartLoading, which reloads when nothing is cached, a change was recorded,
 * or the configuration changed. The observer registered at the first start watches only the
 * MediaStore playlists URI and is removed in onReset.
 */
package aj.jair.music.loaders;

import aj.jair.music.R;
import aj.jair.music.database.FavoritesStore;
import aj.jair.music.model.Playlist;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * This class is responsible for loading all information about playlist
 * in background thread.
 *
 */
public class PlaylistLoader extends AsyncTaskLoader<ArrayList<Playlist>> {
    private static final String TAG = "PlaylistLoader";
    final ConfigChanges mConfigChanges = new ConfigChanges();

    ArrayList<Playlist> mPlaylist;
    private Cursor mMusicCursor;
    /**
     * Declared as a plain ContentObserver but holds a ForceLoadContentObserver. A change while the
     * loader is started forces a load, and a change while it is stopped sets the flag that
     * takeContentChanged reads.
     */
    private ContentObserver mContentObserver;

    /**
     * Constructor of <code>PlaylistLoader</code>
     * @param context
     */
    public PlaylistLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Playlist> loadInBackground() {
        // A new list is created on each load, so after the first run mPlaylist is never null.
        // onStartLoading then reloads only on a content or configuration change.
        // Filled in a local list and kept in mPlaylist only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Playlist> playlists = new ArrayList<>();

        // for loading favorites beforehand
        Cursor cursor = FavoritesStore.getInstance(getContext()).getReadableDatabase().query
                ("favorites",
                null, null, null, null, null, null);
        // The Favorites entry gets only a name and a count, with no ID or path. Its count is the
        // number of rows in the favorites table, so 5 saved songs gives 5 tracks.
        Playlist favorites = new Playlist();
        favorites.setPlaylistName(getContext().getString(R.string.favorite));
        favorites.setTotalTrack(cursor.getCount());
        // The Favorites entry is added before the try, so it is always first in the list. The
        // favorites query above sits outside the try, so an error in it is not caught in this
        // method.
        playlists.add(favorites);
        cursor.close();

        try {
            String columns[] = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio
                    .Playlists.NAME, MediaStore.Audio.Playlists.DATA};
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            // No sort order is given, so playlists come in the provider's default order after
            // Favorites.
            mMusicCursor = getContext().getContentResolver().query(
                    uri,
                    columns,
                    null,
                    null,
                    null);
            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    // Columns are read by position in the order of columns: 0 is _ID, 1 is NAME
                    // and 2 is DATA.
                    Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri
                            ("external",
                            mMusicCursor.getLong(0));
                    Cursor c = getContext().getContentResolver().query(membersUri, null, null,
                            null, null);
                    Playlist playlist = new Playlist();
                    playlist.setPlaylistID(mMusicCursor.getLong(0));
                    playlist.setPlaylistName(mMusicCursor.getString(1));
                    playlist.setPlaylistPath(mMusicCursor.getString(2));
                    // The row count of the members cursor is taken as the track count, and that
                    // cursor is closed right after.
                    playlist.setTotalTrack(c.getCount());
                    playlists.add(playlist);
                    c.close();
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // After a failure the list still holds Favorites and any playlists added so far, and
            // it is stored and returned.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        mPlaylist = playlists;
        return mPlaylist;
    }

    @Override
    public void deliverResult(ArrayList<Playlist> data) {
        // Results that arrive while stopped are dropped, and the next start redelivers mPlaylist.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mPlaylist != null) {
            deliverResult(mPlaylist);
        }
        if (mContentObserver == null) {
            mContentObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Playlists
                            .EXTERNAL_CONTENT_URI,
                    true,
                    mContentObserver);
        }
        final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        if (takeContentChanged() || mPlaylist == null || configChange) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The observer is unregistered and nulled so a later start registers it again. mPlaylist
        // is kept.
        onStopLoading();
        if (mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
