/*
 * Lists the genres in the external MediaStore genres table, sorted by name, together with each
 * genre's number of member songs, on a background thread. For every genre row, a second query
 * counts its members, and genres with none are dropped, so a load with N genres makes N plus one
 * queries. The finished list is cached in mGenreLists and redelivered by onStartLoading. A reload
 * happens on a recorded content change, a configuration change or an empty cache. A content
 * observer on the genres URI is registered at the first start and removed on reset.
 */
package aj.jair.music.loaders;

import aj.jair.music.model.Genre;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Genre loader class responsible for loading genre
 *
 */
public class GenreLoader extends AsyncTaskLoader<ArrayList<Genre>> {
    private static final String TAG = "GenreLoader";
    final ConfigChanges mConfigChanges = new ConfigChanges();

    ArrayList<Genre> mGenreLists;
    private Cursor mMusicCursor;
    /**
     * Null until the first start and again after a reset, so it marks whether an observer is
     * registered.
     */
    private ForceLoadContentObserver mContentObserver;

    /**
     * Constructor of <code>GenreLoader</code>
     * @param context
     */
    public GenreLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Genre> loadInBackground() {

        try {
            String columns[] = new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
            Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
            // The query itself orders rows by NAME. No SortingUtils setting applies here.
            mMusicCursor = getContext().getContentResolver().query(
                    uri,
                    columns,
                    null,
                    null,
                    MediaStore.Audio.Genres.NAME);
            if (mMusicCursor != null) {
                // The capacity is only an upper bound, because genres without members are not
                // added.
                ArrayList<Genre> genreLists = new ArrayList<>(mMusicCursor.getCount());
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    Genre genre = new Genre();
                    genre.setGenreID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow
                            (MediaStore.Audio.Genres._ID)));

                    String name = mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow
                            (MediaStore.Audio.Genres.NAME));
                    // An empty or missing name is shown as the platform's unknown-name string.
                    if (name == null || name.isEmpty()) {
                        name = getContext().getString(android.R.string.unknownName);
                    }
                    genre.setGenreName(name);

                    // only genres that have member songs are listed
                    Cursor c = getContext().getContentResolver().query(MediaStore.Audio.Genres
                                    .Members.getContentUri("external", genre.getGenreID()),
                            null,
                            null,
                            null,
                            null);

                    // This is the row count of the members query just above. For example, a genre
                    // with 12 members gets 12 and is kept, and one with 0 is skipped. A null
                    // cursor from that query would throw here and end the whole load in the catch.
                    genre.setNoOfSongs(c.getCount());
                    if (c.getCount() != 0)
                        genreLists.add(genre);
                    // Each members cursor is closed inside the loop, so cursors do not pile up
                    // across genres.
                    c.close();
                    mMusicCursor.moveToNext();
                }
                // Kept only once complete, so a start during the load or after a failure does not
                // deliver a partial list.
                mGenreLists = genreLists;
            }
        } catch (Exception ex) {
            // After a failure, mGenreLists is left as it was, so the previous list, or null, is
            // returned.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        return mGenreLists;
    }

    @Override
    public void deliverResult(ArrayList<Genre> data) {
        // Results that arrive while stopped are dropped, and the next start redelivers
        // mGenreLists.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mGenreLists != null) {
            deliverResult(mGenreLists);
        }
        if (mContentObserver == null) {
            mContentObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio
                            .Genres.EXTERNAL_CONTENT_URI,
                    true,
                    mContentObserver);
        }
        final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // takeContentChanged clears the flag the observer set while stopped, so one change leads
        // to one reload.
        if (takeContentChanged() || mGenreLists == null || configChange) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        // The observer is unregistered and nulled so the next start registers it again.
        // mGenreLists is kept.
        super.onReset();
        onStopLoading();
        if (mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
