/*
 * Loads every artist row from the external MediaStore artists table into Artist objects on a
 * background thread and caches the list in mArtists. onStartLoading redelivers that cache. It
 * reloads only when nothing is cached, the configuration changed, or a content change was
 * recorded. This loader registers no content observer of its own and has no onReset override.
 */
package aj.jair.music.loaders;

import aj.jair.music.model.Artist;
import aj.jair.music.utils.ConfigChanges;
import aj.jair.music.utils.SortingUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * This class is responsible for loading all Artists Info in background thread
 *
 */
public class ArtistLoader extends AsyncTaskLoader<ArrayList<Artist>> {
    private static final String TAG = "ArtistLoader";
    private Cursor mMusicCursor;
    ArrayList<Artist> mArtists;
    /**
     * Holds the configuration from the previous start. applyNewConfig returns true when it
     * changed, and that forces a reload.
     */
    final ConfigChanges mConfigChanges = new ConfigChanges();

    /**
     * Constructor of <code>ArtistLoader</code>
     *
     * @param context of caller
     */
    public ArtistLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Artist> loadInBackground() {
        final String[] projection = new String[]{
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        // Filled in a local list and kept in mArtists only at the end, so a start during the load
        // never delivers a partial list.
        ArrayList<Artist> artists = mArtists;
        try {
            Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            // There is no selection, so every artist is included, in the order SortingUtils gives
            // for this context.
            mMusicCursor = getContext().getContentResolver().query(
                    uri,
                    projection,
                    null,
                    null,
                    SortingUtils.SortArtists.getSortingOrder(getContext()));
            if (mMusicCursor != null) {
                // An empty cursor skips the loop below and yields an empty list, not null.
                artists = new ArrayList<>(mMusicCursor.getCount());
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    Artist art = new Artist();
                    // getColumnIndexOrThrow throws for a column that is not in the cursor. That
                    // ends the loop in the catch, and the list built so far is still stored and
                    // returned.
                    art.setID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore
                            .Audio.Artists._ID)));
                    art.setArtistName(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow
                            (MediaStore.Audio.Artists.ARTIST)));
                    art.setAlbumCount(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow
                            (MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
                    art.setTrackCount(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow
                            (MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
                    artists.add(art);
                    mMusicCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // The error is only printed. Whatever artists holds at this point becomes mArtists.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
        mArtists = artists;
        return mArtists;
    }

    @Override
    public void deliverResult(ArrayList<Artist> data) {
        // Besides results that arrive while stopped, this also drops results that arrive after a
        // reset.
        if (isReset() || !isStarted()) {
            return;
        }
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mArtists != null) {
            // Cached artists go out at once, even when a reload follows.
            deliverResult(mArtists);
        }
        final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
        // With no observer here, takeContentChanged is true only if some caller recorded a change
        // through onContentChanged.
        if (takeContentChanged() || mArtists == null || configChange) {
            forceLoad();
        }
    }
}
