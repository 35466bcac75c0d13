/*
 * Static helpers that read and write the Android media store for the player. Content-resolver
 * queries turn album, artist, genre and playlist ids into song id arrays or Song lists, find
 * single songs, albums and artists by path or name, and load, insert or update album artwork. Each
 * query method opens a cursor, reads it, and closes it in a finally block, returning null, 0 or an
 * empty result when the query finds nothing or throws. Other helpers hand songs to QueueManager or
 * to an OnSongPlayed activity, delete tracks, share files, set ringtones, read embedded lyrics
 * with jaudiotagger, and read MediaControllerCompat playback state. The class holds no mutable
 * state, so calls need no particular order.
 */
package aj.jair.music.utils;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.database.FavoritesStore;
import aj.jair.music.database.MostPlayedStore;
import aj.jair.music.database.RecentStore;
import aj.jair.music.model.Artist;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnSongPlayed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class MusicUtils {

    private static final String LOG_TAG = "MusicUtils";
    /**
     * Base content URI of the media store's album artwork table. getAlbumArtUri appends an album
     * id to it and insertAlbumArt inserts rows into it; LoadArtwork parses the same string on its
     * own.
     */
    public static final String ALBUM_ART_URI = "content://media/external/audio/albumart";

    /**
     * Returns the numsongs value of the album row whose _id equals albumId. The loop checks each
     * row's _id and returns on the first match, so the result is 0 when no row matches, the cursor
     * is null or the query throws. Example: album 12 holding 9 tracks returns 9.
     */
    public static int getAlbumSongCount(Context context,long albumId){
        int count = 0;
        String[] projection = {"_id", "numsongs"};
        // The numeric id is concatenated straight into the selection, so no selection arguments
        // are passed.
        String selection = "_id = " + albumId + "";
        Cursor mMusicCursor = null;
        try {
            mMusicCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                            selection, null, null);
            if (mMusicCursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs and count stays 0.
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {
                    if(mMusicCursor.getInt(0) == albumId){
                        return mMusicCursor.getInt(1);
                    }
                    mMusicCursor.moveToNext();
                }
            }
        }catch (Exception ex){
            Log.d(LOG_TAG, "Problem loading album cards = " + ex.getMessage());
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }
        return count;
    }

    /**
     * Returns the _id of the first row that the artist's album URI yields, in whatever order the
     * provider returns since no sort is given. For an artist with no albums, getInt on the empty
     * cursor throws, the catch prints it, and 0 is returned.
     */
    public static int getAlbumIDFromArtistID(Context mContext,long artistID){
        int id = 0;
        String[] projection = { BaseColumns._ID };
        Cursor mMusicCursor = null;
        try {
            Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistID);
            mMusicCursor = mContext.getContentResolver().query(uri, projection, null, null, null);

            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                id = mMusicCursor.getInt(0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }


        return id;
    }

    /**
     * Returns the ids of every song whose ALBUM_ID equals album_id, ordered by the TRACK column.
     * Returns null when the cursor is null or the query throws, and an empty array for an album
     * with no songs. Example: an album with tracks 1, 2 and 3 gives their three song ids in that
     * order.
     */
    public static long[] getAudioIdsFromAlbum(Context mContext, long album_id) {
        long[] list = null;
        String selection = AudioColumns.ALBUM_ID + "="+album_id;
        String[] projection = {BaseColumns._ID};

        Cursor mMusicCursor = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mMusicCursor = mContext.getContentResolver().query(uri, projection, selection, null, MediaStore.Audio.Media.TRACK + " COLLATE LOCALIZED ASC");

            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                // The array is sized from the row count, so every slot is filled exactly once by
                // the loop below.
                list = new long[mMusicCursor.getCount()];
                while (!mMusicCursor.isAfterLast()) {
                    // After moveToFirst the cursor position starts at 0 and grows by one per row,
                    // so it doubles as the array index.
                    list[mMusicCursor.getPosition()] = mMusicCursor.getLong(0);
                    mMusicCursor.moveToNext();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return list;
    }

    /**
     * Builds a Song list from the media store and hands it to QueueManager, with addImmediateNext
     * passed through unchanged. mode chooses the source of id: 1 album, 2 artist, 3 genre, 4
     * playlist. Any other mode, or a branch whose query returns no cursor, leaves songs null and
     * nothing is queued.
     */
    public static void addToQueue(ThemableActivity mContext, View v, int mode, long id, boolean addImmediateNext){
        Cursor mMusicCursor = null;
        // Stays null unless one of the branches below gets a cursor back; the check after the
        // switch relies on that.
        ArrayList<Song> songs = null;
        switch (mode) {
            case 1: // Album
                // Album branch: selects media rows by ALBUM_ID and sorts them by track number so
                // the queue follows album order.
                String selection = AudioColumns.ALBUM_ID + "=" +id;
                String[] projection = {AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ARTIST,
                        AudioColumns.DATA, AudioColumns._ID, AudioColumns.ALBUM_ID,AudioColumns.YEAR};
                String sortOrder = MediaStore.Audio.AudioColumns.TRACK + " COLLATE LOCALIZED ASC";

                try {
                    mMusicCursor = mContext.getContentResolver()
                            .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
                    if(mMusicCursor != null) {
                        // Capacity is taken from the row count so the list does not grow while
                        // rows are added.
                        songs = new ArrayList<>(mMusicCursor.getCount());
                        mMusicCursor.moveToFirst();
                        while (!mMusicCursor.isAfterLast()) {
                            Song f = new Song();
                            // Columns are looked up by name, so the order of the projection array
                            // does not matter in this branch.
                            f.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndex(AudioColumns.TITLE)));
                            f.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                            f.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                            f.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndex(AudioColumns.DATA)));
                            f.setSongID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(AudioColumns._ID)));
                            f.setAlbumID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(AudioColumns.ALBUM_ID)));
                            f.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(AudioColumns.YEAR)));
                            songs.add(f);

                            mMusicCursor.moveToNext();
                        }
                    }
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }
                finally {
                    if(mMusicCursor != null)
                        mMusicCursor.close();
                }
                break;
            case 2: // Artist
                // All switch cases share one block scope, so selection, projection and sortOrder
                // declared in the album case are only reassigned here. The artist branch matches
                // ARTIST_ID and sorts by track number alone, so tracks from different albums
                // interleave.
                selection = MediaStore.Audio.Media.ARTIST_ID + "=" +id;
                projection = new String[]{AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ARTIST,
                        AudioColumns.DATA, AudioColumns._ID, AudioColumns.ALBUM_ID,AudioColumns.YEAR};
                sortOrder = MediaStore.Audio.AudioColumns.TRACK + " COLLATE LOCALIZED ASC";

                try {
                    mMusicCursor = mContext.getContentResolver()
                            .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
                    if(mMusicCursor != null) {
                        songs = new ArrayList<>(mMusicCursor.getCount());
                        mMusicCursor.moveToFirst();
                        while (!mMusicCursor.isAfterLast()) {
                            Song f = new Song();
                            f.setSongTitle(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndex(AudioColumns.TITLE)));
                            f.setSongAlbum(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                            f.setSongArtist(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                            f.setSongPath(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndex(AudioColumns.DATA)));
                            f.setSongID(mMusicCursor.getInt(mMusicCursor
                                    .getColumnIndex(AudioColumns._ID)));
                            f.setAlbumID(mMusicCursor.getInt(mMusicCursor
                                    .getColumnIndex(AudioColumns.ALBUM_ID)));
                            f.setSongYear(mMusicCursor.getInt(mMusicCursor
                                    .getColumnIndex(AudioColumns.YEAR)));
                            songs.add(f);

                            mMusicCursor.moveToNext();
                        }
                    }
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
                finally {
                    if(mMusicCursor != null)
                        mMusicCursor.close();
                }
                break;
            case 3: // Genre
                // Genre branch: the genre members URI already limits rows to genre id, so no
                // selection is passed; rows are sorted by TRACK.
                projection = new String[]{
                        MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Genres.Members.ALBUM, MediaStore.Audio.Genres.Members.ALBUM_ID,
                        MediaStore.Audio.Genres.Members.DATA, MediaStore.Audio.Genres.Members.ARTIST,
                        MediaStore.Audio.Genres.Members.YEAR};
                try {
                    mMusicCursor = mContext.getContentResolver()
                            .query(MediaStore.Audio.Genres.Members.getContentUri("external", id), projection, null, null, MediaStore.Audio.Genres.Members.TRACK);
                    if(mMusicCursor != null) {
                        songs = new ArrayList<>(mMusicCursor.getCount());
                        mMusicCursor.moveToFirst();
                        while (!mMusicCursor.isAfterLast()) {
                            Song song = new Song();
                            // getColumnIndexOrThrow raises IllegalArgumentException for a column
                            // the cursor lacks; the catch below prints it and the finally closes
                            // the cursor.
                            song.setSongID(mMusicCursor.getLong(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.AUDIO_ID)));
                            song.setSongTitle(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.TITLE)));
                            song.setSongAlbum(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM)));
                            song.setAlbumID(mMusicCursor.getLong(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM_ID)));
                            song.setSongPath(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.DATA)));
                            song.setSongArtist(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ARTIST)));
                            song.setSongYear(mMusicCursor.getInt(mMusicCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.YEAR)));

                            songs.add(song);
                            mMusicCursor.moveToNext();
                        }
                    }
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }
                finally {
                    if(mMusicCursor != null)
                        mMusicCursor.close();
                }
                break;
            // Playlist branch: member rows are sorted by PLAY_ORDER, so the queue follows the
            // playlist's own order. No year column is requested, so setSongYear is never called
            // for these songs.
            case 4: // Playlist
                projection = new String[]{AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ALBUM_ID,
                        AudioColumns.DATA, AudioColumns.ARTIST, MediaStore.Audio.Playlists.Members.AUDIO_ID};
                sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " COLLATE LOCALIZED ASC";
                try {
                    mMusicCursor = mContext.getContentResolver()
                            .query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), projection, null, null, sortOrder);
                    if(mMusicCursor != null) {
                        songs = new ArrayList<>(mMusicCursor.getCount());
                        mMusicCursor.moveToFirst();
                        while (!mMusicCursor.isAfterLast()) {
                            Song song = new Song();
                            song.setSongTitle(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(AudioColumns.TITLE)));
                            song.setSongAlbum(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(AudioColumns.ALBUM)));
                            song.setAlbumID(mMusicCursor.getLong(mMusicCursor
                                    .getColumnIndexOrThrow(AudioColumns.ALBUM_ID)));
                            song.setSongPath(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(AudioColumns.DATA)));
                            // The song id comes from AUDIO_ID, the audio row the playlist member
                            // points to, not from the member row's own id.
                            song.setSongID(mMusicCursor.
                                    getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                            song.setSongArtist(mMusicCursor.getString(mMusicCursor
                                    .getColumnIndexOrThrow(AudioColumns.ARTIST)));

                            songs.add(song);
                            mMusicCursor.moveToNext();
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if(mMusicCursor != null)
                        mMusicCursor.close();
                }
                break;
        }
        // An empty cursor still yields a non-null empty list, which is passed to QueueManager as
        // is.
        if(songs != null)
            QueueManager.getInstance().addToQueue(mContext, songs, addImmediateNext);
    }

    /**
     * Returns the ids of every song whose ARTIST_ID equals artist_id, null on a null cursor or a
     * thrown query. Sorting is by TRACK only, so for two albums each with tracks 1 and 2, both
     * track 1 songs come before both track 2 songs.
     */
    public static long[] getAudioIdsFromArtist(Context mContext, long artist_id) {
        long[] list = null;
        String selection = MediaStore.Audio.Media.ARTIST_ID + "=" +artist_id;
        String[] projection = {BaseColumns._ID};

        Cursor mMusicCursor = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mMusicCursor = mContext.getContentResolver().query(uri, projection, selection, null, MediaStore.Audio.Media.TRACK + " COLLATE LOCALIZED ASC");

            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                list = new long[mMusicCursor.getCount()];
                while (!mMusicCursor.isAfterLast()) {
                    list[mMusicCursor.getPosition()] = mMusicCursor.getLong(0);
                    mMusicCursor.moveToNext();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return list;
    }

    /**
     * Returns the audio ids of the genre's members in provider order, as no sort order is given.
     * Null when the cursor is null or the query throws.
     */
    public static long[] getAudioIdsFromGenre(Context mContext, long genre_id) {
        long[] list = null;
        String[] projection = {MediaStore.Audio.Genres.Members.AUDIO_ID};

        Cursor mMusicCursor = null;
        try {
            Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre_id);
            mMusicCursor = mContext.getContentResolver().query(uri, projection, null, null, null);

            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                list = new long[mMusicCursor.getCount()];
                while (!mMusicCursor.isAfterLast()) {
                    list[mMusicCursor.getPosition()] = mMusicCursor.getLong(0);
                    mMusicCursor.moveToNext();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return list;
    }

    /**
     * Returns the audio ids of the playlist's members sorted by PLAY_ORDER, so index 0 is the
     * playlist's first entry. Null when the cursor is null or the query throws.
     */
    public static long[] getAudioIdsFromPlaylist(Context mContext, long playlist_id) {
        long[] list = null;
        String[] projection = {MediaStore.Audio.Playlists.Members.AUDIO_ID};
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " COLLATE LOCALIZED ASC";

        Cursor mMusicCursor = null;
        try {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
            mMusicCursor = mContext.getContentResolver().query(uri, projection, null, null, sortOrder);

            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                list = new long[mMusicCursor.getCount()];
                while (!mMusicCursor.isAfterLast()) {
                    list[mMusicCursor.getPosition()] = mMusicCursor.getLong(0);
                    mMusicCursor.moveToNext();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return list;
    }

    /**
     * Returns the ALBUM_ID of the first media row whose DATA column equals path exactly. The path
     * goes in as a selection argument, so quotes inside it need no escaping. When no row matches,
     * getLong on the empty cursor throws, the catch prints it and 0 is returned; a null cursor
     * also gives 0.
     */
    public static long getAlbumIDFromSongPath(Context mContext,String path){
        String selection = AudioColumns.DATA + " = ?";
        String[] selectionArgs = {path};
        Cursor mMusicCursor = null;
        try {
            String projection[] = {AudioColumns.ALBUM_ID};
            mMusicCursor = mContext.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection,
                                selection,selectionArgs,null);
            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                return mMusicCursor.getLong(0);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return 0;
    }

    /**
     * Runs LoadArtwork and blocks the calling thread in get() until the bitmap is ready. profile
     * true asks for the full-size image, false for a 256 by 256 thumbnail. The result is null only
     * if the wait is interrupted or the task throws, because doInBackground falls back to a
     * bundled cover.
     */
    public static Bitmap getArtwork(Context context,long album_id, boolean profile){
        Bitmap bm;
        try {
            bm = new LoadArtwork(context,album_id,profile).execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            bm = null;
        }
        return bm;
    }

    /**
     * Background task that decodes album art for one album id; it keeps the context, the album id
     * and the full-size flag given by getArtwork.
     */
    private static class LoadArtwork extends AsyncTask<Void, Void, Bitmap>{
        private final Context mContext;
        private final boolean useFullArtwork;
        private final long mAlbumID;

        private LoadArtwork(Context context, long albumId, boolean useFullArtwork){
            mContext = context;
            mAlbumID = albumId;
            this.useFullArtwork = useFullArtwork;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

            try {
                Uri uri = ContentUris.withAppendedId(sArtworkUri, mAlbumID);

                // Any failure, such as an album with no stored artwork, is logged and leaves bm
                // null for the fallbacks below.
                bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
            } catch (Exception e) {
                Log.d(LOG_TAG,"Unable to get album art = "+e.getMessage());
            }

            // Thumbnails fall back to the small default cover and are scaled down
            if(!useFullArtwork) {
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_default_cover_small);
                }

                // The thumbnail is always forced to 256 by 256 with filtering, whatever the
                // source's aspect ratio.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 256, 256, true);
                // createScaledBitmap can return the same instance when no scaling is needed;
                // recycling only a different source keeps the returned bitmap usable.
                if (scaledBitmap != bm) {
                    bm.recycle();
                    bm = scaledBitmap;
                }
            }

            // bm can still be null here only in full-size mode, since the thumbnail branch already
            // filled it. Example: profile true for an album without art yields ic_default_cover;
            // profile false yields ic_default_cover_small scaled to 256.
            if (bm == null) {
                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_default_cover);
            }

            return bm;
        }
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse(ALBUM_ART_URI),
                albumId);
    }

    /**
     * Points an album's artwork at the image file at path. It first probes the album's art URI: if
     * opening it throws, no entry is taken to exist and a new row is inserted. A null stream
     * attempts no insert and goes straight to the update. Returns true when the insert returned a
     * URI or the update changed at least one row.
     */
    public static boolean updateAlbumArt(Context context,long albumId,String path){
        boolean isInserted = false;
        InputStream in = null;
        boolean fileExistsInAlbumArtUri = false;
        try {
            in = context.getContentResolver()
                    .openInputStream(getAlbumArtUri(albumId));
            if(in != null) {
                fileExistsInAlbumArtUri = true;
            }
        }
        catch (Exception e) {
            isInserted = insertAlbumArt(context, albumId, path);
        }
        finally {
            // The flag is only set when a stream was obtained, so close is never called on a null
            // stream.
            if (fileExistsInAlbumArtUri) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // This update runs when an entry already existed or when the insert failed. The method
        // returns true when the insert succeeded or this update changed rows.
        if (!isInserted) {
            ContentValues values = new ContentValues();
            // "_data" is the column holding the artwork file path in the album art table.
            values.put("_data", path);

            try {
                return context.getContentResolver().update(
                        getAlbumArtUri(albumId), values, null, null) != 0;
            } catch (Exception ignored){

            }
        }

        return isInserted;
    }

    /**
     * Inserts an album art row mapping albumId to the file at path and returns true when the
     * provider returns a URI for it. Exceptions from the insert are not caught here and reach the
     * caller.
     */
    public static boolean insertAlbumArt(Context context,long albumId,String path){
        ContentValues values = new ContentValues();
        values.put(AudioColumns.ALBUM_ID, albumId);
        values.put("_data", path);
        return context.getContentResolver().insert(
                Uri.parse(ALBUM_ART_URI), values) != null;
    }

    /**
     * Deletes the playlist row whose _ID equals id, with the id passed as a selection argument;
     * the deleted row count is ignored.
     */
    public static void deletePlaylist(Context mContext, long id) {
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        String selection = MediaStore.Audio.Playlists._ID + "=?";
        String[] selectionArgs = new String[] { Long.toString(id) };

        mContext.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * Returns the album_art value stored for the album row with this _id. Null when the cursor is
     * null, when no row matches (getString on the empty cursor throws and the catch returns null)
     * or when the column itself is null.
     */
    public static String getAlbumArtFromID(Context mContext,long album_id){
        Log.d(LOG_TAG,"Retrieving album art of that song");
        String selection = "_id = " + album_id + "";
        String[] projection = {"_id", "album_art"};
        Cursor mMusicCursor = null;
        try {
            mMusicCursor = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                    selection, null, null);
            if(mMusicCursor == null)
                return null;

            mMusicCursor.moveToFirst();
            return mMusicCursor.getString(1);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }
    }

    /**
     * Looks up albums whose title equals album exactly and returns a Song carrying only that
     * album's id and LAST_YEAR. When several albums share the title, the first row the provider
     * returns wins. Null on a null cursor, no match or any error.
     */
    public static Song getAlbumIDFromKey(Context context,String album){
        Log.d(LOG_TAG, "Retrieving album id from album key");
        String selection = MediaStore.Audio.Albums.ALBUM + " = ?";
        String[] selectionArgs = {album};
        String[] projection = {MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.LAST_YEAR};
        Cursor mMusicCursor = null;
        try {
            mMusicCursor = context.getContentResolver()
                    .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if(mMusicCursor == null)
                return null;

            mMusicCursor.moveToFirst();
            Song song = new Song();
            song.setAlbumID(mMusicCursor.getLong(0));
            song.setSongYear(mMusicCursor.getInt(1));
            return song;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }
    }

    /**
     * Finds the artist whose name equals artist exactly and returns an Artist with its id and
     * stored name. Null on a null cursor, no match or any error.
     */
    public static Artist getArtistDataFromKey(Context context,String artist) {
        Log.d(LOG_TAG, "Retrieving artist data of that song");
        String selection = MediaStore.Audio.Artists.ARTIST + " = ?";
        String[] selectionArgs = {artist};
        String[] projection = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
        Cursor mMusicCursor = null;

        try {
            mMusicCursor = context.getContentResolver()
                    .query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if(mMusicCursor == null)
                return null;

            mMusicCursor.moveToFirst();

            Artist a = new Artist();
            a.setID(mMusicCursor.getLong(0));
            a.setArtistName(mMusicCursor.getString(1));
            return a;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }
    }

    /**
     * Builds a Song from the media row whose DATA equals path, reading columns by index in
     * projection order: 0 title, 1 artist, 3 album, 4 year, 5 id, 6 album id. If the path is not
     * in the store, reading the empty cursor throws and the catch returns a Song built from the
     * file alone. Null when the cursor is null or the file does not exist.
     */
    public static Song getSongFromPath(Context context,String path){
        Log.d(LOG_TAG, "Generating song from path");
        String selection = AudioColumns.DATA + " = ?";
        String[] selectionArgs = {path};
        String projection[] = {AudioColumns.TITLE, AudioColumns.ARTIST,AudioColumns.DATA,
                AudioColumns.ALBUM,AudioColumns.YEAR,AudioColumns._ID,AudioColumns.ALBUM_ID};
        Cursor mMusicCursor = null;
        try {
            mMusicCursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                            selection, selectionArgs, null);
            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                Song f = new Song();
                f.setSongPath(path);
                // These indices must stay in step with the projection array; reordering it changes
                // which column fills which field.
                f.setSongTitle(mMusicCursor.getString(0));
                f.setSongAlbum(mMusicCursor.getString(3));
                f.setAlbumID(mMusicCursor.getInt(6));
                f.setSongArtist(mMusicCursor.getString(1));
                f.setSongID(mMusicCursor.getInt(5));
                f.setSongYear(mMusicCursor.getInt(4));
                return f;
            }
        }catch (Exception e){
            e.printStackTrace();
            // Not in the media store: build a minimal song from the file itself
            File audioFile = new File(path);
            if (audioFile.exists()) {
                Song f = new Song();
                // The title becomes the bare file name; for example /sdcard/Music/a.mp3 gives
                // a.mp3.
                f.setSongTitle(audioFile.getName());
                f.setSongPath(path);
                return f;
            }
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return null;
    }

    /**
     * Shares one audio file through the system chooser using ACTION_SEND with a file Uri. Both
     * intents carry FLAG_ACTIVITY_NEW_TASK so the chooser can start from a context that is not an
     * activity. If the file does not exist, the method only logs.
     */
    public static void sendFile(Context mContext, String currentMusicPath) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        File file = new File(currentMusicPath);
        if(file.exists()){
            Log.d(LOG_TAG,"Sending file");

            Uri fileUri = Uri.fromFile(file);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooserIntent = Intent.createChooser(sendIntent, mContext.getString(R.string.send));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooserIntent);
        }
        else
            Log.d(LOG_TAG,"Sending failed as file doesn't exists");
    }

    /**
     * Shares several caller-supplied Uris at once with ACTION_SEND_MULTIPLE and a generic type;
     * unlike the single-file form, it performs no existence check.
     */
    public static void sendFile(Context mContext, ArrayList<Uri> uris) {
        Log.d(LOG_TAG,"Sending multiple files");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("*/*");
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooserIntent = Intent.createChooser(sendIntent, mContext.getString(R.string.send));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooserIntent);
    }

    /**
     * Builds a Song from the first media row whose TITLE equals the argument, taking the path from
     * DATA at index 2 and the other fields as in getSongFromPath. When the lookup throws, the
     * catch checks the argument as a file path and, if such a file exists, returns a Song titled
     * with the file name.
     */
    public static Song getSongFromName(Context context,String path){
        Log.d(LOG_TAG,"Generating song from path");
        String selection = AudioColumns.TITLE + " = ?";
        String[] selectionArgs = {path};
        String projection[] = {AudioColumns.TITLE, AudioColumns.ARTIST,AudioColumns.DATA,
                AudioColumns.ALBUM,AudioColumns.YEAR,AudioColumns._ID,AudioColumns.ALBUM_ID};
        Cursor mMusicCursor = null;
        try {
            mMusicCursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (mMusicCursor != null) {
                mMusicCursor.moveToFirst();
                Song f = new Song();
                f.setSongPath(mMusicCursor.getString(2));
                f.setSongTitle(mMusicCursor.getString(0));
                f.setSongAlbum(mMusicCursor.getString(3));
                f.setAlbumID(mMusicCursor.getInt(6));
                f.setSongArtist(mMusicCursor.getString(1));
                f.setSongID(mMusicCursor.getInt(5));
                f.setSongYear(mMusicCursor.getInt(4));
                return f;
            }
        }catch (Exception e){
            e.printStackTrace();
            File audioFile = new File(path);
            if (audioFile.exists()) {
                Song f = new Song();
                f.setSongTitle(audioFile.getName());
                f.setSongPath(path);
                return f;
            }
        }
        finally {
            if(mMusicCursor != null)
                mMusicCursor.close();
        }

        return null;
    }

    /**
     * Deletes the given song ids from the app's stores, the media store and storage, then shows a
     * toast and notifies media observers. The selection becomes an IN list; for example ids 5 and
     * 9 give "_id IN (5,9)". The paths deleted in step 3 come from this cursor, which is queried
     * before step 2 removes the rows. With a null cursor only the toast and notification run.
     */
    public static void deleteTracks(Context context, ArrayList<Long> list) {
        final String[] projection = new String[] {
                AudioColumns._ID, AudioColumns.DATA, AudioColumns.ALBUM_ID
        };
        final StringBuilder selection = new StringBuilder();
        selection.append(AudioColumns._ID + " IN (");
        for (int i = 0; i < list.size(); i++) {
            selection.append(list.get(i));
            if (i < list.size() - 1) {
                selection.append(",");
            }
        }
        selection.append(")");
        final Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection.toString(), null, null);
        if (c != null) {
            // Step 1: Remove selected tracks from the favorites, recent and most played stores
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // FavoritesStore gets the id as an int, RecentStore gets column 2 (ALBUM_ID) and
                // MostPlayedStore gets column 0 (the song id) as longs.
                final int id = c.getInt(0);
                FavoritesStore.getInstance(context).removeItem(id);
                RecentStore.getInstance(context).removeItem(c.getLong(2));
                MostPlayedStore.getInstance(context).removeItem(c.getLong(0));
                c.moveToNext();
            }

            // Step 2: Remove selected tracks from the database
            context.getContentResolver().delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(),
                    null);

            // Step 3: Remove files from card
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final String name = c.getString(1);
                final File f = new File(name);
                // Both a false delete result and a SecurityException still advance the cursor, so
                // one undeletable file never stops the loop.
                try {
                    if (!f.delete()) {
                        Log.e("MusicUtils", "Failed to delete file " + name);
                    }
                    c.moveToNext();
                } catch (SecurityException ex) {
                    c.moveToNext();
                }
            }
            c.close();
        }

        // The count shown is the size of the requested id list, not the number of rows found or
        // files removed; three ids choose the plural form with 3.
        String message = context.getResources().getQuantityString(
                R.plurals.deleteSongsToast,
                list.size(),
                list.size()
        );
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        // Notify observers of the media store about the change
        context.getContentResolver().notifyChange(
                Uri.parse("content://media"), null);
    }

    /**
     * Copies the list so the caller's order is untouched, shuffles the copy and starts playback at
     * index 0 through the activity as OnSongPlayed. An activity without that interface makes the
     * cast fail and a ClassCastException with a new message is thrown. An
     * IndexOutOfBoundsException during start only shows the no_songs snackbar.
     */
    public static void shuffleAndPlaySong(Activity context, ArrayList<Song> song){
        try {
            ArrayList<Song> shuffle_songs = new ArrayList<>();
            shuffle_songs.addAll(song);

            Collections.shuffle(shuffle_songs);

            OnSongPlayed callback = (OnSongPlayed) context;
            callback.initPlayback(shuffle_songs,0);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ListCallback interface");
        }catch (IndexOutOfBoundsException e){
            Snackbar.make(context.findViewById(android.R.id.home),R.string.no_songs, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends a song to a playlist. The count(*) projection returns the current number of members,
     * and the new entry gets PLAY_ORDER one higher; a playlist with 4 members gives the new entry
     * 5. Requires the count query to return a cursor.
     */
    public static void addToPlaylist(Context context, long songID, long playlistID){
        String[] cols = new String[]{"count(*)"};
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);
        Cursor cur = context.getContentResolver().query(uri, cols, null, null, null);
        cur.moveToFirst();
        final int base = cur.getInt(0);
        cur.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + 1);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songID);
        context.getContentResolver().insert(uri, values);
    }

    /**
     * Returns the first LYRICS field of the file's tag as read by jaudiotagger. Null when the file
     * is missing or reading fails; a file with no tag makes getTag return null, and the resulting
     * exception is logged at warning level.
     */
    public static String getEmbeddedLyrics(String currentMusicPath) {
        AudioFile audioFile;
        Tag tag;
        String lyrics = null;
        File file = new File(currentMusicPath);

        if (file.exists()) {
            try {
                audioFile = AudioFileIO.read(file);
                TagOptionSingleton.getInstance().setAndroid(true);
                tag = audioFile.getTag();
                lyrics = tag.getFirst(FieldKey.LYRICS);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Embedded lyrics don't exist = " + e.getMessage());
            }
        }

        return lyrics;
    }

    /**
     * True when some installed activity handles the audio effect control panel intent, which is
     * the precondition for openEffectsPanel to show anything.
     */
    public static boolean isSystemEqualizer(Context context) {
        final Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Opens the system effects panel bound to audioSessionId with request code 0; when no activity
     * handles the intent, the exception is swallowed and nothing happens.
     */
    public static void openEffectsPanel(AppCompatActivity context, int audioSessionId) {
        try {
            final Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            context.startActivityForResult(effects, 0);
        } catch (final ActivityNotFoundException notFound) {
        }
    }

    public static void setRingtone(Activity activity, long id) {
        // Writing the default ringtone needs the write-settings grant when
        // Utilities.hasMarshmallowApi() is true; otherwise it is attempted directly.
        boolean settingsCanWrite = !Utilities.hasMarshmallowApi() || Settings.System.canWrite(activity);

        if (settingsCanWrite) {
            setRingtoneInternal(activity, id);
        } else {
            // Without the grant this opens the system page for this package and sets nothing, so
            // the ringtone call must be repeated after the user grants access.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /**
     * Marks the song's media row as a ringtone, then makes its content URI the default ringtone
     * and shows a toast. If the update throws UnsupportedOperationException or
     * NullPointerException, the failure is logged and the default is left unchanged. The updated
     * row count is not checked.
     */
    private static void setRingtoneInternal(Activity activity, long id) {
        final Uri ringUri = ContentUris
                .withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

        try {
            final ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
            activity.getContentResolver().update(ringUri, values, null, null);
        } catch (final UnsupportedOperationException | NullPointerException ingored) {
            Log.e(LOG_TAG,"Couldn't set ringtone flag for id " + id);
            return;
        }

        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, ringUri);
        final String message = activity.getString(R.string.set_ringtone);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        Log.d(LOG_TAG,"Set as ringtone");
    }

    /**
     * A null controller or null playback state counts as not playing; only STATE_PLAYING returns
     * true, so paused, buffering and stopped states all return false.
     */
    public static boolean isPlaying(MediaControllerCompat mControllerCompat) {
        if(mControllerCompat != null){
            PlaybackStateCompat mStateCompat = mControllerCompat.getPlaybackState();
            return mStateCompat != null && mStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING;
        }

        return false;
    }

    /**
     * Any state other than playing leads to play(). Requires a non-null controller: isPlaying
     * tolerates null but the transport call here does not.
     */
    public static void switchPlayPause(MediaControllerCompat mControllerCompat) {
        if(isPlaying(mControllerCompat)){
            mControllerCompat.getTransportControls().pause();
        }
        else{
            mControllerCompat.getTransportControls().play();
        }
    }

    /**
     * Returns the position stored in the current playback state snapshot; the controller and its
     * playback state must both be non-null.
     */
    public static long getCurrentPosition(MediaControllerCompat mControllerCompat) {
        return mControllerCompat.getPlaybackState().getPosition();
    }

    /**
     * Reads the duration entry from the metadata; the metadata must be non-null.
     */
    public static long getDuration(MediaMetadataCompat mMetadataCompat) {
        return mMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
    }

    /**
     * A song counts as a favorite when the store returns a non-null id for media_id; a null store
     * always gives false.
     */
    public static boolean isFavorite(FavoritesStore favoritesStore,long media_id) {
        if(favoritesStore != null) {
            Long id = favoritesStore.getSongId(media_id);
            return id != null;
        }

        return false;
    }
}
