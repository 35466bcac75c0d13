/*
 * Counts how often each song is played, in a SQLite table that keeps the song's id, title, album,
 * album id, artist, path and year beside the count. addSong first reads the current count through
 * getPlayCount, then in one transaction deletes the song's row and inserts a fresh one holding
 * that count plus one. Songs written only through addSong therefore have one row each. The helper
 * is a lazily created shared instance; removeItem drops one song and deleteDatabase clears all
 * rows but keeps the table.
 */
package aj.jair.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MostPlayedStore extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "playedhistory.db";
    private static MostPlayedStore sInstance = null;
    /**
     * Bumping this runs onUpgrade, which drops the table and recreates it, resetting every play
     * count.
     */
    private static final int VERSION = 1;

    // Content to create database
    private static final String FORMAT_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "%s LONG NOT NULL,"
            + "%s TEXT NOT NULL,"
            + "%s TEXT NOT NULL,"
            + "%s LONG NOT NULL,"
            + "%s TEXT NOT NULL,"
            + "%s TEXT NOT NULL,"
            + "%s INT NOT NULL,"
            + "%s LONG NOT NULL"
            + ");";

    public MostPlayedStore(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The eight placeholders after the table name are filled in exactly this order, so a new
        // column needs a matching entry both in FORMAT_TABLE and in this argument list.
        db.execSQL(String.format(
                FORMAT_TABLE,
                MostPlayedStoreColumns.NAME,
                MostPlayedStoreColumns.ID,
                MostPlayedStoreColumns.SONG_NAME,
                MostPlayedStoreColumns.ALBUM_NAME,
                MostPlayedStoreColumns.ALBUM_ID,
                MostPlayedStoreColumns.ARTIST_NAME,
                MostPlayedStoreColumns.SONG_PATH,
                MostPlayedStoreColumns.SONG_YEAR,
                MostPlayedStoreColumns.PLAY_COUNT));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + MostPlayedStoreColumns.NAME);
        onCreate(db);
    }

    public static synchronized MostPlayedStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MostPlayedStore(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addSong(Long songID, String songName, String albumName, Long albumID, String artistName, String path, Integer year) {
        if (songID != null &&
                songName != null &&
                albumName != null &&
                albumID != null &&
                artistName != null &&
                path != null &&
                year != null &&
                true) {

            // The count is read before the transaction starts; a song with no row comes back as 0,
            // so its first play stores 1, and a song at 4 is rewritten with 5.
            final Long currentCount = getPlayCount(songID);

            final SQLiteDatabase database = this.getWritableDatabase();
            // Sized for the eight columns set below.
            final ContentValues values = new ContentValues(8);

            database.beginTransaction();
            values.put(MostPlayedStoreColumns.ID, songID);
            values.put(MostPlayedStoreColumns.SONG_NAME, songName);
            values.put(MostPlayedStoreColumns.ALBUM_NAME, albumName);
            values.put(MostPlayedStoreColumns.ALBUM_ID, albumID);
            values.put(MostPlayedStoreColumns.ARTIST_NAME, artistName);
            values.put(MostPlayedStoreColumns.SONG_PATH, path);
            values.put(MostPlayedStoreColumns.SONG_YEAR, year);
            values.put(MostPlayedStoreColumns.PLAY_COUNT, currentCount + 1);

            // Removing the old row before inserting keeps one row per song id; without it each
            // play would add another row, and getPlayCount would read only one of them.
            database.delete(MostPlayedStoreColumns.NAME, MostPlayedStoreColumns.ID + " = ?", new String[]{String.valueOf(songID)});

            database.insert(MostPlayedStoreColumns.NAME, null, values);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Returns the stored play count for songId, 0 when no row matches, and null when songId is
     * negative, since the lookup runs only for values above -1.
     */
    public Long getPlayCount(long songId) {
        Long count = null;

        if (songId > -1) {
            final SQLiteDatabase database = getReadableDatabase();

            final String[] projection = new String[]{
                    MostPlayedStoreColumns.ID,
                    MostPlayedStoreColumns.SONG_NAME,
                    MostPlayedStoreColumns.ALBUM_NAME,
                    MostPlayedStoreColumns.ARTIST_NAME,
                    MostPlayedStoreColumns.PLAY_COUNT
            };
            // Bound to the ? in the selection below, so the id is passed as a parameter rather
            // than spliced into the SQL text.
            final String[] having = new String[]{String.valueOf(songId)};
            final Cursor cursor = database.query(MostPlayedStoreColumns.NAME,
                    projection,
                    MostPlayedStoreColumns.ID + "=?",
                    having,
                    null,
                    null,
                    null,
                    null);
            // If several rows share the id, moveToFirst reads whichever comes first; the cursor is
            // closed on both branches.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getLong(cursor.getColumnIndexOrThrow(MostPlayedStoreColumns.PLAY_COUNT));
                cursor.close();
            } else {
                count = 0L;
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    public void deleteDatabase() {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.delete(MostPlayedStoreColumns.NAME, null, null);
    }


    public void removeItem(Long songID) {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.delete(MostPlayedStoreColumns.NAME, MostPlayedStoreColumns.ID + " = ?", new String[]{String.valueOf(songID)});
    }

    public interface MostPlayedStoreColumns {

        /* table name */
        String NAME = "playedhistory";

        /* column names */
        String ID = "songid";
        String SONG_NAME = "songname";
        String ALBUM_NAME = "albumname";
        String ALBUM_ID = "albumid";
        String ARTIST_NAME = "artistname";
        String SONG_PATH = "songpath";
        String SONG_YEAR = "songyear";
        String PLAY_COUNT = "playcount";


    }
}
